/*
 * Turns request input (JSON nodes, JSON text, byte arrays, or a compact delimited string syntax)
 * into maps, filters, pages, entity ids, joins and stacks, and holds the two shared data mappers
 * that all of these conversions go through. Most string parsers try JSON first and fall back to
 * the delimited syntax when parsing throws. getJoin and getStack read a JSON node, look up the
 * named resource through CrudResource within the parent entity's transaction manager, and check
 * each relation field against entity metadata. Spring Assert fails those checks with
 * IllegalArgumentException.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.util.FrameworkUtil;

import org.springframework.data.util.ProxyUtils;
import org.springframework.util.Assert;

final class CrudHelper0 {

	private CrudHelper0() {
	}
	
	/**
	 * Property names read from incoming JSON nodes by the node parsers, getJoin and getStack.
	 */
	static final class Key {
		public static final String MANAGER				= "manager";
		
		public static final String NAME					= "name";
		
		public static final String REPLICA				= "replica";
		public static final String MAP					= "map";

		public static final String FLAT					= "flat";
		
		public static final String KEY					= "key";
		public static final String KEYS					= "keys";
		
		public static final String ID					= "id";
		public static final String IDS					= "ids";
		
		public static final String PAGE					= "page";
		public static final String START				= "start";
		public static final String LIMIT				= "limit";
		
		public static final String FILTERS				= "filters";
		public static final String ORDERS				= "orders";
		public static final String FIELD				= "field";
		public static final String FIELDS				= "fields";
		public static final String LOADS				= "loads";
		
		public static final String VALUE				= "value";
		public static final String VALUES				= "values";
		
		public static final String CONDITION			= "condition";
		public static final String LOGICAL				= "logical";
		
		public static final String JOINS				= "joins";
		public static final String STORE				= "store";
		public static final String RELATIONS			= "relations";
		public static final String MATCH				= "match";
		public static final String SELECT				= "select";
		
		public static final String STACKS				= "stacks";
		public static final String SOURCE				= "source";
		public static final String TARGET				= "target";
		
		private Key() {
		}
	}
	
	/**
	 * Delimiters of the fallback string syntax: "~~" separates items, ":" separates key from
	 * value, "--" separates filter parts, and "," separates list elements.
	 */
	static final class Split {
		public static final String ITEM		= "~~";
		public static final String KEYVAL	= ":";
		public static final String FILTER	= "--";
		public static final String ARRAY	= ",";
		
		private Split() {
		}
	}
		
	static final class Mapper {
		
		private Mapper() {				
		}
		
		/**
		 * nuller does the reading and converting here; nonull does writeAsString and the
		 * conversion of join field lists.
		 */
		static final DataMapper nuller = new DataMapperImpl(true);
		static final DataMapper nonull = new DataMapperImpl(false);

		@SuppressWarnings("unused")
		static void initialize(EntityTrxManager entityTrxManager) throws Exception {
			final CrudRequest crudRequest = CrudRequest.of("___");
			
			loadDefault();
			
			loadObject(new CrudProperties());
			loadObject(crudRequest);
			loadObject(new CrudRequest.MapConfig());
			loadObject(CrudRest.of("___"));
			
			loadObject(CrudResult.success("___").setInfo("___", "___"));
			
			loadObject(Filter.and("___", Condition.EQUAL));
			
			loadObject(Join.of("___"));
			
			loadObject(new Relation());
			
			loadObject(Stack.of("___"));
			
			loadObject(new CrudSelect0.Ql());
			loadObject(new CrudSelect0.SelectJoin());
			loadObject(new CrudSelect0.StartLimit());
			loadObject(new Condition.QueryParameters());
			
			for (TrxManagerInfo trxManagerInfo : entityTrxManager.getTrxManagerInfos()) {
				for (Class<?> entityClass : trxManagerInfo.getEntityClasses()) {
					EntityInfo entityInfo = trxManagerInfo.getEntityInfo(entityClass);
					Object object = entityInfo.createEntity();
					loadObject(object);
				}
			}
			
			// The results of these calls are discarded; they only reference the listed types and
			// methods.
			ProxyUtils.getUserClass(crudRequest); // ProxyUtils
			CrudAction.PAGE.name(); // CrudAction
			CrudHelper1.getId(crudRequest); // CrudHelper1
			
			net.alsazo.springboot.crud.CrudUpdate.class.getName();
			net.alsazo.springboot.crud.CrudUpdateEntity.class.getName();
			net.alsazo.springboot.crud.CrudUpdateEntity0.class.getName();
			net.alsazo.springboot.crud.CrudUpdateNative.class.getName();
			net.alsazo.springboot.crud.CrudUpdateNative0.class.getName();
			
			net.alsazo.springboot.crud.CrudSelect.class.getName();
			net.alsazo.springboot.crud.CrudSelectEntity.class.getName();
			net.alsazo.springboot.crud.CrudSelectEntity0.class.getName();
			net.alsazo.springboot.crud.CrudSelectNative.class.getName();
			net.alsazo.springboot.crud.CrudSelectNative0.class.getName();
		}
		
		private static void loadDefault() throws Exception {
			InitMapper.loadDefault(nonull);
			InitMapper.loadDefault(nuller);
		}
		
		/**
		 * Both mappers receive the same object, so their setup stays identical.
		 */
		private static void loadObject(Object object) throws Exception {
			InitMapper.loadObject(nonull, object);
			InitMapper.loadObject(nuller, object);
		}	
	}
	
	/**
	 * An anonymous subclass keeps the List<String> element type at runtime, which a plain class
	 * literal cannot.
	 */
	private static class TypeRef {
		static TypeReference<List<String>> LIST_STRING 	= new TypeReference<List<String>>() {};
	}
	
	static <T> T copy(Object object, Class<T> type) {
		return Mapper.nuller.copy(object, type);
	}
	
	static <T> T convert(Object object, Class<T> type) {
		return Mapper.nuller.convert(object, type);
	}
	
	/**
	 * Arrays are tested before isContainerNode because arrays are containers too; swapping the
	 * order would turn them into maps. Scalars are stored via asText, so {"a":1,"b":[true,null]}
	 * becomes {a:"1", b:["true", null]}. A non-object node has no field names and yields an empty
	 * map.
	 */
	static MapStringObject nodeToMap(JsonNode node) {
		MapStringObject map = new MapStringObject();
		Iterator<String> iter = node.fieldNames();
		while (iter.hasNext()) {
			String name = iter.next();
			JsonNode item = node.get(name);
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
		return map;
	}
	
	/**
	 * Same element rules as nodeToMap, but it keeps array order and returns a list.
	 */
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
	
	/**
	 * Groups dotted names one level deep: {"x.y":1,"x.z":2,"w":3} becomes {x:{y:"1",z:"2"},
	 * w:"3"}. Only the first dot splits, so "a.b.c" is stored as a → {"b.c": …}.
	 */
	static MapStringObject nodeToValue(JsonNode node) {
		MapStringObject map = new MapStringObject();
		Iterator<String> iter = node.fieldNames();
		while (iter.hasNext()) {
			String name = iter.next();
			int idx = name.indexOf(".");
			if (idx != -1) {
				String pkey = name.substring(0, idx);
				// An earlier plain key equal to the prefix must hold a MapStringObject, or this
				// cast throws ClassCastException. The put stores the fresh default map the first
				// time the prefix appears.
				MapStringObject pval = (MapStringObject) map.getOrDefault(pkey, new MapStringObject());
				map.put(pkey, pval);
				
				String pname = name.substring(idx + 1);
				JsonNode item = node.get(name);
				if (item.isArray()) {
					pval.put(pname, nodeToList(item));
				} else if (item.isContainerNode()) {
					pval.put(pname, nodeToMap(item));
				} else if (item.isNull()) {
					pval.put(pname, null);
				} else {
					pval.put(pname, item.asText());
				}
			} else {
				JsonNode item = node.get(name);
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
		}
		return map;
	}	
	
	static <T> T nodeToObject(JsonNode node, Class<T> type) {
		return Mapper.nuller.convert(node, type);
	}
	
	/**
	 * Each array element becomes one filter. If the element has a "filters" array, it becomes a
	 * nested group built recursively. Otherwise "field" is required. The condition defaults to
	 * EQUAL and the logical operator to AND.
	 */
	static List<Filter> nodeToFilter(JsonNode node) {
		List<Filter> filters = new ArrayList<>();
		for (JsonNode item : node) {
			Filter filter = new Filter();			
			if (item.has(Key.FILTERS)) {
				JsonNode children = item.get(Key.FILTERS);
				Assert.isTrue(children.isArray(), "Invalid filter child: " + CrudHelper0.writeAsString(children));
				List<Filter> list = nodeToFilter(children);
				filter.setFilters(list);
			} else {
				String field = CrudHelper0.getStringValue(item, Key.FIELD, "");
				Assert.hasLength(field, "Filter field is required");
				filter.setField(field);
			}
			String conditionText = CrudHelper0.getStringValue(item, Key.CONDITION, "");
			Condition condition = Condition.of(conditionText, Condition.EQUAL);
			filter.setCondition(condition);
			
			String logicalText = CrudHelper0.getStringValue(item, Key.LOGICAL, "");
			Logical logical = Logical.of(logicalText, Logical.AND);
			filter.setLogical(logical);
			// "value" wins over "values". If neither is present, the values are left unset. All
			// values are kept as text, so "values":[1,2] gives ["1","2"].
			if (item.has(Key.VALUE)) {
				String value = item.get(Key.VALUE).asText();
				filter.setValues(new ArrayList<>());
				filter.getValues().add(value);
			} else if (item.has(Key.VALUES)) {
				JsonNode values = item.get(Key.VALUES);
				Assert.isTrue(values.isArray(), "Invalid values: " + CrudHelper0.writeAsString(values));
				filter.setValues(new ArrayList<>());
				for (JsonNode value : values) {
					filter.getValues().add(value.asText());
				}
			}
			filters.add(filter);
		}
		return filters;
	}
	
	static List<String> nodeToStringList(JsonNode node) {
		return Mapper.nuller.convert(node, TypeRef.LIST_STRING);
	}
	
	/**
	 * Builds nested maps from a dotted name: "a.b.c" with v puts {a:{b:{c:v}}} into map. It reuses
	 * intermediate maps that already exist, and throws ClassCastException if an intermediate name
	 * holds a non-map.
	 */
	static void mapNameValue(MapStringObject map, String name, Object value) {
		String[] names = name.split("\\.");
		MapStringObject temp = map;
		for (int i = 0; i < names.length - 1; i++) {
			MapStringObject nmap = (MapStringObject) temp.get(names[i]);
			if (nmap == null) {
				nmap = new MapStringObject();
				temp.put(names[i], nmap);
			}
			temp = nmap;
		}
		temp.put(names[names.length - 1], value);
	}
	
	/**
	 * A null string gives an empty map. Valid JSON that is not an object, such as "123", also
	 * yields an empty map and does not reach the fallback.
	 */
	static MapStringObject stringToMap(String string) {
		if (string == null) {
			return new MapStringObject();
		}
		try {
			return nodeToMap(Mapper.nuller.read(string, JsonNode.class));
		} catch (Exception e) {
			// Fallback syntax: items split on "~~", each at its first ":", so "a.b:1~~c:x:y" gives
			// {a:{b:"1"}, c:"x:y"}. Items without a colon are dropped.
			MapStringObject map = new MapStringObject();
			String[] items = string.split(Split.ITEM);
			for (String item : items) {
				int idx = item.indexOf(Split.KEYVAL);
				if (idx != -1) {
					String key		= item.substring(0, idx);
					String value	= item.substring(idx + 1);
					
					String[] names = key.split("\\.");
					MapStringObject temp = map;
					for (int i = 0; i < names.length - 1; i++) {
						MapStringObject nmap = (MapStringObject) temp.get(names[i]);
						if (nmap == null) {
							nmap = new MapStringObject();
							temp.put(names[i], nmap);
						}
						temp = nmap;
					}					
					temp.put(names[names.length - 1], value);					
				}
			}
			return map;
		}		
	}
	
	/**
	 * EMBEDDED converts the node to the embedded id class. COMPOSITE fills an instance of the
	 * entity class itself. STANDARD converts the node's text with the converter of the single id
	 * field. Any other id type returns null.
	 */
	static Object idFromNode(EntityInfo entityInfo, JsonNode node) {
		Object id = null;
		IdInfo idInfo = entityInfo.getIdInfo();
		switch (idInfo.getIdType()) {
			case EMBEDDED	: { 
				id = Mapper.nuller.convert(node, idInfo.getEmbeddedEntityInfo().getEntityClass()); 
				break; 
			}
			case COMPOSITE	: { 
				id = Mapper.nuller.convert(node, entityInfo.getEntityClass());
				break; 
			}
			case STANDARD	: {
				id = entityInfo.getFieldInfo(idInfo.getFields().iterator().next()).convert(node.asText());
				break;
			}
			default: break;
		}
		return id;
	}
	
	/**
	 * Same dispatch as idFromNode, but from a string. COMPOSITE accepts JSON or the "k1:1~~k2:2"
	 * syntax through stringToMap.
	 */
	static Object idFromString(EntityInfo entityInfo, String value) {
		Object id = null;
		IdInfo idInfo = entityInfo.getIdInfo();
		switch (idInfo.getIdType()) {
			case EMBEDDED	: { 
				id = stringToObject(value, idInfo.getEmbeddedEntityInfo().getEntityClass());
				break; 
			}
			case COMPOSITE	: { 
				MapStringObject map = stringToMap(value);
				id = mapToObject(map, entityInfo.getEntityClass());
				break; 
			}
			case STANDARD	: {
				id = entityInfo.getFieldInfo(idInfo.getFields().iterator().next()).convert(value);
				break;
			}
			default: break;
		}
		return id;
	}
	
	/**
	 * Only an exact class match is accepted, so a subclass or proxy instance returns null. For
	 * COMPOSITE ids, each id field is copied into a new entity instance. Otherwise the first id
	 * field's value is returned. Checked access errors are wrapped in RuntimeException.
	 */
	static Object idFromEntity(EntityInfo entityInfo, Object entity) {
		if (entity == null || !entity.getClass().equals(entityInfo.getEntityClass())) {
			return null;
		}
		try {
			Object idValue = null;
			IdInfo idInfo = entityInfo.getIdInfo();
			if (EntityIdType.COMPOSITE.equals(idInfo.getIdType())) {
				idValue = entityInfo.createEntity();
				for (String field : idInfo.getFields()) {
					FieldInfo fieldInfo = entityInfo.getFieldInfo(field);
					fieldInfo.setValue(idValue, fieldInfo.getValue(entity));
				}
			} else {
				idValue = entityInfo.getFieldInfo(idInfo.getFields().iterator().next()).getValue(entity);
			}
			return idValue;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * JSON is tried first. On failure, stringToMap parses the delimited syntax and the map is
	 * converted to type. A string that yields no entries returns null instead of an empty object.
	 */
	static <T> T stringToObject(String value, Class<?> type) {
		try {
			return Mapper.nuller.read(value, type);
		} catch (Exception e) {
			MapStringObject map = stringToMap(value);
			if (map.isEmpty()) {
				return null;
			}
			return Mapper.nuller.convert(map, type);
		}
	}
	
	/**
	 * null gives an empty list. A JSON array is read as is. Otherwise the string is split on
	 * commas, trimmed, and blanks are dropped, so " a, ,b" gives [a, b].
	 */
	static List<String> stringToList(String string) {
		if (string == null) {
			return new ArrayList<>();
		}
		try {
			return Mapper.nuller.read(string, TypeRef.LIST_STRING);
		} catch (Exception e) {
			List<String> list = new ArrayList<>();
			String[] stringArray = string.split(Split.ARRAY);
			for (String value : stringArray) {
				value = value.trim();
				if (!value.isEmpty()) {
					list.add(value);
				}
			}
			return list;
		}
	}
	
	/**
	 * Fallback "page,size,count": "2,20,false" gives page 2, size 20, count false. Any count text
	 * other than "0" or "false" (any case) means true. A non-numeric page or size throws
	 * NumberFormatException, and an empty list gives Page.empty().
	 */
	static Page stringToPage(String string) {
		try {
			return Mapper.nuller.read(string, Page.class);
		} catch (Exception e) {
			List<String> lpage = stringToList(string);
			if (lpage != null && !lpage.isEmpty()) {
				Page page = Page.of(Integer.valueOf(lpage.get(0)));
				if (lpage.size() > 1) {
					page.setSize(Integer.valueOf(lpage.get(1).trim()));
				}
				if (lpage.size() > 2) {
					String count = lpage.get(2).trim().toLowerCase();
					page.setCount(!("0".equals(count) || "false".equals(count)));
				}
				return page;
			}
			return Page.empty();
		}
	}
	
	/**
	 * null gives an empty list. The json flag is set only after parsing succeeds. A syntax error
	 * therefore falls back to the delimited format, while a validation error inside nodeToFilter
	 * is rethrown.
	 */
	static List<Filter> stringToFilters(String string) {		
		if (string == null) {
			return new ArrayList<>();
		}
		List<Filter> filters = null;
		boolean json = false;
		try {			
			JsonNode node = Mapper.nuller.read(string, JsonNode.class);
			json = node != null;
			filters = nodeToFilter(node);
		} catch (Exception e) {
			if (json) {
				throw e instanceof RuntimeException re ? re : new RuntimeException(e);
			}
			filters = new ArrayList<Filter>();
			// Each "~~" item has the form [logical--]field--condition--value[--value…], and fewer
			// than three parts fails with result code "20".
			String[] items = string.split(Split.ITEM);
			for (String item : items) {
				String[] strFilters = item.split(Split.FILTER);
				if (strFilters.length < 3) {
					throw new ResultRuntimeException(
							Result.error(
									"20",
									"Invalid filter length"
							)
					);
				}
				Logical logical = Logical.AND; 
				// A leading AND/OR (any case) is taken as the logical operator only when more than
				// three parts exist. So "OR--x--y" has field "OR", while "OR--name--c--a--b" gives
				// OR, field name, and values [a, b].
				if (strFilters.length > 3) {
					String slogical = strFilters[0].trim().toUpperCase();
					if ("AND".equals(slogical) || "OR".equals(slogical)) {
						logical = Logical.valueOf(slogical);
						strFilters = Arrays.copyOfRange(strFilters, 1, strFilters.length);
					}
					// Parts from index 2 on are rejoined here and split again below, so every
					// trailing part becomes its own value.
					strFilters[2] = String.join(Split.FILTER, Arrays.copyOfRange(strFilters, 2, strFilters.length));
				}
				String field = strFilters[0];
				Condition condition = Condition.of(strFilters[1], Condition.EQUAL);
				List<Object> values = new ArrayList<>();
				String[] ss = strFilters[2].split(Split.FILTER);
				for (String s : ss) {
					values.add(s);
				}
				Filter filter = Filter.of(logical, field, condition, values.toArray());
				filters.add(filter);
			}
		}
		return filters;
	}
	
	/**
	 * A null map gives null rather than an empty instance.
	 */
	static <T> T mapToObject(MapStringObject map, Class<T> type) {
		if (map == null) {
			return null;
		}
		return Mapper.nuller.convert(map, type);
	}
		
	/**
	 * Parse errors come from readValue, already wrapped by FrameworkUtil.exception.
	 */
	static <T> T byteArrayToObject(byte[] data, Class<T> type) {
		JsonNode node = readValue(data);
		return nodeToObject(node, type);
	}
	
	static MapStringObject byteArrayToMap(byte[] data) {
		JsonNode node = readValue(data);
		return nodeToMap(node);
	}
	
	/**
	 * Only byte[] and String are accepted. The "Invalid type" exception thrown for other input,
	 * including null, passes through the catch below and is handed to FrameworkUtil.exception a
	 * second time.
	 */
	static JsonNode readValue(Object value) {
		try {
			if (value instanceof byte[]) {
				return Mapper.nuller.read((byte[]) value, JsonNode.class);
			} else if (value instanceof String) {
				return Mapper.nuller.read((String) value, JsonNode.class);
			}
			throw FrameworkUtil.exception("Invalid type");
		} catch (Exception e) {
			throw FrameworkUtil.exception(e);
		}
	}
	
	/**
	 * Used mainly to put the offending node into assertion messages.
	 */
	static String writeAsString(Object object) {
		return Mapper.nonull.writeAsString(object, 1);
	}
	
	/**
	 * A missing key or a JSON null gives defaultValue. A number comes back as its text, and an
	 * object or array comes back as an empty string via asText.
	 */
	static String getStringValue(JsonNode node, String key, String defaultValue) {
		if (!node.has(key)) {
			return defaultValue;
		}
		JsonNode value = node.get(key);
		return !value.isNull() ? value.asText() : defaultValue;
	}
	
	/**
	 * A missing key and a JSON null both return null, so callers need only one check.
	 */
	static JsonNode getNodeValue(JsonNode node, String key) {
		if (!node.has(key)) {
			return null;
		}
		JsonNode value = node.get(key);
		return !value.isNull() ? value : null;
	}
	
	@SuppressWarnings("unchecked")
	static Join getJoin(CrudResource resource, EntityInfo parentInfo, JsonNode node) {
		String name = getStringValue(node, Key.NAME, "");
		Assert.hasLength(name, "Join name is required: " + writeAsString(node));
		
		TrxManagerInfo trxManagerInfo = parentInfo.getTrxManagerInfo();
		CrudProperties properties = resource.getCrudProperties(trxManagerInfo.getName(), name);
		Assert.notNull(properties, "Join CrudProperties is not found: " + writeAsString(node));
		
		EntityInfo info = properties.getEntityInfo();
		Assert.notNull(info, "Join EntityInfo is not found: " + writeAsString(node));
		
		Join join = Join.of(info);
		join.setName(name);
		join.setFields(properties.getSelectFields());
		
		JsonNode items = CrudHelper0.getNodeValue(node, CrudHelper0.Key.RELATIONS);
		if (items != null) {
			Assert.isTrue(
					items.isArray(), 
					"Invalid join relations, name: " + name + ", relations: " + CrudHelper0.writeAsString(items)
			);
			join.setRelations(new ArrayList<>());
			// A target is a field of the joined entity, and only the part before the first dot is
			// checked, so "address.city" validates "address". A source is checked the same way on
			// the parent entity.
			for (JsonNode item : items) {
				Relation relation = new Relation();
				String target = CrudHelper0.getStringValue(item, CrudHelper0.Key.TARGET, "");
				int idx = target.indexOf(".");				
				FieldInfo tinfo = info.getFieldInfo(idx != -1 ? target.substring(0, idx) : target);
				Assert.notNull(tinfo,
						"Invalid Join relation target" + 
						", name: " + name + 
						", relation: " + CrudHelper0.writeAsString(item)
				);
				relation.setTarget(target);
				
				String source = CrudHelper0.getStringValue(item, CrudHelper0.Key.SOURCE, "");
				if (!source.isEmpty()) {
					idx = source.indexOf(".");
					FieldInfo sinfo = parentInfo.getFieldInfo(idx != -1 ? source.substring(0, idx) : source);
					Assert.notNull(sinfo,
							"Invalid Join relation source" + 
							", name: " + name + 
							", relation: " + CrudHelper0.writeAsString(item)
					);
					relation.setSource(source);
				} else {					
					// Without a source, a constant "value" is required. It is converted with the
					// target field's converter, using the target's first path segment.
					Assert.isTrue(item.has(CrudHelper0.Key.VALUE), 
							"Join relation value/source is required" + 
							", name: " + name + 
							", relation" + CrudHelper0.writeAsString(item)
					);
					String valueText = item.get(Key.VALUE).asText();
					Object value = tinfo.convert(valueText);
					relation.setValue(value);
				}
				join.addRelation(relation);			
			}
		}
		// Missing or empty "relations" fails here, so every join has at least one relation.
		Assert.notEmpty(join.getRelations(), "Join relations required, name: " + name);
		
		String store = CrudHelper0.getStringValue(node, CrudHelper0.Key.STORE, "");
		if (!store.isEmpty()) {
			// store may name a persistent or a transient field of the parent entity.
			FieldInfo fieldInfo = parentInfo.getFieldInfo(store);
			if (fieldInfo == null) {
				fieldInfo = parentInfo.getFieldTransient(store);
			}
			Assert.notNull(fieldInfo, "Invalid join store: " + store);
			join.setStore(store);
		}
		// Requested fields narrow the configured ones and keep the configured order: configured
		// [id,name,code] with requested [code,id,x] gives [id,code]. If nothing is configured, the
		// requested list is taken as is.
		if (node.has(Key.FIELDS)) {
			List<String> nfields = Mapper.nonull.convert(node.get(Key.FIELDS), TypeRef.LIST_STRING);
			if (nfields != null && !nfields.isEmpty()) {
				List<String> jfields = join.getFields();
				if (jfields == null || jfields.isEmpty()) {
					join.setFields(new ArrayList<>(nfields));
				} else {
					List<String> newFields = new ArrayList<>();
					for (String jfield : jfields) {
						if (nfields.contains(jfield)) {
							newFields.add(jfield);
						}
					}
					join.setFields(newFields);
				}
			}			
		}
		// Only a positive integer is applied. Zero or negatives are ignored, and non-numeric text
		// throws NumberFormatException.
		String sreplica	= CrudHelper0.getStringValue(node, CrudHelper0.Key.REPLICA, "").trim();
		if (!sreplica.isEmpty()) {
			Integer replica = Integer.valueOf(sreplica);
			if (replica.intValue() > 0) {
				join.setReplica(replica);
			}
		}
		String match	= CrudHelper0.getStringValue(node, CrudHelper0.Key.MATCH, "");
		join.setMatch(Match.of(match, Match.EXACT));
		
		// select is false only for "0" or "false" in any case. A missing key gives "" and
		// therefore true.
		String select	= CrudHelper0.getStringValue(node, CrudHelper0.Key.SELECT, "").toLowerCase();
		join.setSelect(!("0".equals(select) || "false".equals(select)));
		return join;
	}
	
	@SuppressWarnings("unchecked")
	static Stack getStack(CrudResource resource, EntityInfo parentInfo, JsonNode node) {
		String name = getStringValue(node, Key.NAME, "");
		Assert.hasLength(name, "Stack name is required: " + writeAsString(node));
		
		TrxManagerInfo trxManagerInfo = parentInfo.getTrxManagerInfo();
		CrudProperties properties = resource.getCrudProperties(trxManagerInfo.getName(), name);
		Assert.notNull(properties, "Stack CrudProperties is not found: " + writeAsString(node));
		
		EntityInfo info = properties.getEntityInfo();
		Assert.notNull(info, "Stack EntityInfo is not found: " + writeAsString(node));
		
		Stack stack = Stack.of(info);
		stack.setName(name);
		
		if (node.has(Key.VALUE)) {
			JsonNode item = node.get(Key.VALUE);
			Assert.isTrue(item.isObject(), "Invalid stack value: " + writeAsString(item));
			MapStringObject value = nodeToValue(item);
			stack.setValues(new ArrayList<>());
			stack.getValues().add(value);
		} else if (node.has(Key.VALUES)) {
			JsonNode items = node.get(Key.VALUES);
			Assert.isTrue(items.isArray(), "Invalid stack values: " + writeAsString(items));
			stack.setValues(new ArrayList<>());
			for (JsonNode item : items) {
				MapStringObject value = nodeToValue(item);
				stack.getValues().add(value);
			}
		}				
		
		if (node.has(Key.RELATIONS)) {		
			JsonNode items = node.get(Key.RELATIONS);	
			Assert.isTrue(items.isArray(), "Invalid stack relations: " + writeAsString(items));
			stack.setRelations(new ArrayList<>());
			// Unlike getJoin, target and source are checked as whole field names without splitting
			// on dots, and a source is always required.
			for (JsonNode item : items) {
				Relation relation = new Relation();
				String target = CrudHelper0.getStringValue(item, CrudHelper0.Key.TARGET, "");				
				FieldInfo tinfo = info.getFieldInfo(target);
				Assert.notNull(tinfo,
						"Invalid Stack relation target" + 
						", name: " + name + 
						", relation: " + CrudHelper0.writeAsString(item)
				);
				relation.setTarget(target);
				
				String source = CrudHelper0.getStringValue(item, CrudHelper0.Key.SOURCE, "");				
				FieldInfo sinfo = parentInfo.getFieldInfo(source);
				Assert.notNull(sinfo,
						"Invalid Stack relation source" + 
						", name: " + name + 
						", relation: " + CrudHelper0.writeAsString(item)
				);
				relation.setSource(source);
				stack.getRelations().add(relation);
			}
		}
		
		// Missing or empty "relations" fails here. Replica follows the same positive-only rule as
		// in getJoin.
		Assert.notEmpty(stack.getRelations(), "Stack relations required, name: " + name);
		String sreplica	= CrudHelper0.getStringValue(node, CrudHelper0.Key.REPLICA, "").trim();
		if (!sreplica.isEmpty()) {
			Integer replica = Integer.valueOf(sreplica);
			if (replica.intValue() > 0) {
				stack.setReplica(replica);
			}
		}
		return stack;
	}
	
}
