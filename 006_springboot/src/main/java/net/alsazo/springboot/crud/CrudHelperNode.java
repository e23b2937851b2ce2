/*
 * Flattens Jackson trees into plain maps, lists and strings, and parses filter trees into Filter
 * objects. Scalars keep only their text form, so a number or boolean leaf arrives as a String.
 * JSON null becomes a null entry, and arrays and objects recurse through nodeToList and nodeToMap.
 * nodeToFilter recurses on nested "filters" arrays to build filter groups.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.StringSet;

final class CrudHelperNode {

	private CrudHelperNode() {}	

	private static void fillMap(MapStringObject map, String name, JsonNode item) {
		// Array is tested before container because an array node is also a container node; in the
		// other order arrays would go to nodeToMap and come out as empty maps.
		if (item.isArray()) {
			map.put(name, nodeToList(item));
		} else if (item.isContainerNode()) {
			map.put(name, nodeToMap(item));
		} else if (item.isNull()) {
			map.put(name, null);
		} else {
			map.put(name, item.asText());
		}
	}
	
	private static List<Object> nodeToList(JsonNode node) {
		List<Object> list = new ArrayList<>();
		// Each element goes through the same dispatch as fillMap, so nested arrays become nested
		// lists.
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
	 * Splits a name only at its first dot, one level deep: {"a.b.c":1, "x":2} gives {a={b.c="1"},
	 * x="2"}.
	 */
	static MapStringObject nodeToValue(JsonNode node) {
		MapStringObject map = new MapStringObject();
		Iterator<String> iter = node.fieldNames();
		while (iter.hasNext()) {
			String name = iter.next();
			int idx = name.indexOf(".");
			if (idx != -1) {
				String pkey = name.substring(0, idx);
				// Reuses the group map created by an earlier dotted key, so "a.b" and "a.c" land
				// in one nested map.
				MapStringObject pval = ObjectHelper.useOrDefault(map.get(pkey), () -> new MapStringObject());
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
	 * Each array element becomes one Filter, either a group with child filters or a leaf that
	 * needs a non-blank field. Condition and logical fall back to EQUAL and AND through of's
	 * defaults.
	 */
	static List<Filter> nodeToFilter(JsonNode node) {
		List<Filter> filters = new ArrayList<>();
		for (JsonNode item : node) {
			Filter filter = new Filter();
			if (item.has("filters")) {
				JsonNode children = item.get("filters");
				ErrorHelper.throwIf(!children.isArray(), () -> ErrorHelper.exception("Invalid filter child, item: {}", CrudHelper0.writeAsString(item)));
				List<Filter> list = nodeToFilter(children);
				filter.setFilters(list);
			} else {
				String field = CrudHelper0.getStringValue(item, "field", "");
				ErrorHelper.throwBlank(field, () -> ErrorHelper.exception("Filter field required, item: {}", CrudHelper0.writeAsString(item)));
				filter.setField(field);
			}
			String str = CrudHelper0.getStringValue(item, "condition", "");
			Condition condition	= Condition.of(str, Condition.EQUAL);
			filter.setCondition(condition);
			str = CrudHelper0.getStringValue(item, "logical", "");
			Logical logical = Logical.of(str, Logical.AND);
			filter.setLogical(logical);
			// A single "value" is wrapped in a one-item list and wins over "values"; with neither
			// key present, values stays unset.
			if (item.has("value")) {
				String value = item.get("value").asText();
				filter.setValues(new ArrayList<>());
				filter.getValues().add(value);
			} else if (item.has("values")) {
				JsonNode values = item.get("values");
				ErrorHelper.throwIf(!values.isArray(), () -> ErrorHelper.exception("Invalid filter values, item: {}", CrudHelper0.writeAsString(item)));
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
