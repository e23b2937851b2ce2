package net.alsazo.springboot.crud;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.List;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.StringSet;

/**
 * Static helpers shared by the select implementations.
 */
final class CrudSelect0 {

	private CrudSelect0() {}
	
	/**
	 * Get string set of field names to select based on parameters
	 * @param fields fields to select, if null or empty all fields will be selected
	 * @param entityInfo entity info
	 * @param excludes excluded fields, could be null or empty
	 * @return string set of field names
	 */
	static StringSet selectFields(StringSet fields, EntityInfo entityInfo, StringSet excludes) {		
		// Copies the set so the later addAll and removeAll never change the caller's fields.
		final StringSet selFields = ObjectHelper.callOrElse(fields != null, () -> new StringSet(fields), StringSet::new);
		final StringSet selExcludes = ObjectHelper.useOrDefault(excludes, StringSet::new);
		// An empty set means all fields. It is expanded only when there is something to exclude,
		// e.g. fields {}, excludes {b}, entity {a,b,c} gives {a,c}. With no excludes it stays
		// empty, which still means all.
		if (selFields.isEmpty() && !selExcludes.isEmpty()) {
			selFields.addAll(entityInfo.getFieldInfoNames());
		}
		selFields.removeAll(selExcludes);
		return selFields;
	}
	
	/**
	 * Convert list to map
	 * @param data list of entity object
	 * @param entityInfo entity info
	 * @param crudRequest crud request
	 * @return map object
	 */
	static MapStringObject listToMap(List<?> data, EntityInfo entityInfo, CrudRequest crudRequest) {
		MapStringObject map = new MapStringObject();
		if (data != null) {
			
			final CrudMap cfg = ObjectHelper.useOrDefault(crudRequest.getMap(), CrudMap::new);
			
			// Flat is the default; only an explicit FALSE turns it off.
			boolean flat = !Boolean.FALSE.equals(cfg.getFlat());
			
			// With keys, each map key is built from those fields. Without keys, it is built from
			// the entity id.
			StringSet keys = cfg.getKeys();
			if (keys != null && !keys.isEmpty()) {
				listToMapWithKeys(map, entityInfo, data, flat, keys);
			} else {
				listToMapNoKeys(map, entityInfo, data, flat);
			}
		}
		return map;
	}
	
	/**
	 * List to map, with selected keys
	 * 
	 * @param map map object
	 * @param entityInfo entity info
	 * @param data list of entity object
	 * @param flat flag for flat key
	 * @param keys selected keys 
	 */
	@SuppressWarnings("unchecked")
	private static void listToMapWithKeys(MapStringObject map, EntityInfo entityInfo, List<?> data, boolean flat, StringSet keys) {
		if (flat) {
			while (!data.isEmpty()) {
				// Entries are removed from the input list as they move into the map, so the
				// caller's list is empty on return.
				Object entity = data.remove(0);
				MapStringObject item = entityToMap(entityInfo, entity, keys);
				JsonNode node = CrudHelper0.convert(item, JsonNode.class);
				// Flat key joins name:value pairs with "~~" in the order the node yields its
				// fields, e.g. a=1, b="x" gives "a:1~~b:x".
				String key = nodeToKey(node);
				addEntityToMap(map, key, entity);
			}
		} else {
			while (!data.isEmpty()) {
				Object entity = data.remove(0);
				MapStringObject key = entityToMap(entityInfo, entity, keys);
				// Non-flat key is the JSON text of the key-field map.
				addEntityToMap(map, CrudHelper0.writeAsString(key), entity);
			}
		}
	}
	
	/**
	 * List to map, with keys are entity ids
	 * @param map map object
	 * @param entityInfo entity info
	 * @param data list of entity object
	 * @param flat flag for flat key
	 */
	@SuppressWarnings("unchecked")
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
				// A scalar id uses its plain text. A composite id uses its JSON text.
				String key = node.isContainerNode() ? CrudHelper0.writeAsString(node) : node.asText();
				addEntityToMap(map, key, entity);
			}
		}
	}
	
	/**
	 * Add entity data to map with specified key
	 * @param map map object
	 * @param key specified key
	 * @param entity entity object
	 */
	private static void addEntityToMap(MapStringObject map, String key, Object entity) {
		// Two rows producing the same key fail the whole conversion instead of one overwriting the
		// other.
		if (map.containsKey(key)) {
			throw ErrorHelper.exception("Duplicate key");
		}
		map.put(key, entity);
	}
	
	/**
	 * Entity object to map
	 * @param entityInfo entity info
	 * @param entity entity object
	 * @param keys map keys
	 * @return map object
	 */
	private static MapStringObject entityToMap(EntityInfo entityInfo, Object entity, StringSet keys) {
		try {
			MapStringObject map = new MapStringObject();
			for (String key : keys) {
				FieldInfo fieldInfo = entityInfo.getFieldInfo(key);
				// A key naming a field the entity does not have is an error, not a null value.
				ErrorHelper.throwNull(fieldInfo, "Field not found, name: {}", key);
				Object value = fieldInfo.getValue(entity); 
				map.put(key, value);
			}
			return map;
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	/**
	 * Node to object key
	 * @param node node value
	 * @return string key
	 */
	private static String nodeToKey(JsonNode node) {
		StringBuilder sb = new StringBuilder();
		if (node.isContainerNode()) {
			Iterator<String> iter = node.fieldNames();
			while (iter.hasNext()) {
				String fname = iter.next();
				// Nested objects recurse, e.g. {id:{x:1,y:2}} gives "id:x:1~~y:2".
				sb.append("~~").append(fname).append(":").append(nodeToKey(node.get(fname)));
			}
			// Drops the leading separator. An empty container yields "".
			sb.delete(0, "~~".length());
		} else {
			sb.append(node.asText());
		}
		return sb.toString();
	}
}
