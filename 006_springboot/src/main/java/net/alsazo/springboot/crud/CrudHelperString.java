/*
 * Parses query-string text into maps, objects, sets, pages and filters. Each parser first tries
 * JSON through the nuller mapper and falls back to a compact delimited syntax when reading fails.
 * Maps use key:value pairs joined by ~~ with dotted keys for nesting, sets and pages use comma
 * lists, and filters use -- inside each ~~-separated item.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringList;
import net.alsazo.springboot.object.StringSet;

final class CrudHelperString {

	private CrudHelperString() {}
	
	/**
	 * Null yields an empty map; any exception on the JSON path, including one from nodeToMap,
	 * sends the text to the delimited parser.
	 */
	static MapStringObject stringToMap(String string) {
		if (string == null) {
			return new MapStringObject();
		}
		try {
			return CrudHelperNode.nodeToMap(CrudHelper0.Mapper.nuller.read(string, JsonNode.class));
		} catch (Exception e) {
			return stringToMap0(string);
		}
	}
	
	private static MapStringObject stringToMap0(String string) {
		MapStringObject map = new MapStringObject();
		// Splits each item at its first colon only, so values may contain colons: "a.b:1~~c:x:y"
		// gives {a={b=1}, c="x:y"}. Items without a colon are dropped.
		String[] items = string.split("~~");
		for (String item : items) {
			int idx = item.indexOf(":");
			if (idx != -1) {
				String key = item.substring(0, idx);
				String value = item.substring(idx + 1);
				String[] names = key.split("\\.");
				MapStringObject current = map;
				for (int i = 0; i < (names.length - 1); i++) {
					// If an earlier item already stored a plain value under this name, this cast
					// throws ClassCastException.
					MapStringObject nmap = (MapStringObject)current.get(names[i]);
					if (nmap == null) {
						nmap = new MapStringObject();
						current.put(names[i], nmap);
					}
					current = nmap;
				}
				current.put(names[names.length - 1], value);
			}
		}
		return map;
	}
	
	static <T> T stringToObject(String value, Class<?> type) {
		try {
			return (T) CrudHelper0.Mapper.nuller.read(value, type);
		} catch (Exception e) {
			// On the fallback path, text that yields no pairs returns null rather than an empty
			// object.
			MapStringObject map = stringToMap(value);
			if (map.isEmpty()) {
				return null;
			}
			return (T) CrudHelper0.Mapper.nuller.convert(map, type);
		}
	}
	
	static StringSet stringToSet(String string) {
		if (string == null || string.isEmpty()) {
			return StringSet.empty();
		}
		try {
			return CrudHelper0.Mapper.nuller.read(string, StringSet.class);
		} catch (Exception e) {
			StringSet set = new StringSet();
			// "a, b,,c" gives {a, b, c}: parts are trimmed and blank parts skipped.
			String[] stringArray = string.split(",");
			for (String value : stringArray) {
				value = value.trim();
				if (!value.isEmpty()) {
					set.add(value);
				}
			}
			return set;
		}
	}
	
	static Page stringToPage(String string) {
		try {
			return CrudHelper0.Mapper.nuller.read(string, Page.class);
		} catch (Exception e) {
			// A list, not a set: "1,1" keeps both numbers.
			StringList list = new StringList(Arrays.stream(string.split(",")).map(String::trim).filter(value -> !value.isEmpty()).toList());
			if (list.isEmpty()) {
				return Page.of(1);
			}
			// Comma form is page[,size[,count]]: "2,20,false" gives page 2, size 20 and count off,
			// and any third value other than 0 or false turns counting on. A non-numeric page or
			// size throws NumberFormatException.
			Page page =Page.of(Integer.valueOf(list.get(0)));
			if (list.size() > 1) {
				page.setSize(Integer.valueOf(list.get(1).trim()));
			}
			if (list.size() > 2) {
				String count = list.get(2).trim().toLowerCase();
				page.setCount(!"0".equals(count) && !"false".equals(count));
			}
			list.clear();
			return page;
		}
	}
	
	static List<Filter> stringToFilters(String string) {
		if (string == null) {
			return Collections.emptyList();
		}
		List<Filter> filters;
		boolean json = false;
		try {
			JsonNode node = CrudHelper0.Mapper.nuller.read(string, JsonNode.class);
			// json records that the text parsed into a tree, so an error while building filters
			// from valid JSON propagates instead of falling through to the delimited syntax.
			json = node != null;
			filters = CrudHelperNode.nodeToFilter(node);
		} catch (Exception e) {
			if (json) {
				throw e instanceof RuntimeException re ? re : new RuntimeException(e);
			}
			filters = new ArrayList<>();
			// Delimited item form is [logical--]field--condition--value[--value...]:
			// "OR--age--gt--18" gives logical OR, field age, condition text gt and values [18].
			String[] items = string.split("~~");
			for (String item : items) {
				String[] strFilters = item.split("--");
				if (strFilters.length < 3) {
					// An item with fewer than three parts fails the whole parse with result code
					// 20.
					throw new ResultRuntimeException(Result.error("20", "Invalid filter length"));
				}
				Logical logical = Logical.AND;
				// With more than three parts, the first part is taken as the logical only when it
				// is AND or OR; otherwise it stays the field, and all parts from the third on are
				// rejoined so each becomes a value.
				if (strFilters.length > 3) {
					String slogical = strFilters[0].trim().toUpperCase();
					if ("AND".equals(slogical) || "OR".equals(slogical)) {
						logical = Logical.valueOf(slogical);
						strFilters = Arrays.copyOfRange(strFilters, 1, strFilters.length);
					}
					strFilters[2] = String.join("--", Arrays.copyOfRange(strFilters, 2, strFilters.length));
				}
				String field = strFilters[0];
				Condition condition = Condition.of(strFilters[1], Condition.EQUAL);
				String[] ss = strFilters[2].split("--");
				List<Object> values = new ArrayList<>(Arrays.asList(ss));
				Filter filter = Filter.of(logical, field, condition, values.toArray());
				filters.add(filter);
			}
		}
		return filters;
	}
	
}
