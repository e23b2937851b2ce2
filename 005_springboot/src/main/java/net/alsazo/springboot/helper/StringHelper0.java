package net.alsazo.springboot.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Package-level string-to-type converters used by the string helper.
 */
final class StringHelper0 {
	
	private StringHelper0() {}
	
	/**
	 * The map is keyed by primitive classes and byte[] only. Wrapper classes have no entry, so for
	 * example Integer.class falls through to defaultValue.
	 */
	private static final Map<Class<?>, Converter> primitiveConverters;
	static {
		primitiveConverters = new HashMap<>();
		primitiveConverters.put(boolean.class,	value -> {
			// Only "1" and "true" are true, after trimming and ignoring case. Everything else,
			// including null and "yes", is false.
			String text = (value != null) ? value.trim().toLowerCase() : "";
			return "1".equals(text) || "true".equals(text);
		});
		// This uses the platform default charset and does not trim. Null stays null.
		primitiveConverters.put(byte[].class, text -> (text != null) ? text.getBytes() : null);
		primitiveConverters.put(byte.class,	value -> {
			String text = (value != null) ? value.trim() : "";
			// Null or blank gives 0. Text out of range or non-numeric, such as "200" or "x",
			// throws NumberFormatException.
			return !text.isEmpty() ? Byte.parseByte(text) : (byte) 0;
		});
		primitiveConverters.put(char.class,	value -> {
			String text = (value != null) ? value.trim() : "";
			return !text.isEmpty() ? text.charAt(0) : (char) 0;
		});
		primitiveConverters.put(double.class,	value -> {
			String text = (value != null) ? value.trim() : "";
			return !text.isEmpty() ? Double.parseDouble(text) : (double) 0;
		});
		primitiveConverters.put(float.class,	value -> {
			String text = (value != null) ? value.trim() : "";
			return !text.isEmpty() ? Float.parseFloat(text) : (float) 0;
		});
		primitiveConverters.put(int.class,		value -> {
			String text = (value != null) ? value.trim() : "";
			return !text.isEmpty() ? Integer.parseInt(text) : (int) 0;
		});
		primitiveConverters.put(long.class,	value -> {
			String text = (value != null) ? value.trim() : "";
			return !text.isEmpty() ? Long.parseLong(text) : (long) 0;
		});
		primitiveConverters.put(short.class,	value -> {
			String text = (value != null) ? value.trim() : "";
			return !text.isEmpty() ? Short.parseShort(text) : (short) 0;
		});
	}
	
	@SuppressWarnings("unchecked")
	static <T> T primitiveValueOf(Class<T> typeClass, String value, T defaultValue) {
		Converter converter = primitiveConverters.get(typeClass);
		// defaultValue is used only when the type has no converter. A blank value for a known
		// primitive gives 0, not defaultValue.
		return (converter != null) ? (T) converter.valueOf(value) : defaultValue;
	}
	
	@SuppressWarnings("unchecked")
	static <T> T objectValueOf(Class<T> typeClass, String value, T defaultValue) {
		// The checks run in this order, and unmatched types return defaultValue. The array check
		// is for the boxed Byte[], not byte[].
		if (String.class.isAssignableFrom(typeClass)) {
			return (value != null) ? (T)value : defaultValue;
		} else if (Boolean.class.isAssignableFrom(typeClass)) {
			return booleanValueOf(value, defaultValue);
		} else if (Character.class.isAssignableFrom(typeClass)) {
			return characterValueOf(value, defaultValue);
		} else if (Class.class.isAssignableFrom(typeClass)) {
			return classValueOf(value, defaultValue);
		} else if (Byte.class.isAssignableFrom(typeClass)) {
			return byteValueOf(value, defaultValue);
		} else if (Byte[].class.isAssignableFrom(typeClass)) {
			return byteArrayValueOf(value, defaultValue);
		} 
		return defaultValue;
	}
	
	static <T> T numberValueOf(Class<T> typeClass, String value, T defaultValue) {
		// The text is trimmed and passed to the type's String constructor; for example,
		// BigDecimal.class with "1.50" gives new BigDecimal("1.50"). Bad text throws rather than
		// falling back.
		String raw = (value != null) ? value.trim() : "";
		if (!raw.isEmpty()) {
			try {
				return typeClass.getConstructor(String.class).newInstance(raw);
			} catch(Exception ex) {
				throw ErrorHelper.exception(ex);
			}
		}
		return defaultValue;
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T booleanValueOf(String value, T defaultValue) {
		T result 		= defaultValue;
		String text 	= (value != null) ? value.trim().toLowerCase() : "";
		// Unlike the primitive converter, text that is neither true nor false, such as "yes",
		// keeps defaultValue.
		if ("1".equals(text) || "true".equals(text)) {
			result = (T)Boolean.TRUE;
		} else if ("0".equals(text) || "false".equals(text)) {
			result = (T)Boolean.FALSE;
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T classValueOf(String value, T defaultValue) {
		String text = (value != null) ? value.trim() : "";
		if (!text.isEmpty()) {
			try {
				// safeClassOf returns null for an unknown name, so the result is null rather than
				// defaultValue.
				return (T) ObjectHelper.safeClassOf(text);
			} catch (NoClassDefFoundError | Exception ex) {
				throw ErrorHelper.exception(ex);
			}
		}
		return defaultValue;
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T characterValueOf(String value, T defaultValue) {
		String text = (value != null) ? value.trim() : "";
		if (!text.isEmpty()) {
			return (T) (Character) text.charAt(0);
		}
		return defaultValue;
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T byteValueOf(String value, T defaultValue) {
		// This text is not trimmed, so " 5" throws NumberFormatException.
		String text = (value != null) ? value : "";
		if (!text.isEmpty()) {
			return (T) Byte.valueOf(text);
		}
		return defaultValue;
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T byteArrayValueOf(String value, T defaultValue) {
		String text = (value != null) ? value : "";
		if (!text.isEmpty()) {
			// Bytes come from the platform default charset. For example, "AB" gives [65, 66].
			byte[] bytes = text.getBytes();
			Byte[] setyb = new Byte[bytes.length];
			Arrays.setAll(setyb, (p) -> bytes[p]);
			return (T) setyb;
		}
		return defaultValue;
	}
	
	/**
	 * Quotes toggle string mode. Outside strings, whitespace is dropped, brackets change the
	 * indent by indent, and commas start a new line. For example, {"a":1} with indent 2 becomes {,
	 * a newline, two spaces, "a": 1, a newline, then }.
	 */
	static String beautifyJson(String json, int indent) {
		char[] chars		= json.toCharArray();

		String lineSeparator	= System.lineSeparator();
	     StringBuilder ret		= new StringBuilder();
	        
	     boolean beginQuotes		= false;
	     int den					= 0;
	        
	     for (int i = 0; i < chars.length; i++) {
	         char c = chars[i];
	         if (c == '"') {
	             ret.append(c);
	             // Escaped quotes never reach here, because a backslash also consumes the
	             // character after it.
	             beginQuotes = !beginQuotes;
	         } else {
	             if(!beginQuotes) {
	                 switch (c) {
	                     case '{':
	                     case '[':
	                         ret.append(c).append(lineSeparator).append((den += indent) > 0 ? String.format("%" + (den) + "s", "") : "");
	                         break;
	                     case '}':
	                     case ']':
	                         ret.append(lineSeparator).append((den -= indent) > 0 ? String.format("%" + (den) + "s", "") : "").append(c);
	                         break;
	                     case ',':
	                         ret.append(c).append(lineSeparator).append(den > 0 ? String.format("%" + (den) + "s", "") : "");
	                         break;
	                     case ':':
	                         ret.append(c).append(" ");
	                         break;

	                     default:
	                         if (!Character.isWhitespace(c)) {
	                             ret.append(c).append(c == '\\' ? ("" + chars[++i]) : "");
	                         }
	                         break;
	                 }
	             } else {
	                 // Inside a string, every character is copied verbatim. A backslash pulls the
	                 // next character along with it so that \" does not end the string.
	                 ret.append(c).append(c == '\\' ? ("" + chars[++i]) : "");
	             }
	         }
	     }
	       
	     return ret.toString();
	}
	
	/**
	 * One conversion per target type. The registered lambdas implement this.
	 */
	protected interface Converter {
		
		Object valueOf(String value);
		
	}
	
}
