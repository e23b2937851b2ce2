/*
 * Static text helpers that wrap Commons Lang and SLF4J's formatter, convert query strings to and
 * from maps, pretty-print JSON character by character, and turn text into typed values. valueOf
 * picks one of three paths by target type: a converter table built once in the static block for
 * primitives and byte[], reflective String constructors for Number subclasses, or a chain of
 * checks for String, Boolean, Character, Class, Byte and Byte[]. Null text gives zero, false or
 * null on the table path and the caller's default on the others.
 */
package net.alsazo.springboot.helper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.helpers.MessageFormatter;

/**
 * String helpers: "{}" formatting, blank checks, padding, conversion from text to a type.
 */
public final class StringHelper {

	private StringHelper() {}

	/**
	 * Replaces each "{}" in the pattern with the next argument, for example
	 * format("{} of {}", 1, 2) gives "1 of 2".
	 */
	public static String format(String pattern, Object... arguments) {
		// With fewer arguments than placeholders the leftover "{}" stay in the text; extra
		// arguments are left out.
		return MessageFormatter.arrayFormat(pattern, arguments).getMessage();
	}

	/**
	 * Null, empty or whitespace-only text is blank, so "  " is blank but not empty.
	 */
	public static boolean isBlank(CharSequence text) {
		return StringUtils.isBlank(text);
	}

	public static boolean isEmpty(CharSequence text) {
		return StringUtils.isEmpty(text);
	}

	/**
	 * An object whose toString builds the text, so a log line pays for it only when written.
	 */
	public static Object lazy(Supplier<?> supplier) {
		return new Object() {
			@Override
			public String toString() {
				// The supplier runs again on every toString call, and a null result prints as
				// "null".
				return String.valueOf(supplier.get());
			}
		};
	}

	public static <T> T valueOf(Class<T> typeClass, String value) {
		return valueOf(typeClass, value, null);
	}

	/**
	 * Primitive types and byte[] go to the primitive converters, Number types to their String
	 * constructor, the rest to the object converters.
	 */
	public static <T> T valueOf(Class<T> typeClass, String value, T defaultValue) {
		// byte[] is not primitive, so it is checked separately because its converter sits in the
		// primitive table.
		if (typeClass.isPrimitive() || byte[].class.equals(typeClass)) {
			return primitiveValueOf(typeClass, value, defaultValue);
		} else if (Number.class.isAssignableFrom(typeClass)) {
			return numberValueOf(typeClass, value, defaultValue);
		}
		return objectValueOf(typeClass, value, defaultValue);
	}

	public static String removeStart(String text, String remove) {
		return StringUtils.removeStart(text, remove);
	}

	public static String removeEnd(String text, String remove) {
		return StringUtils.removeEnd(text, remove);
	}

	public static boolean isHttp(String text) {
		return text != null && (text.startsWith("http://") || text.startsWith("https://"));
	}

	/**
	 * Splits around the whole separator into at most limit parts.
	 */
	public static String[] split(String text, String separator, int limit) {
		// Quoting makes "." or "|" match literally; split("a.b.c", ".", 2) gives ["a", "b.c"], and
		// a limit of 0 drops trailing empty parts.
		return text.split(Pattern.quote(separator), limit);
	}

	public static String rightPad(String text, int size) {
		return StringUtils.rightPad(text, size);
	}

	public static String rightPad(String text, int size, String pad) {
		return StringUtils.rightPad(text, size, pad);
	}

	public static String leftPad(String text, int size, char pad) {
		return StringUtils.leftPad(text, size, pad);
	}

	/**
	 * "a=1&b=2&a=3" gives {a=[1, 3], b=[2]}, names and values URL-decoded.
	 */
	public static Map<String, List<String>> queryStringToMap(String queryString) {
		// LinkedHashMap keeps names in order of first appearance.
		Map<String, List<String>> map = new LinkedHashMap<>();
		if (!isEmpty(queryString)) {
			for (String pair : queryString.split("&")) {
				// Empty pairs from "a=1&&b=2" or a trailing "&" are skipped.
				if (pair.isEmpty()) {
					continue;
				}
				// Only the first '=' splits, so "a=b=c" gives name a and value "b=c"; a pair
				// without '=' gets the value "".
				int idx = pair.indexOf('=');
				String name = URLDecoder.decode(idx != -1 ? pair.substring(0, idx) : pair, StandardCharsets.UTF_8);
				String value = idx != -1 ? URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8) : "";
				// A repeated name appends to its existing list instead of replacing it.
				map.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
			}
		}
		return map;
	}

	public static String mapToQueryString(Map<String, List<String>> map) {
		StringBuilder sb = new StringBuilder();
		map.forEach((name, values) -> {
			for (String value : values) {
				// "&" goes before every pair but the first; URLEncoder writes a space as "+", and
				// a name with an empty list writes nothing.
				sb.append(sb.length() > 0 ? "&" : "")
				  .append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
				  .append(URLEncoder.encode(value != null ? value : "", StandardCharsets.UTF_8));
			}
		});
		return sb.toString();
	}

	/**
	 * Walks the characters while tracking whether it is inside a quoted string;
	 * beautifyJson("{\"a\":[1,2]}", 2) gives "{", "  \"a\": [", "    1,", "    2", "  ]", "}" on
	 * separate lines.
	 */
	public static String beautifyJson(String json, int indent) {
		char[] chars		= json.toCharArray();

		String lineSeparator	= System.lineSeparator();
	     StringBuilder ret		= new StringBuilder();
	        
	     boolean beginQuotes		= false;
	     int den					= 0;
	        
	     for (int i = 0; i < chars.length; i++) {
	         char c = chars[i];
	         if (c == '"') {
	             ret.append(c);
	             beginQuotes = !beginQuotes;
	         } else {
	             if(!beginQuotes) {
	                 switch (c) {
	                     case '{':
	                     case '[':
	                         // Depth grows by indent before padding; "%Ns" on an empty string
	                         // yields N spaces, and the > 0 check skips padding at depth zero.
	                         ret.append(c).append(lineSeparator).append((den += indent) > 0 ? String.format("%" + (den) + "s", "") : "");
	                         break;
	                     case '}':
	                     case ']':
	                         // Depth shrinks before the closing bracket is placed, so it lines up
	                         // with its opener.
	                         ret.append(lineSeparator).append((den -= indent) > 0 ? String.format("%" + (den) + "s", "") : "").append(c);
	                         break;
	                     case ',':
	                         ret.append(c).append(lineSeparator).append(den > 0 ? String.format("%" + (den) + "s", "") : "");
	                         break;
	                     case ':':
	                         ret.append(c).append(" ");
	                         break;

	                     default:
	                         // Whitespace outside strings is dropped, since the output supplies
	                         // its own layout.
	                         if (!Character.isWhitespace(c)) {
	                             ret.append(c).append(c == '\\' ? ("" + chars[++i]) : "");
	                         }
	                         break;
	                 }
	             } else {
	                 // A backslash also copies the next character, so an escaped quote does not
	                 // end the string.
	                 ret.append(c).append(c == '\\' ? ("" + chars[++i]) : "");
	             }
	         }
	     }
	       
	     return ret.toString();
	}
	
	/**
	 * Keyed by primitive classes and byte[]; filled once here and only read afterwards.
	 */
	private static final Map<Class<?>, Converter> primitiveConverters;
	static {
		primitiveConverters = new HashMap<>();
		primitiveConverters.put(boolean.class,	value -> {
			String text = (value != null) ? value.trim().toLowerCase() : "";
			// Only "1" or "true" in any case give true; anything else, null included, gives false.
			return "1".equals(text) || "true".equals(text);
		});
		// Uses the platform charset, and the text is not trimmed.
		primitiveConverters.put(byte[].class, text -> (text != null) ? text.getBytes() : null);
		primitiveConverters.put(byte.class,	value -> {
			String text = (value != null) ? value.trim() : "";
			// Bad or out-of-range text throws NumberFormatException, for example "300" for byte or
			// "1.5" for int.
			return !text.isEmpty() ? Byte.parseByte(text) : (byte) 0;
		});
		primitiveConverters.put(char.class,	value -> {
			String text = (value != null) ? value.trim() : "";
			// The first character after trimming is taken, so " xy" gives 'x'.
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
			return !text.isEmpty() ? Integer.parseInt(text) : 0;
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
		// The default is used only for types without a converter; matched types return zero or
		// false for blank text instead.
		return (converter != null) ? (T) converter.valueOf(value) : defaultValue;
	}
	
	@SuppressWarnings("unchecked")
	static <T> T objectValueOf(Class<T> typeClass, String value, T defaultValue) {
		if (String.class.isAssignableFrom(typeClass)) {
			// Empty text is returned as is; only null falls back to the default.
			return (value != null) ? (T)value : defaultValue;
		} else if (Boolean.class.isAssignableFrom(typeClass)) {
			// Unlike the primitive converter, this accepts "0" or "false" as false and gives the
			// default for other text.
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
		String raw = (value != null) ? value.trim() : "";
		if (!raw.isEmpty()) {
			try {
				// For example valueOf(Integer.class, " 42 ") builds new Integer("42"); bad text
				// makes the constructor fail, and that failure is rethrown through
				// ErrorHelper.exception.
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
		// The text is not trimmed here, unlike most other converters.
		String text = (value != null) ? value : "";
		if (!text.isEmpty()) {
			// The text is parsed as a decimal number, so "12" gives 12, not a character code.
			return (T) Byte.valueOf(text);
		}
		return defaultValue;
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T byteArrayValueOf(String value, T defaultValue) {
		String text = (value != null) ? value : "";
		if (!text.isEmpty()) {
			// Bytes come from the platform charset, each one then boxed.
			byte[] bytes = text.getBytes();
			Byte[] boxedBytes = new Byte[bytes.length];
			Arrays.setAll(boxedBytes, (p) -> bytes[p]);
			return (T) boxedBytes;
		}
		return defaultValue;
	}
	
	/**
	 * Implementations receive text that may be null.
	 */
	protected interface Converter {
		
		Object valueOf(String value);
		
	}

}
