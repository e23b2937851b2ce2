package net.alsazo.springboot.helper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
		return MessageFormatter.arrayFormat(pattern, arguments).getMessage();
	}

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
		if (typeClass.isPrimitive() || byte[].class.equals(typeClass)) {
			return StringHelper0.primitiveValueOf(typeClass, value, defaultValue);
		} else if (Number.class.isAssignableFrom(typeClass)) {
			return StringHelper0.numberValueOf(typeClass, value, defaultValue);
		}
		return StringHelper0.objectValueOf(typeClass, value, defaultValue);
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
		Map<String, List<String>> map = new LinkedHashMap<>();
		if (!isEmpty(queryString)) {
			for (String pair : queryString.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int idx = pair.indexOf('=');
				String name = URLDecoder.decode(idx != -1 ? pair.substring(0, idx) : pair, StandardCharsets.UTF_8);
				String value = idx != -1 ? URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8) : "";
				map.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
			}
		}
		return map;
	}

	public static String mapToQueryString(Map<String, List<String>> map) {
		StringBuilder sb = new StringBuilder();
		map.forEach((name, values) -> {
			for (String value : values) {
				sb.append(sb.length() > 0 ? "&" : "")
				  .append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
				  .append(URLEncoder.encode(value != null ? value : "", StandardCharsets.UTF_8));
			}
		});
		return sb.toString();
	}

	public static String beautifyJson(String json, int indent) {
		return StringHelper0.beautifyJson(json, indent);
	}

}
