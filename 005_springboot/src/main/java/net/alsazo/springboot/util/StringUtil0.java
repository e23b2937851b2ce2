package net.alsazo.springboot.util;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class StringUtil0 {
	
	private StringUtil0() {}
		
	private final static Map<Class<?>, Converter> primitiveConverters = new HashMap<Class<?>, Converter>();
	static {
		
		primitiveConverters.put(boolean.class,	new Converter() {
			@Override
			public Object valueOf(String value) {
				String text = (value != null) ? value.trim().toLowerCase() : "";
				return ("1".equals(text) || "true".equals(text));
			}
		});
		
		primitiveConverters.put(byte[].class,	new Converter() {
			@Override
			public Object valueOf(String value) {
				return (value != null) ? value.getBytes() : null;
			}
		});
				
		primitiveConverters.put(byte.class,	new Converter() {
			@Override
			public Object valueOf(String value) {
				String text = (value != null) ? value.trim() : "";
				return (!text.isEmpty()) ? Byte.parseByte(text) : 0;
			}
		});

		primitiveConverters.put(char.class,	new Converter() {
			@Override
			public Object valueOf(String value) {
				String text = (value != null) ? value.trim() : "";
				return (!text.isEmpty()) ? text.charAt(0) : '\u0000';
			}
		});
		
		primitiveConverters.put(double.class,	new Converter() {
			@Override
			public Object valueOf(String value) {
				String text = (value != null) ? value.trim() : "";
				return (!text.isEmpty()) ? Double.parseDouble(text) : 0.0d;
			}
		});
			
		primitiveConverters.put(float.class,	new Converter() {
			@Override
			public Object valueOf(String value) {
				String text = (value != null) ? value.trim() : "";
				return (!text.isEmpty()) ? Float.parseFloat(text) : 0.0f;
			}
		});
					
		primitiveConverters.put(int.class,	new Converter() {
			@Override
			public Object valueOf(String value) {
				String text = (value != null) ? value.trim() : "";
				return (!text.isEmpty()) ? Integer.parseInt(text) : 0;
			}
		});
		
		primitiveConverters.put(long.class,	new Converter() {
			@Override
			public Object valueOf(String value) {
				String text = (value != null) ? value.trim() : "";
				return (!text.isEmpty()) ? Long.parseLong(text) : 0L;
			}
		});
						
		primitiveConverters.put(short.class,	new Converter() {
			@Override
			public Object valueOf(String value) {
				String text = (value != null) ? value.trim() : "";
				return (!text.isEmpty()) ? Short.parseShort(text) : 0;
			}
		});
		
	}
	
	static <T> T primitiveValueOf(Class<T> type, String value, T defaultValue) {
		Converter converter = primitiveConverters.get(type);
		return (converter != null) ? (T)converter.valueOf(value) : defaultValue;		
	}
	
	static <T> T objectValueOf(Class<T> type, String value, T defaultValue) {
		if (String.class.isAssignableFrom(type)) {
			return (value != null) ? (T)value : defaultValue;
		}
		else if (Boolean.class.isAssignableFrom(type)) {
			return booleanValueOf(value, defaultValue);
		}
		else if (Character.class.isAssignableFrom(type)) {
			return characterValueOf(value, defaultValue);
		}
		else if (Class.class.isAssignableFrom(type)) {
			return classValueOf(value, defaultValue);
		}
		else if (Byte.class.isAssignableFrom(type)) {
			return byteValueOf(value, defaultValue);
		}
		else if (Byte[].class.isAssignableFrom(type)) {
			return byteArrayValueOf(value, defaultValue);
		}
		return defaultValue;
	}
	
	static <T> T numberValueOf(Class<T> type, String value, T defaultValue) {
		String text = (value != null) ? value.trim() : "";
		if (!text.isEmpty()) {
			try {
				Constructor<T> ctor = type.getConstructor(new Class[] {String.class});
				return ctor.newInstance(new Object[] {text});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return defaultValue;
	}
	
	private static <T> T booleanValueOf(String value, T defaultValue) {
		T result = defaultValue;
		String text = (value != null) ? value.trim().toLowerCase() : "";
		if ("1".equals(text) || "true".equals(text)) {
			result = (T)Boolean.TRUE;
		} else if ("0".equals(text) || "false".equals(text)) {
			result = (T)Boolean.FALSE;
		}
		return result;
	}
	
	private static <T> T classValueOf(String value, T defaultValue) {
		String text = (value != null) ? value.trim() : "";
		if (!text.isEmpty()) {
			try {
				return (T)Class.forName(text);
			} catch (Exception e) {
				throw new RuntimeException(e);
			} 
		}
		return defaultValue;
	}
	
	private static <T> T characterValueOf(String value, T defaultValue) {
		String text = (value != null) ? value.trim() : "";
		if (!text.isEmpty()) {
			return (T)Character.valueOf(text.charAt(0));
		}
		return defaultValue;
	}
	
	private static <T> T byteValueOf(String value, T defaultValue) {
		String text = (value != null) ? value : "";
		if (!text.isEmpty()) {
			return (T)Byte.valueOf(text);
		}
		return defaultValue;
	}
	
	private static <T> T byteArrayValueOf(String value, T defaultValue) {
		String text = (value != null) ? value : "";
		if (!text.isEmpty()) {
			byte[] bytes = text.getBytes();
			Byte[] boxedBytes = new Byte[bytes.length];
			Arrays.setAll(boxedBytes, n -> bytes[n]);
			return (T)boxedBytes;
		}
		return defaultValue;
	}
	
	static String beautifyJson(String json, int indent) { 
		
		char[] chars = json.toCharArray(); 
		String newline = System.lineSeparator(); 
		
		StringBuilder ret = new StringBuilder(); 
		boolean beginQuotes = false;
		int den = 0;
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c == '"') {
				ret.append(c);
				beginQuotes = !beginQuotes;
			} else if (!beginQuotes) {
				switch(c) {
					case '{':
					case '[':
						ret.append(c)
							.append(newline)
							.append(String.format("%" + (den += indent) + "s", ""));
						break;
					case '}':
					case ']':
						ret.append(newline)
							.append(((den -= indent) > 0) ? String.format("%" + den + "s", "") : "")
							.append(c);
						break;
					case ',':
						ret.append(c) 
							.append(newline) 
							.append((den > 0) ? String.format("%" + den + "s", "") : ""); 
						break;
					case ':':
						ret.append(c).append(" ");
						break;
					default:
						if (!Character.isWhitespace(c)) {
							ret.append(c).append("" + (c == '\\' ? chars[++i] : ""));
						}
						break;
				}
			} else {
				ret.append(c).append("" + (c == '\\' ? chars[++i] : ""));
			}
		} 
		return ret.toString();
	}
	
	protected interface Converter {
		Object valueOf(String value);
	}
	
}
