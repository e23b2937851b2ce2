/*
 * Select-side helpers that work out which fields to read and that reshape a result list into a map
 * of entities. selectFields merges requested fields with exclusions against the entity's field
 * names. listToMap takes its settings from the request's map section and drains the given list one
 * element at a time. Each entity is keyed either by the configured key fields or by its id, and a
 * repeated key throws.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.List;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.StringSet;

final class CrudSelect0 {
	
	private CrudSelect0() {}
	
	static StringSet selectFields(StringSet fields, EntityInfo entityInfo, StringSet excludes) {
		// Copies the caller's set so that removing excludes never changes it.
		StringSet selFields = ObjectHelper.callOrElse(fields != null, () -> new StringSet(fields), StringSet::new);
		StringSet selExcludes = ObjectHelper.useOrDefault(excludes, StringSet::new);
		// An empty field set with exclusions means all fields minus the exclusions. For example,
		// no fields and excludes {password} gives every entity field except password. With both
		// sets empty, the result stays empty.
		if (selFields.isEmpty() && !selExcludes.isEmpty()) {
			selFields.addAll(entityInfo.getFieldInfoNames());
		}
		selFields.removeAll(selExcludes);
		return selFields;
	}
	
	static MapStringObject listToMap(List<?> data, EntityInfo entityInfo, CrudRequest crudRequest) {
		MapStringObject map = new MapStringObject();
		if (data != null) {
			CrudMap cfg = ObjectHelper.useOrDefault(crudRequest.getMap(), CrudMap::new);
			// Flat is the default and is turned off only by an explicit FALSE, so null counts as
			// flat.
			boolean flat = !Boolean.FALSE.equals(cfg.getFlat());
			StringSet keys = cfg.getKeys();
			if (keys != null && !keys.isEmpty()) {
				listToMapWithKeys(map, entityInfo, data, flat, keys);
			} else {
				listToMapNoKeys(map, entityInfo, data, flat);
			}					
		}
		return map;
	}		
	
	private static void listToMapWithKeys(MapStringObject map, EntityInfo entityInfo, List<?> data, boolean flat, StringSet keys) {
		if (flat) {
			// Each entity is removed from the front of the list, so the list must be mutable and
			// is empty afterwards.
			while (!data.isEmpty()) {
				Object entity = data.remove(0);
				MapStringObject item = entityToMap(entityInfo, entity, keys);
				JsonNode node = CrudHelper0.convert(item, JsonNode.class);
				// A flat key is built by nodeToKey. For keys a and b with values 1 and "x", the
				// key is "a:1~~b:x". A non-flat key is the serialized map itself.
				String key = nodeToKey(node);
				addEntityToMap(map, key, entity);
			}
		} else {
			while (!data.isEmpty()) {
				Object entity = data.remove(0);
				MapStringObject key = entityToMap(entityInfo, entity, keys);
				addEntityToMap(map, CrudHelper0.writeAsString(key), entity);
			}
		}
	}
	
	private static void listToMapNoKeys(MapStringObject map, EntityInfo entityInfo, List<?> data, boolean flat) {
		if (flat) {
			while (!data.isEmpty()) {
				Object entity = data.remove(0);
				Object id = CrudHelperId.idFromEntity(entityInfo, entity);
				JsonNode node = CrudHelper0.convert(id, JsonNode.class);
				String key = nodeToKey(node);
				addEntityToMap(map, key, entity);
			}
		} else {
			while (!data.isEmpty()) {
				Object entity = data.remove(0);
				Object id = CrudHelperId.idFromEntity(entityInfo, entity);
				JsonNode node = CrudHelper0.convert(id, JsonNode.class);
				String key;
				// A composite id is written out as serialized text, while a scalar id such as 5
				// becomes "5".
				if (node.isContainerNode()) {
					key = CrudHelper0.writeAsString(node);
				} else {
					key = node.asText();
				}
				addEntityToMap(map, key, entity);
			}
		}
	}		
	
	private static void addEntityToMap(MapStringObject map, String key, Object entity) {
		// Two entities that produce the same key throw instead of one overwriting the other.
		ErrorHelper.throwIf(map.containsKey(key), () -> StringHelper.format("Duplicate key: {}", key));
		map.put(key, entity);
	}
	
	private static MapStringObject entityToMap(EntityInfo entityInfo, Object entity, StringSet keys) {
		try {
			MapStringObject map = new MapStringObject();
			for (String key : keys) {
				FieldInfo fieldInfo = entityInfo.getFieldInfo(key);
				// A key naming no entity field throws, and any failure in the loop is rethrown
				// through ErrorHelper.exception.
				ErrorHelper.throwNull(fieldInfo, () -> StringHelper.format("Field not found, name: {}", key));
				Object value = fieldInfo.getValue(entity);
				map.put(key, value);
			}
			return map;
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	private static String nodeToKey(JsonNode node) {
		StringBuilder sb = new StringBuilder();
		if (node.isContainerNode()) {
			Iterator<String> iter = node.fieldNames();
			while (iter.hasNext()) {
				String fname = iter.next();
				// Nested objects recurse, so a value that is itself an object becomes a nested
				// "name:value" chain inside the outer key.
				sb.append("~~").append(fname).append(":").append(nodeToKey(node.get(fname)));
			}
			// Drops the separator that comes before the first field, so "~~a:1~~b:2" becomes
			// "a:1~~b:2".
			sb.delete(0, "~~".length());
		} else {
			sb.append(node.asText());
		}
		return sb.toString();
	}

}
