/*
 * Converts Jackson JSON trees into the crud package's plain types: string-valued maps and lists,
 * filter lists, string sets, or any class through the shared mapper. fillMap and nodeToList
 * recurse through arrays and objects, turning each scalar into its asText string and each JSON
 * null into null.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.StringSet;

final class CrudHelperNode {

	private CrudHelperNode() {}
	
	private static void fillMap(MapStringObject map, String name, JsonNode item) {
		if (item.isArray()) {
			map.put(name, nodeToList(item));
		} else if (item.isContainerNode()) {
			map.put(name, nodeToMap(item));
		} else if (item.isNull()) {
			map.put(name, null);
		} else {
			// Numbers and booleans become text here, so {"n": 5, "ok": true} yields the strings
			// "5" and "true".
			map.put(name, item.asText());
		}
	}
	
	private static List<Object> nodeToList(JsonNode node) {
		List<Object> list = new ArrayList<>();
		for (JsonNode child : node) {
			if (child.isArray()) {
				list.add(nodeToList(child));
			} else if (child.isContainerNode()) {
				list.add(nodeToMap(child));
			} else if (child.isNull()) {
				list.add(null);
			} else {
				list.add(child.asText());
			}
		}
		return list;
	}
	
	static MapStringObject nodeToMap(JsonNode node) {
		MapStringObject map = new MapStringObject();
		Iterator<String> iter = node.fieldNames();
		while (iter.hasNext()) {
			String name = iter.next();
			JsonNode item = node.get(name);
			fillMap(map, name, item);
		}
		return map;
		
	}
	
	/**
	 * Splits a field name at its first dot into an outer and an inner key, grouping the fields
	 * that share an outer key. {"a.b": 1, "a.c": 2} gives {a: {b: "1", c: "2"}}, while "a.b.c"
	 * gives the inner key "b.c".
	 */
	static MapStringObject nodeToValue(JsonNode node) {
		MapStringObject map = new MapStringObject();
		Iterator<String> iter = node.fieldNames();
		while (iter.hasNext()) {
			String name = iter.next();
			int idx = name.indexOf(".");
			if (idx != -1) {
				String pkey = name.substring(0, idx);
				MapStringObject pval = (MapStringObject) ObjectHelper.useOrDefault(map.get(pkey), MapStringObject::new);
				map.put(pkey, pval);
				String pname = name.substring(idx + 1);
				JsonNode item = node.get(name);
				fillMap(pval, pname, item);
			} else {
				JsonNode item = node.get(name);
				fillMap(map, name, item);
			}
		}
		return map;
	}
	
	static <T> T nodeToObject(JsonNode node, Class<T> type) {
		return CrudHelper0.Mapper.nuller.convert(node, type);
	}
	
	/**
	 * Each item is either a group holding a "filters" array, built recursively, or a leaf that
	 * needs a non-blank "field". EQUAL and AND are passed to of as the defaults for condition and
	 * logical, and an absent field is read as empty text.
	 */
	static List<Filter> nodeToFilter(JsonNode node) {
		List<Filter> filters = new ArrayList<>();
		for (JsonNode item : node) {
			Filter filter = new Filter();
			if (item.has("filters")) {
				JsonNode children = item.get("filters");
				ErrorHelper.throwIf(
					!children.isArray(), 
					() -> StringHelper.format("Invalid filter child, item: {}", CrudHelper0.writeAsString(item))
				);
				List<Filter> list = nodeToFilter(children);
				filter.setFilters(list);
			} else {
				String field = CrudHelper0.getStringValue(item, "field", "");
				ErrorHelper.throwBlank(
					field, 
					() -> StringHelper.format("Filter field required, item: {}", CrudHelper0.writeAsString(item))
				);
				filter.setField(field);
			}
			String str = CrudHelper0.getStringValue(item, "condition", "");
			Condition condition = Condition.of(str, Condition.EQUAL);
			filter.setCondition(condition);
			str = CrudHelper0.getStringValue(item, "logical", "");
			Logical logical = Logical.of(str, Logical.AND);
			filter.setLogical(logical);
			// "value" wins over "values", and each value is stored as text; with neither field,
			// the filter's values stay unset.
			if (item.has("value")) {
				String value = item.get("value").asText();
				filter.setValues(new ArrayList<>());
				filter.getValues().add(value);
			} else if (item.has("values")) {
				JsonNode values = item.get("values");
				ErrorHelper.throwIf(
					!values.isArray(),
					() -> StringHelper.format("Invalid filter values, item: {}", CrudHelper0.writeAsString(item))
				);
				filter.setValues(new ArrayList<>());
				for (JsonNode value : values) {
					filter.getValues().add(value.asText());
				}
			}
			filters.add(filter);
		}
		return filters;
	}
	
	static StringSet nodeToStringSet(JsonNode node) {
		return CrudHelper0.Mapper.nuller.convert(node, StringSet.class);
	}
	
}
