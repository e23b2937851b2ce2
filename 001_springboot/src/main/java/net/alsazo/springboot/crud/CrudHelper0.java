/*
 * Package-private static helpers that turn request JSON into CRUD objects and share one pair of
 * data mappers. Mapper holds two DataMapperImpl instances, built once when the class loads.
 * initialize fills both mappers with sample CRUD objects and with an instance of every registered
 * entity. The copy, convert and read helpers go through nuller, while writeAsString and the join
 * field and exclude conversions go through nonull. getJoin and getStack read JsonNode trees using
 * the Key names. They look up target properties through CrudResource under the parent's
 * transaction manager, check field names against EntityInfo, and report bad input through Spring
 * Assert, which throws IllegalArgumentException.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

import net.alsazo.springboot.definition.CrudDefinition;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.StringSet;

import org.springframework.data.util.ProxyUtils;
import org.springframework.util.Assert;

/**
 * 
 * <pre>
 * Helper <code>CRUD</code>.
 * 
 * Bagian 0:
 * 		- Global Mapper
 * 		- Initilizer
 * 		- convert object
 * 		- value
 * 		- Join
 * 		- Stack
 * 
 * </pre>
 *
 */
final class CrudHelper0 {

	private CrudHelper0() {}
	
	/**
	 * <pre>
	 * Strings
	 * </pre>
	 */
	private static class Strings {
		
		/**
		 * Goes between the entity name and the offending relation JSON in the error messages built
		 * by joinRelation and getStack.
		 */
		private static final String RELATION = ", relation: ";
		
	}
	
	/**
	 * <pre>
	 * Key
	 * </pre>
	 */
	static final class Key {
			
		/**
		 * Property names read from request JSON nodes. In this class, getJoin, joinRelation and
		 * getStack read NAME, ALIAS, RELATIONS, STORE, FIELDS, EXCLUDES, REPLICA, MATCH, SELECT,
		 * VALUE, VALUES, SOURCE and TARGET.
		 */
		static final String MANAGER			= "manager";
		static final String NAME			= "name";
		static final String ALIAS			= "alias";
						
		static final String REPLICA			= "replica";
		static final String MAP				= "map";
		static final String FLAT			= "flat";
						
		static final String NKEY 			= "key";
		static final String KEYS 			= "keys";
						
		static final String ID	 			= "id";
		static final String IDS	 			= "ids";
						
		static final String PAGE 			= "page";
		static final String START 			= "start";
		static final String LIMIT 			= "limit";
		static final String FILTERS 		= "filters";
		static final String ORDERS 			= "orders";
						
		static final String FIELD 			= "field";
		static final String FIELDS 			= "fields";
		static final String EXCLUDES 		= "excludes";
						
		static final String LOADS 			= "loads";
						
		static final String VALUE 			= "value";
		static final String VALUES 			= "values";

		static final String CONDITION		= "condition";
		static final String LOGICAL 		= "logical";
						
		static final String JOINS 			= "joins";
						
		static final String STORE 			= "store";
		static final String RELATIONS 		= "relations";
		static final String MATCH 			= "match";
		static final String SELECT 			= "select";
						
		static final String STACKS 			= "stacks";
						
		static final String SOURCE 			= "source";
		static final String TARGET 			= "target";
						
		static final String ACTION 			= "action";
						
		static final String AFTER 			= "after";
						
		private Key() {}
			
	}
	
	/**
	 * <pre>
	 * Split
	 * </pre>
	 */
	static final class Split {
		
		static final String ITEM 	= "~~";
		static final String KEYVAL 	= ":";
		static final String FILTER 	= "--";
		static final String ARRAY	= ",";
		
		private Split() {}
		
	}
	
	
	/**
	 * <pre>
	 * Global Mapper
	 * </pre>
	 */
	static final class Mapper {
		
		private Mapper() {}
	
		/**
		 * Both mappers are static and shared by every caller of this class. Mapper.initialize and
		 * the private helpers below always feed the same input to both, so the two stay prepared
		 * alike.
		 */
		static final DataMapper nuller = new DataMapperImpl(true);
		static final DataMapper nonull = new DataMapperImpl(false);
		
		static void initialize(EntityTrxManager entityTrxManager) throws Exception {
			// Kept in a local variable because the same instance is loaded into the mappers and
			// later passed to ProxyUtils.getUserClass.
			CrudRequest crudRequest = CrudRequest.of("___");
			loadDefault();
			loadObject(new CrudProperties());
			loadObject(new CrudInput());
			loadObject(crudRequest);
			loadObject(new CrudMap());
			loadObject(CrudRest.of("___"));
			loadObject(Filter.and("___", Condition.EQUAL));
			loadObject(Join.of("___"));
			loadObject(new Relation());
			loadObject(Stack.of("___"));
			loadObject(new InternalClass.Ql());
			loadObject(new InternalClass.SelectJoins());
			loadObject(new InternalClass.ItemJoin());
			loadObject(new InternalClass.StartLimit());
			loadObject(new Condition.QueryParameters());
			loadObject(new CrudDefinition());
			// Covers every entity class of every transaction manager: each is instantiated through
			// its EntityInfo and loaded into both mappers. An exception for one class is ignored,
			// and the loop goes on with the next class.
			for (TrxManagerInfo trxManagerInfo : entityTrxManager.getTrxManagerInfos()) {
				for (Class<?> entityClass : trxManagerInfo.getEntityClasses()) {
					try {
						EntityInfo entityInfo = trxManagerInfo.getEntityInfo(entityClass);
						Object object = entityInfo.createEntity();
						loadObject(object);
					} catch (Exception e) {}
				}
			}
			// ============================
			// Class preparation
			// ============================
			// CrudRequest
			ProxyUtils.getUserClass(crudRequest);
			// Crud Action
			CrudAction.PAGE.name();
			// Classes
			CrudBuilder.class.getName();
			// Naming these class literals makes the JVM load the classes here, during
			// initialization, rather than on the first CRUD call; the returned names are
			// discarded.
			CrudBuilder0.class.getName();
			CrudUpdate.class.getName();
			CrudUpdateEntity.class.getName();
			CrudUpdateEntity0.class.getName();
			CrudUpdateNative.class.getName();
			CrudUpdateNative0.class.getName();
			CrudSelect.class.getName();
			CrudSelectEntity.class.getName();
			CrudSelectEntity0.class.getName();
			CrudSelectNative.class.getName();
			CrudSelectNative0.class.getName();
		}
		
        /**
         * Applies InitMapper.loadDefault to nonull first, then to nuller.
         */
        private static void loadDefault() throws Exception {
        	InitMapper.loadDefault(nonull);
        	InitMapper.loadDefault(nuller);
        }
        
        /**
         * Loads the same object into nonull and then into nuller, so that both mappers always see
         * the same set of types.
         */
        private static void loadObject(Object object) throws Exception {
        	InitMapper.loadObject(nonull, object);
        	InitMapper.loadObject(nuller, object);
        }
        
	}
	
	/**
	 * <pre>
	 * Convert Object
	 * </pre>
	 * @param object
	 * @param type
	 * @param <T>
	 * @return
	 */
	static <T> T copy(Object object, Class<T> type) {
		// Goes through the shared nuller mapper, like convert and mapToObject.
		return Mapper.nuller.copy(object, type);
	}
	
	/**
	 * <pre>
	 * Convert Object
	 * </pre>
	 * @param object
	 * @param type
	 * @param <T>
	 * @return
	 */
	static <T> T convert(Object object, Class<T> type) {
		return Mapper.nuller.convert(object, type);
	}
	
	/**
	 * <pre>
	 * Map name dan value
	 * </pre>
	 * @param map
	 * @param name
	 * @param value
	 */
	static void mapNameValue(MapStringObject map, String name, Object value) {
		// Splits the dotted name and walks or creates nested maps for every segment but the last.
		// For example, "a.b.c" with value 5 on an empty map yields {a:{b:{c:5}}}, and a name
		// without dots is put directly. An existing non-map value at an intermediate key makes the
		// cast fail.
		String[] names = name.split("\\.");
		MapStringObject temp = map;
		for (int i = 0; i < names.length - 1; i++) {
			MapStringObject nmap = (MapStringObject)temp.get(names[i]);
			if(nmap == null) {
				nmap = new MapStringObject();
				temp.put(names[i], nmap);
			}
			temp = nmap;
		}
		// The last segment receives the value and replaces any entry already stored under it.
		temp.put(names[names.length - 1], value);
	}
	
	/**
	 * <pre>
	 * Konversi <code>Map</code> ke object
	 * </pre>
	 * @param map
	 * @param type
	 * @param <T>
	 * @return
	 */
	static <T> T mapToObject(MapStringObject map, Class<T> type) {
		// A null map gives null without calling the mapper.
		if(map == null) {
			return null;
		}
		return Mapper.nuller.convert(map, type);
	}
	
	/**
	 * <pre>
	 * Konversi byte[] ke object
	 * </pre>
	 * @param data
	 * @param type
	 * @param <T>
	 * @return
	 */
	static <T> T byteArrayToObject(byte[] data, Class<T> type) {
		// Parses the bytes into a JsonNode tree first, then lets CrudHelperNode build the typed
		// object from that tree.
		JsonNode node = readValue(data);
		return CrudHelperNode.nodeToObject(node, type);
	}	
	
	/**
	 * <pre>
	 * Konversi byte[] ke object <code>Map</code>
	 * </pre>
	 * @param data
	 * @return
	 */
	static MapStringObject byteArrayToMap(byte[] data) {
		JsonNode node = readValue(data);
		return CrudHelperNode.nodeToMap(node);
	}
	
	/**
	 * <pre>
	 * read value
	 * </pre>
	 * @param value
	 * @return
	 */
	static JsonNode readValue(Object value) {
		try {
			// Accepts only byte[] or String input; any other type raises "Invalid type". Every
			// exception thrown inside, including that one, is rethrown through
			// ErrorHelper.exception.
			if (ObjectHelper.isInstance(byte[].class, value)) {
				return Mapper.nuller.read((byte[])value, JsonNode.class);
			}
			if (!ObjectHelper.isInstance(String.class, value)) {
				throw ErrorHelper.exception("Invalid type");
			}
			return Mapper.nuller.read((String)value, JsonNode.class);
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	
	/**
	 * Write as string
	 * @param object
	 * @return
	 */
	static String writeAsString(Object object) {
		return Mapper.nonull.writeAsString(object, 0);
	}
	
	/**
	 * <pre>
	 * String
	 * </pre>
	 * @param node
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	static String getStringValue(JsonNode node, String key, String defaultValue) {
		// A missing key and a JSON null both give defaultValue. Any other node is returned as
		// asText, so the number 5 becomes "5".
		if(!node.has(key)) {
			return defaultValue;
		}
		JsonNode value = node.get(key);
		return !value.isNull() ? value.asText() : defaultValue;
	}

	/**
	 * <pre>
	 * JsonNode
	 * </pre>
	 * @param node
	 * @param key
	 * @return
	 */
	static JsonNode getNodeValue(JsonNode node, String key) {
		// Folds a missing key and a JSON null into Java null, so callers need only one check.
		if(!node.has(key)) {
			return null;
		}
		JsonNode value = node.get(key);
		return !value.isNull() ? value : null;
	}
	
	/**
	 * <pre>
	 * Konversi node ke Join
	 * </pre>
	 * @param resource
	 * @param parentInfo
	 * @param node
	 * @return
	 */
	static Join getJoin(CrudResource resource, EntityInfo parentInfo, JsonNode node) {
		// A missing name becomes "", which fails hasLength with the node's JSON in the message.
		String name = CrudHelper0.getStringValue(node, CrudHelper0.Key.NAME, "");
		Assert.hasLength(name, "Join name is required: " + CrudHelper0.writeAsString(node));
		String alias = CrudHelper0.getStringValue(node, CrudHelper0.Key.ALIAS, "");
		TrxManagerInfo trxManagerInfo = parentInfo.getTrxManagerInfo();
		// Properties are looked up under the parent's transaction manager name, so a join resolves
		// only names registered for that same manager.
		CrudProperties properties = resource.getCrudProperties(trxManagerInfo.getName(), name);
		Assert.notNull(properties, "Join CrudProperties is not found: " + CrudHelper0.writeAsString(node));
		EntityInfo info = properties.getEntityInfo();
		Assert.notNull(info, "Join EntityInfo is not found: " + CrudHelper0.writeAsString(node));
		Join join = Join.of(info);
		join.setName(name);
		join.setAlias(alias);
		// The join starts from the target's configured select and exclude fields. The node's
		// FIELDS can narrow these fields further, and the node's EXCLUDES can add more excludes,
		// below.
		join.setFields(properties.getSelectFields());
		join.setExcludes(properties.getExcludeFields());
		JsonNode items = getNodeValue(node, CrudHelper0.Key.RELATIONS);
		ObjectHelper.runIf(items != null, () -> 
			joinRelation(name, join, parentInfo, items, info)
		);
		// joinRelation replaces the relation list with a new one, so an empty RELATIONS array
		// fails this check.
		Assert.notEmpty(join.getRelations(), "Join relations required, name: " + name);
		String store = CrudHelper0.getStringValue(node, CrudHelper0.Key.STORE, "");
		if(!store.isEmpty()) {
			// Looks up the transient field only when no regular field of the parent matches store.
			FieldInfo fieldInfo = ObjectHelper.useOrDefault(parentInfo.getFieldInfo(store), () -> 
				parentInfo.getFieldTransient(store)
			);
			Assert.notNull(fieldInfo, "Invalid join store: " + store);
			join.setStore(store);
		}
		ObjectHelper.runIf(node.has(CrudHelper0.Key.FIELDS), () -> joinFields(node, join));
		ObjectHelper.runIf(node.has(CrudHelper0.Key.EXCLUDES), () -> joinExcludes(node, join));
		// The text is trimmed and parsed with Integer.valueOf, so a non-numeric value throws
		// NumberFormatException. Only positive values are set; "0" or "-5" leave the replica
		// unset.
		String sreplica = CrudHelper0.getStringValue(node, CrudHelper0.Key.REPLICA, "").trim();
		if(!sreplica.isEmpty()) {
			Integer replica = Integer.valueOf(sreplica);
			if(replica > 0) {
				join.setReplica(replica);
			}
		}
		String match = CrudHelper0.getStringValue(node, CrudHelper0.Key.MATCH, "");
		// Match.EXACT is passed as the fallback for an empty or missing match value.
		join.setMatch(Match.of(match, Match.EXACT));
		String select = CrudHelper0.getStringValue(node, CrudHelper0.Key.SELECT, "").toLowerCase();
		// Selection stays on unless the value is "0" or "false" in any case. For example, "FALSE"
		// turns it off, while "no", "" or a missing key keep it on.
		join.setSelect(!"0".equals(select) && !"false".equals(select));
		return join;
	}
	
	/**
	 * <pre>
	 * Join relation
	 * </pre>
	 * @param name
	 * @param join
	 * @param parentInfo
	 * @param items
	 * @param info
	 */
	private static void joinRelation(String name, Join join, EntityInfo parentInfo, JsonNode items, EntityInfo info) {
		// RELATIONS must be a JSON array. For a dotted target or source, only the part before the
		// first dot is checked against the entity's fields. For example, "address.city" checks
		// "address".
		Assert.isTrue(items.isArray(), "Invalid join relations, name: " + name
											+ ", relations: " + CrudHelper0.writeAsString(items));
		join.setRelations(new ArrayList<>());
		for (JsonNode item : items) {
			String target = CrudHelper0.getStringValue(item, Key.TARGET, "");
			int idx = target.indexOf(".");
			FieldInfo tinfo = info.getFieldInfo(idx != -1 ? target.substring(0, idx) : target);
			Assert.notNull(tinfo, "Invalid Join relation target, name: " + name 
									 + Strings.RELATION + CrudHelper0.writeAsString(item));
			Relation relation = new Relation().setTarget(target);
			String source = CrudHelper0.getStringValue(item, Key.SOURCE, "");
			if(!source.isEmpty()) {
				idx = source.indexOf(".");
				FieldInfo sinfo = parentInfo.getFieldInfo(idx != -1 ? source.substring(0, idx) : source);
				Assert.notNull(sinfo, "Invalid Join relation source, name: " + name 
										 + Strings.RELATION + CrudHelper0.writeAsString(item));
				relation.setSource(source);
			} else {
				// When there is no source, the relation needs a literal VALUE. That text is
				// converted with the FieldInfo of the target's first segment.
				Assert.isTrue(item.has(Key.VALUE), "Join relation value/source is required, name: " + name 
													+ Strings.RELATION + CrudHelper0.writeAsString(item));
				String str = item.get(Key.VALUE).asText();
				Object value = tinfo.convert(str);
				relation.setValue(value);
			}
			join.addRelation(relation);
		}
	}
	
	/**
	 * <pre>
	 * Join fields
	 * </pre>
	 * @param node
	 * @param join
	 */
	private static void joinFields(JsonNode node, Join join) {
		// Intersects the node's fields with fields the join already has, following the join's set
		// order. For example, join {id,name,code} with node [name,age] gives {name}. When the join
		// has no fields, the node's set is used as is. A null or empty node list changes nothing.
		StringSet nfields = CrudHelper0.Mapper.nonull.convert(node.get(CrudHelper0.Key.FIELDS), StringSet.class);
		ObjectHelper.runIf(nfields != null && !nfields.isEmpty(), () -> {
			StringSet jfields = join.getFields();
			ObjectHelper.runOrElse(jfields != null && !jfields.isEmpty(), () -> {
				StringSet newFields = new StringSet();
				for (String jfield : jfields) {
					ObjectHelper.runIf(nfields.contains(jfield), () -> newFields.add(jfield));
				}
				join.setFields(newFields);
			}, () -> 
				join.setFields(nfields) 
			);
		});
	}
	
	/**
	 * <pre>
	 * Join excludes
	 * </pre>
	 * @param node
	 * @param join
	 */
	private static void joinExcludes(JsonNode node, Join join) {
		// Unlike joinFields, this merges the two sets: existing excludes are added into the node's
		// set, and that set becomes the join's excludes, so excludes only grow.
		StringSet nexcludes = CrudHelper0.Mapper.nonull.convert(node.get(CrudHelper0.Key.EXCLUDES), StringSet.class);
		ObjectHelper.runIf(nexcludes != null && !nexcludes.isEmpty(), () -> {
			ObjectHelper.runIf(join.getExcludes() != null, () -> nexcludes.addAll(join.getExcludes()));
			join.setExcludes(nexcludes);
		});
	}
	
	/**
	 * <pre>
	 * Konversi node ke Stack
	 * </pre>
	 * @param resource
	 * @param parentInfo
	 * @param node
	 * @return
	 */
	static Stack getStack(CrudResource resource, EntityInfo parentInfo, JsonNode node) {
		// Resolves name, properties and EntityInfo the same way as getJoin.
		String name = CrudHelper0.getStringValue(node, CrudHelper0.Key.NAME, "");
		Assert.hasLength(name, "Stack name is required: " + CrudHelper0.writeAsString(node));
		TrxManagerInfo trxManagerInfo = parentInfo.getTrxManagerInfo();
		CrudProperties properties = resource.getCrudProperties(trxManagerInfo.getName(), name);
		Assert.notNull(properties, "Stack CrudProperties is not found: " + CrudHelper0.writeAsString(node));
		EntityInfo info = properties.getEntityInfo();
		Assert.notNull(info, "Stack EntityInfo is not found: " + CrudHelper0.writeAsString(node));
		
		Stack stack = Stack.of(info);
		stack.setName(name);
		// A single VALUE object takes precedence, and VALUES is ignored when both keys are
		// present. VALUE must be a JSON object, while the items of VALUES are not type-checked
		// here.
		if(node.has(Key.VALUE)) {
			JsonNode item = node.get(Key.VALUE);
			Assert.isTrue(item.isObject(), "Invalid stack value: " + CrudHelper0.writeAsString(item));
			MapStringObject value = CrudHelperNode.nodeToValue(item);
			stack.setValues(new ArrayList<>());
			stack.getValues().add(value);
		} else if(node.has(Key.VALUES)) {
			JsonNode items = node.get(Key.VALUES);
			Assert.isTrue(items.isArray(), "Invalid stack values: " + CrudHelper0.writeAsString(items));
			stack.setValues(new ArrayList<>());
			for (JsonNode item : items) {
				MapStringObject value = CrudHelperNode.nodeToValue(item);
				stack.getValues().add(value);
			}
		}
		if(node.has(Key.RELATIONS)) {
			JsonNode items = node.get(Key.RELATIONS);
			Assert.isTrue(items.isArray(), "Invalid stack relations: " + CrudHelper0.writeAsString(items));
			stack.setRelations(new ArrayList<>());
			for (JsonNode item : items) {
				String target = CrudHelper0.getStringValue(item, Key.TARGET, "");
				// Unlike join relations, target and source are looked up whole, without splitting
				// at a dot. Every relation must name a source field of the parent, and there is no
				// literal VALUE alternative.
				FieldInfo tinfo = info.getFieldInfo(target);
				Assert.notNull(tinfo, "Invalid Stack relation target, name: " + name 
										 + Strings.RELATION + CrudHelper0.writeAsString(item));
				Relation relation = new Relation().setTarget(target);
				String source = CrudHelper0.getStringValue(item, Key.SOURCE, "");
				FieldInfo sinfo = parentInfo.getFieldInfo(source);
				Assert.notNull(sinfo, "Invalid Stack relation source, name: " + name 
										 + Strings.RELATION + CrudHelper0.writeAsString(item));
				relation.setSource(source);
				stack.getRelations().add(relation);
			}
		}
		// Fails when RELATIONS is absent or is an empty array.
		Assert.notEmpty(stack.getRelations(), "Stack relations required, name: " + name);
		// Same replica rule as in getJoin: the value is trimmed and parsed, and only a positive
		// number is stored.
		String sreplica = CrudHelper0.getStringValue(node, CrudHelper0.Key.REPLICA, "").trim();
		if(!sreplica.isEmpty()) {
			Integer replica = Integer.valueOf(sreplica);
			if(replica > 0) {
				stack.setReplica(replica);
			}
		}
		return stack;
	}
	
	
}
