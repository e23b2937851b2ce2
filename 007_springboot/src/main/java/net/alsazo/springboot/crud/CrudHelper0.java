/*
 * Static conversions that turn request input, either a parsed JSON tree or flat query-string text,
 * into the maps, id objects, filter lists and typed objects the crud layer works with. Dotted
 * names such as human.id.name are expanded into nested LinkedHashMaps by the same walk in
 * filterToMap, mapNameValue and stringToMap, so insertion order is kept at each level. JSON trees
 * go through nodeToValue, nodeToMap and nodeToList, while the string forms go through stringToMap,
 * stringToList and stringToFilter, and getIdObject picks one of these for each id type. The shared
 * mapper converts maps and trees into classes and parses raw bytes or text in readValue.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.entity.EntityFilter;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.util.BeanUtil;

import org.springframework.util.Assert;

@SuppressWarnings({"unchecked"})
final class CrudHelper0 {

	private CrudHelper0() {}
	
	// Shared by the conversions here and by CrudHelper1, which uses it to read the page object.
	public static final DataMapper mapper = new DataMapperImpl(true);
	
	// Builds a tree keyed by the dotted field path with the EntityFilter itself as the leaf, e.g.
	// fields a.b and a.c give {a={b=f1, c=f2}}. A repeated field keeps only the last filter; if a
	// path runs through a key that already holds a filter (a, then a.b), the cast to Map throws
	// ClassCastException. Null input gives an empty map.
	public static Map<String, Object> filterToMap(final List<EntityFilter> filters) {
		Map<String, Object> result = new LinkedHashMap<>();
		if (filters == null) {
			return result;
		}
		for (EntityFilter filter : filters) {
			String[] names = filter.getField().split("\\.");
			Map<String, Object> temp = result;
			for (int i = 0; i < names.length - 1; i++) {
				Map<String, Object> nmap = (Map<String, Object>)temp.get(names[i]);
				if (nmap == null) {
					nmap = new LinkedHashMap<>();
					temp.put(names[i], nmap);
				}
				temp = nmap;
			}
			temp.put(names[names.length - 1], filter);
		}
		return result;
	}
	
	// Reads one JSON object into a row value map. Unlike nodeToMap, a JSON null stays a Java null
	// and a dotted top-level scalar name is nested through mapNameValue, so {"a.b":1} becomes
	// {a={b="1"}}; numbers and booleans are kept as their text. Nested objects and arrays are
	// copied with their names unsplit.
	public static Map<String, Object> nodeToValue(final TreeNode node) {
		Map<String, Object> value = new LinkedHashMap<>();
		Iterator<String> iter = node.fieldNames();
		while (iter.hasNext()) {
			String name = iter.next();
			JsonNode item = (JsonNode)node.get(name);
			if (item.isNull()) {
				value.put(name, null);
			} else {
				if (item.isArray()) {
					value.put(name, nodeToList(item));
				} else if (item.isContainerNode()) {
					value.put(name, nodeToMap(item));
				} else {
					mapNameValue(value, name, item.asText());
				}
			}			
		}
		return value;
	}
	
	// Names are not split here, and every scalar is stored as text, JSON null included. An array
	// becomes a list.
	public static Map<String, Object> nodeToMap(final TreeNode node) {
		Map<String, Object> map = new LinkedHashMap<>();
		Iterator<String> iter = node.fieldNames();
		while (iter.hasNext()) {
			String name = iter.next();
			JsonNode item = (JsonNode)node.get(name);
			if (item.isArray()) {
				map.put(name, nodeToList(item));
			} else if (item.isContainerNode()) {
				map.put(name, nodeToMap(item));
			} else {
				map.put(name, item.asText());
			}
		}
		return map;
	}
	
	// Element order is kept; nested arrays and objects recurse, and every other element, null
	// included, becomes its asText form.
	private static List<Object> nodeToList(final TreeNode node) {
		List<Object> list = new ArrayList<>();
		for (JsonNode item : (JsonNode)node) {
			if (item.isArray()) {
				list.add(nodeToList(item));
			} else if (item.isContainerNode()) {
				list.add(nodeToMap(item));
			} else {
				list.add(item.asText());
			}
		}
		return list;
	}
	
	// Creates any missing intermediate maps, so name x.y.z with value v puts {y={z=v}} under x
	// while keeping siblings already there; a name without dots is a plain put.
	public static void mapNameValue(final Map<String, Object> map, final String name, final Object value) {
		String[] names = name.split("\\.");
		Map<String, Object> temp = map;
		for (int i = 0; i < names.length - 1; i++) {
			Map<String, Object> nmap = (Map<String, Object>)temp.get(names[i]);
			if (nmap == null) {
				nmap = new LinkedHashMap<>();
				temp.put(names[i], nmap);
			}
			temp = nmap;
		}
		temp.put(names[names.length - 1], value);
	}
	
	/*
	 * format human.id.name:value~human.id.uid:value2
	*/
	public static Map<String, Object> stringToMap(final String string, Collection<String> idFields) {		
		Map<String, Object> result = new LinkedHashMap<>();
		if (string == null) {
			return result;
		}
		// Each ~ item must split on : into exactly two parts, otherwise it is skipped, so a pair
		// whose value itself contains a colon is dropped.
		String[] items = string.split("~");
		for (String item : items) {
			String[] keyvals = item.split(":");
			if (keyvals.length != 2) {
				continue;
			}
			String[] names = keyvals[0].split("\\.");
			Map<String, Object> temp = result;
			// Intermediate maps are created before the idFields check, so a skipped leaf can still
			// leave an empty nested map behind.
			for (int i = 0; i < names.length - 1; i++) {
				Map<String, Object> nmap = (Map<String, Object>)temp.get(names[i]);
				if (nmap == null) {
					nmap = new LinkedHashMap<>();
					temp.put(names[i], nmap);
				}
				temp = nmap;
			}
			// Only the last path segment is compared with idFields; e.g. with fields {name, uid},
			// human.id.other:3 is skipped while human.id.name:7 becomes {human={id={name=7}}}.
			if (idFields != null && !idFields.contains(names[names.length - 1])) {
				continue;
			}
			temp.put(names[names.length - 1], keyvals[1]);
		}
		return result;
	}
	
	// Builds the id from one JSON id node by id type: an embedded id is converted into the
	// embedded class, a composite id becomes a map of text values, and a standard id is converted
	// by the field info of the first id field. Any other type yields null.
	public static Object getIdObject(final EntityInfo entityInfo, final JsonNode node) {
		Object id = null;
		IdInfo idInfo = entityInfo.getIdInfo();
		switch (idInfo.getIdType()) {				
			case EMBEDDED:
				id = mapper.convert(node, idInfo.getEmbeddedEntityInfo().getEntityClass());
				break;
			case COMPOSITE:
				id = nodeToMap(node);
				break;
			case STANDARD:
				id = entityInfo.getFieldInfo((String)idInfo.getFields().iterator().next()).convert(node.asText());
				break;
			default:
				break;
		}
		return id;
	}
	
	// String form used for query parameters: the embedded case reads name:value~ text through
	// stringToMap with no field filter, the composite case keeps only the declared id fields, and
	// the standard case converts the raw text.
	public static Object getIdObject(final EntityInfo entityInfo, final String value) {
		Object id = null;
		IdInfo idInfo = entityInfo.getIdInfo();
		switch (idInfo.getIdType()) {				
			case EMBEDDED:
				id = stringToObject(value, idInfo.getEmbeddedEntityInfo().getEntityClass());
				break;
			case COMPOSITE:
				id = stringToMap(value, entityInfo.getIdInfo().getFields());
				break;
			case STANDARD:
				id = entityInfo.getFieldInfo((String)idInfo.getFields().iterator().next()).convert(value);
				break;
			default:
				break;
		}
		return id;
	}
	
	// Returns null when the text is null or holds no valid name:value pair, rather than converting
	// an empty map.
	public static <T> T stringToObject(final String value, Class<?> type) {
		Map<String, Object> map = stringToMap(value, null);
		return map.isEmpty() ? null : (T)mapper.convert(map, type);
	}
	
	/*
	 * human,id.name,id.uid
	 */
	public static List<String> stringToList(final String string) {
		List<String> list = new ArrayList<>();
		if (string == null) {
			return list;
		}
		// Splits on commas, trims each part and drops blank ones, so " a , ,b" gives [a, b]; null
		// input gives an empty list.
		String[] stringArray = string.split(",");
		for (String value : stringArray) {
			value = value.trim();
			if (value.isEmpty()) {
				continue;
			}
			list.add(value);
		}
		return list;
	}
	
	// Reads an array of filter objects, recursing into a nested filter key to form groups. A field
	// is required only when no nested filter is present; a missing condition falls back to EQUAL
	// and logical to AND, and value is always set: an empty list when absent, one element for a
	// scalar, or each element's text for an array.
	public static List<EntityFilter> nodeToFilter(final JsonNode node) {
		List<EntityFilter> filters = new ArrayList<>();
		Iterator<JsonNode> iter = node.iterator();
		while (iter.hasNext()) {
			EntityFilter filter = new EntityFilter();
			JsonNode item = iter.next();
			
			JsonNode jfilter = item.get("filter");
			if (jfilter != null) {
				List<EntityFilter> childfilters = nodeToFilter(jfilter);
				filter.setFilter(childfilters);
			}
			
			JsonNode jfield = item.get("field");
			if (jfilter == null) {
				Assert.notNull(jfield, "Filter field is required");
			}
			filter.setField(jfield != null ? jfield.asText().trim() : null);
			
			String strCondition = item.has("condition") ? item.get("condition").asText().trim() : "";
			EntityFilter.Condition condition = null;
			if (!strCondition.isEmpty()) {
				try {
					// The text is tried first as an enum constant name in upper case, then through
					// Condition.of in lower case, and EQUAL is used if neither gives a condition.
					condition = EntityFilter.Condition.valueOf(strCondition.toUpperCase());
				} catch (Exception e) {
					condition = EntityFilter.Condition.of(strCondition.toLowerCase());
				}
			}
			if (condition == null) {
				condition = EntityFilter.Condition.EQUAL;
			}
			filter.setCondition(condition);
			
			JsonNode jlogical = item.get("logical");
			EntityFilter.Logical logical = EntityFilter.Logical.AND;
			if (jlogical != null) {
				logical = EntityFilter.Logical.of(jlogical.asText().trim(), EntityFilter.Logical.AND);
			}
			filter.setLogical(logical);			
			
			JsonNode jvalue = item.get("value");
			if (jvalue != null) {
				List<String> lvalue = new ArrayList<>();
				if (jvalue.isArray()) {
					Iterator<JsonNode> itervalue = jvalue.iterator();
					while (itervalue.hasNext()) {
						lvalue.add(itervalue.next().asText());
					}
				} else {
					lvalue.add(jvalue.asText());
				}
				filter.setValue(lvalue);
			} else {
				filter.setValue(new ArrayList<>());
			}			
			filters.add(filter);
		}
		return filters;
	}
	
	/*
	 * format1: field--condition--null
	 * format2: field--condition--value
	 * format3: logical--field--condition--null
	 * format4: logical--field--condition--value
	 * ~ = separator for each filter
	 * -- = separator for each part of a filter
	 */
	public static List<EntityFilter> stringToFilter(final String string) {
		List<EntityFilter> filters = new ArrayList<>();
		if (string == null) {
			return filters;
		}
		// Each ~ item needs at least field, condition and value; fewer parts throw a
		// ResultRuntimeException with code 20.
		String[] items = string.split("~");		
		for (String item : items) {
			String[] strFilters = item.split("--");
			if (strFilters.length < 3) {
				throw new ResultRuntimeException(Result.error("20", "Invalid filter length"));
			}
			EntityFilter.Logical logical = EntityFilter.Logical.AND;
			// With more than three parts a leading and or or is taken as the logical operator,
			// then everything from the value position on is rejoined with --, so the value may
			// itself contain --. E.g. or--age--gt--10 gives OR, age, gt, 10, and name--eq--a--b
			// gives AND, name, eq, a--b.
			if (strFilters.length > 3) {
				String slogical = strFilters[0].trim().toLowerCase();
				if ("and".equals(slogical)  || "or".equals(slogical)) {
					logical = EntityFilter.Logical.valueOf(slogical.toUpperCase());
					strFilters = Arrays.copyOfRange(strFilters, 1, strFilters.length);
				}				 
				strFilters[2] = String.join("--", Arrays.copyOfRange(strFilters, 2, strFilters.length));							
			}
			String field = strFilters[0];
			// An unknown condition falls back to EQUAL; the field and the value are used
			// untrimmed.
			EntityFilter.Condition condition = EntityFilter.Condition.of(strFilters[1], EntityFilter.Condition.EQUAL);
			String value = strFilters[2];
			EntityFilter filter = EntityFilter.of(logical, field, condition, value);
			filters.add(filter);
		}
		return filters;		
	}
	
	// A null map gives null instead of an empty object.
	public static <T> T mapToObject(final Map<String, Object> map, Class<?> type) {
		return map == null ? null : (T)mapper.convert(map, type);
	}
	
	// Only byte arrays and strings are parsed. The Invalid type exception is raised inside the
	// try, so it too passes through the catch and is rewrapped by BeanUtil.exception like any
	// parse failure.
	public static JsonNode readValue(final Object value) {
		try {
			if (value instanceof byte[]) {
				return mapper.read((byte[])value, JsonNode.class);
			} else if (value instanceof String) {
				return mapper.read((String)value, JsonNode.class);
			} else {
				throw BeanUtil.exception("Invalid type");
			}
		} catch (Exception e) {
			throw BeanUtil.exception(e);
		}
	}
	
}
