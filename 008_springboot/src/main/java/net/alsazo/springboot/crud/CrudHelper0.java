/*
 * Static helpers for the CRUD layer. The nested Mapper holds two DataMapper instances, one built
 * with true and one with false. initialize primes both of them by loading defaults, sample CRUD
 * objects and one instance of each entity class. copy, convert, readValue and writeAsString
 * delegate to one of these mappers. getJoin and getStack read a JSON node, look up its
 * CrudProperties by the parent's transaction manager name and the node's name, check each relation
 * field against entity metadata, and return a configured Join or Stack.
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

final class CrudHelper0 {

	private CrudHelper0() {

	}
	
	/**
	 * JSON property names read from request nodes; getJoin and getStack read NAME, ALIAS,
	 * RELATIONS, STORE, FIELDS, EXCLUDES, REPLICA, MATCH, SELECT, VALUE, VALUES, TARGET and
	 * SOURCE.
	 */
	static final class Key {
		static final String MANAGER 	= "manager";
		static final String NAME		= "name";
		static final String ALIAS		= "alias";
		static final String REPLICA 	= "replica";
		static final String MAP			= "map";
		static final String FLAT		= "flat";
		static final String NKEY		= "key";
		static final String KEYS		= "keys";
		static final String ID			= "id";
		static final String IDS			= "ids";
		static final String PAGE		= "page";
		static final String START		= "start";
		static final String LIMIT		= "limit";
		static final String FILTERS		= "filters";
		static final String ORDERS		= "orders";
		static final String FIELD		= "field";
		static final String FIELDS		= "fields";
		static final String EXCLUDES	= "excludes";
		static final String LOADS		= "loads";
		
		static final String VALUE		= "value";
		static final String VALUES		= "values";
		
		static final String CONDITION	= "condition";
		static final String LOGICAL		= "logical";
		static final String JOINS		= "joins";
		static final String STORE		= "store";
		static final String RELATIONS	= "relations";
		static final String MATCH		= "match";
		static final String SELECT		= "select";
		
		static final String STACKS		= "stacks";
		static final String SOURCE		= "source";
		static final String TARGET		= "target";
		
		static final String ACTION		= "action";
		
		static final String AFTER		= "after";
		
		private Key() {
			
		}
	}
	
	static final class Split {
		static final String ITEM	= "~~";
		static final String KEYVAL	= ":";
		static final String FILTER 	= "--";
		static final String ARRAY	= ",";
		
		private Split() {
			
		}
	}
	
	static final class Mapper {
		
		private Mapper() {
			
		}
		
		/**
		 * nuller is built with true and nonull with false; copy, convert, mapToObject and
		 * readValue go through nuller, while writeAsString, joinFields and joinExcludes use
		 * nonull.
		 */
		static final DataMapper nuller = new DataMapperImpl(true);
		static final DataMapper nonull = new DataMapperImpl(false);
		
		/**
		 * Builds a throwaway instance of each CRUD type and passes it to both mappers. Where a
		 * factory needs a name, "___" is used.
		 */
		static void initialize(EntityTrxManager entityTrxManager) throws Exception {
			// Load classes
			final CrudRequest crudRequest = CrudRequest.of("___");
			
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
			
			// Creates one entity per registered class of every transaction manager and loads it
			// into both mappers; an entity whose creation or loading throws is skipped, so
			// initialization continues with the next class.
			for (TrxManagerInfo trxManagerInfo : entityTrxManager.getTrxManagerInfos()) {
				for (Class<?> entityClass : trxManagerInfo.getEntityClasses()) {
					try {
						EntityInfo entityInfo = trxManagerInfo.getEntityInfo(entityClass);
						Object object = entityInfo.createEntity();
						loadObject(object);
					} catch (Exception e){
						
					}
				}
			}
			
			// Load classes
			ProxyUtils.getUserClass(crudRequest);
			// These statements only reference each class, so the classes are loaded during
			// initialize; reading CrudAction.PAGE also initializes that enum.
			CrudAction.PAGE.name();
            CrudBuilder.class.getName();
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
		 * Both mappers receive the same defaults, so they differ only in the flag given to their
		 * constructors.
		 */
		private static void loadDefault() throws Exception {
			InitMapper.loadDefault(nonull);
			InitMapper.loadDefault(nuller);
		}
		
		/**
		 * Registers with nonull first; if that throws, nuller is not reached and the exception
		 * propagates out of initialize.
		 */
		private static void loadObject(Object o) throws Exception {
			InitMapper.loadObject(nonull, o);
			InitMapper.loadObject(nuller, o);
		}
	}
	
	static <T> T copy(Object source, Class<T> target) {
		return Mapper.nuller.copy(source, target);
	}
	
	static <T> T convert(Object source, Class<T> target) {
		return Mapper.nuller.convert(source, target);
	}
	
	/**
	 * Splits the name on dots and walks nested maps, creating missing ones. Example: "a.b.c" with
	 * 5 on an empty map gives {a:{b:{c:5}}}; a later "a.b.d" reuses the same inner maps. A name
	 * without dots is put directly. If an intermediate key holds a non-map value, the cast throws
	 * ClassCastException.
	 */
	static void mapNameValue(MapStringObject map, String name, Object value) {
		String[] names = name.split("\\.");
		MapStringObject temp = map;
		for (int i = 0; i < names.length - 1; i ++) {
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
	 * A null map returns null instead of reaching the converter.
	 */
	static <T> T mapToObject(MapStringObject map, Class<T> clazz) {
		if (map == null) {
			return null;
		}
		return Mapper.nuller.convert(map, clazz);
	}
	
	/**
	 * The bytes are parsed into a JSON tree first; CrudHelperNode then builds the object from that
	 * tree.
	 */
	static <T> T byteArrayToObject(byte[] bytes, Class<T> clazz) {
		JsonNode node = readValue(bytes);
		return CrudHelperNode.nodeToObject(node, clazz);
	}
	
	static MapStringObject byteArrayToMap(byte[] bytes) {
		JsonNode node = readValue(bytes);
		return CrudHelperNode.nodeToMap(node);
	}
	
	/**
	 * Only byte[] and String are accepted. The "Invalid type" exception is thrown inside the try,
	 * so it is caught and wrapped again by the same catch as any parse failure.
	 */
	static JsonNode readValue(Object source) {
		try {
			if (ObjectHelper.isInstance(byte[].class, source)) {
				return Mapper.nuller.read((byte[])source, JsonNode.class);
			} else if (ObjectHelper.isInstance(String.class, source)) {
				return Mapper.nuller.read((String)source, JsonNode.class);
			} else {
				throw ErrorHelper.exception("Invalid type");
			}
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	/**
	 * Uses nonull with a second argument of 0; the methods below also use it to render nodes in
	 * error messages.
	 */
	static String writeAsString(Object source) {
		return Mapper.nonull.writeAsString(source, 0);
	}
	
	/**
	 * Returns the default both when the key is missing and when it holds JSON null; other nodes go
	 * through asText, so the number 3 becomes "3".
	 */
	static String getStringValue(JsonNode root, String key, String defaultValue) {
		if (!root.has(key)) {
			return defaultValue;
		}
		JsonNode value = root.get(key);
		return ! value.isNull() ? value.asText() : defaultValue;
	}
	
	/**
	 * Missing keys and JSON null both yield null, so callers only need one null check.
	 */
	static JsonNode getNodeValue(JsonNode root, String key) {
		if (!root.has(key)) {
			return null;
		}
		JsonNode value = root.get(key);
		return ! value.isNull() ? value : null; 
	}
	
	static Join getJoin(CrudResource resource, EntityInfo parentInfo, JsonNode root) {
		String name = getStringValue(root, Key.NAME, "");
		ErrorHelper.throwBlank(name, () -> ErrorHelper.exception("Join name required, node: {}", writeAsString(root)));
		String alias = getStringValue(root, Key.ALIAS, "");
				
		TrxManagerInfo trxManagerInfo = parentInfo.getTrxManagerInfo();
		// Properties are resolved under the parent's transaction manager name, so a join target
		// must be registered with the same manager as its parent.
		CrudProperties properties = resource.getCrudProperties(trxManagerInfo.getName(), name);
		ErrorHelper.throwNull(properties, () -> ErrorHelper.exception("Join CrudProperties not found, node: {}", writeAsString(root)));
		
		EntityInfo info = properties.getEntityInfo();
		ErrorHelper.throwNull(info, () -> ErrorHelper.exception("Join EntityInfo not found, node: {}", writeAsString(root)));
		
		// Fields and excludes start from the properties' defaults; the node's fields and excludes
		// below then narrow or extend them.
		Join join = Join.of(info);
		join.setName(name);
		join.setAlias(alias);
		join.setFields(properties.getSelectFields());
		join.setExcludes(properties.getExcludeFields());
		
		// relations
		JsonNode items = getNodeValue(root, Key.RELATIONS);
		ObjectHelper.runIf(items != null, () -> joinRelation(name, join, parentInfo, items, info));
		// Relations are mandatory; this check runs after joinRelation, so an empty relations array
		// is rejected here.
		ErrorHelper.throwEmpty(join.getRelations(), () -> ErrorHelper.exception("Join relations required, name: {}, node: {}", name, writeAsString(root)));
		
		// store
		String store = getStringValue(root, Key.STORE, "");
		if (!store.isEmpty()) {
			// The store must name a regular field of the parent, or else a transient one;
			// getFieldTransient is consulted only when getFieldInfo gives nothing.
			FieldInfo fieldInfo = ObjectHelper.useOrDefault(
				parentInfo.getFieldInfo(store), 
				() -> parentInfo.getFieldTransient(store)
			);
			ErrorHelper.throwNull(fieldInfo, () -> ErrorHelper.exception("Invalid join store, store: {}, node: {}", store, writeAsString(root)));
			join.setStore(store);
		}
		
		// field dan exclude
		ObjectHelper.runIf(root.has(Key.FIELDS), () -> joinFields(root, join));
		ObjectHelper.runIf(root.has(Key.EXCLUDES), () -> joinExcludes(root, join));
		
		// replica
		String sreplica = getStringValue(root, Key.REPLICA, "").trim();
		if (!sreplica.isEmpty()) {		
			// A blank replica is ignored. Non-numeric text makes Integer.valueOf throw
			// NumberFormatException. Zero or a negative value leaves the join's default: "2" sets
			// 2, while "0" changes nothing.
			Integer replica = Integer.valueOf(sreplica);
			if (replica > 0) {
				join.setReplica(replica);
			}
		}
		
		String match = getStringValue(root, Key.MATCH, "");
		// A missing match arrives as an empty string, with Match.EXACT passed as the fallback.
		join.setMatch(Match.of(match, Match.EXACT));
		
		String select = getStringValue(root, Key.SELECT, "").toLowerCase();
		// Selection is on unless the value is "0" or "false", ignoring case; "FALSE" disables it,
		// while "no" or a missing key keep it on.
		join.setSelect(!("0".equals(select) || "false".equals(select)));
		
		return join;
	}
	
	/**
	 * Replaces any existing relation list. Only the part of target before the first dot must be a
	 * field of the joined entity; for example, "address.city" checks "address". A source is
	 * checked against the parent the same way. Without a source, a value is required and is
	 * converted by that target field's convert.
	 */
	private static void joinRelation(String name, Join join, EntityInfo parentInfo, JsonNode items, EntityInfo info) {
		ErrorHelper.throwIf(!items.isArray(), () -> ErrorHelper.exception("Invalid join relations, name: {}, items: {}", name, writeAsString(items)));
		join.setRelations(new ArrayList<>());
		for (JsonNode item : items) {
			String target = getStringValue(item, Key.TARGET, "");
			int idx = target.indexOf(".");
			FieldInfo tinfo = info.getFieldInfo(idx != -1 ? target.substring(0, idx) : target);
			ErrorHelper.throwNull(tinfo, () -> ErrorHelper.exception("Invalid Join relation target, name: {}, relation: {}", name, writeAsString(item)));
			
			Relation relation = new Relation().setTarget(target);
			String source = getStringValue(item, Key.SOURCE, "");
			if (!source.isEmpty()) {
				idx = source.indexOf(".");
				FieldInfo sinfo = parentInfo.getFieldInfo(idx != -1 ? source.substring(0, idx) : source);
				ErrorHelper.throwNull(sinfo, () -> ErrorHelper.exception("Invalid Join relation source, name: {}, relation: {}", name, writeAsString(item)));
				relation.setSource(source);
			} else {
				ErrorHelper.throwIf(!item.has(Key.VALUE), () -> ErrorHelper.exception("Join relation value or source required, name: {}, relation: {}", name, writeAsString(item)));
				String str = item.get(Key.VALUE).asText();
				Object value = tinfo.convert(str);
				relation.setValue(value);
			}
			join.addRelation(relation);
		}		
	}
	
	/**
	 * Intersects the node's fields with the properties' fields, keeping the latter's order.
	 * Example: properties {id,name,code} and node ["name","x"] give {name}. If the properties had
	 * no fields, the node's set is used as is; an empty node list changes nothing.
	 */
	private static void joinFields(JsonNode root, Join join) {
		StringSet nfields =  Mapper.nonull.convert(root.get(Key.FIELDS), StringSet.class);
		ObjectHelper.runIf(nfields != null && !nfields.isEmpty(), () -> {
			StringSet jfields = join.getFields();
			ObjectHelper.runOrElse(jfields != null && !jfields.isEmpty(), () -> {
				StringSet newFields = new StringSet();
				for (String jfield : jfields) {
					ObjectHelper.runIf(nfields.contains(jfield), () -> newFields.add(jfield));
				}
				join.setFields(newFields);
			}, () -> join.setFields(nfields));
		});
	}
	
	/**
	 * Unites excludes: the node's set is extended with the existing excludes and then becomes the
	 * join's set. For example, existing {password} and node ["token"] give {token,password}.
	 */
	private static void joinExcludes(JsonNode root, Join join) {
		StringSet nexcludes =  Mapper.nonull.convert(root.get(Key.EXCLUDES), StringSet.class);
		ObjectHelper.runIf(nexcludes != null && !nexcludes.isEmpty(), () -> {
			ObjectHelper.runIf(join.getExcludes() != null, () -> nexcludes.addAll(join.getExcludes()));
			join.setExcludes(nexcludes);
		});	
	}
	
	/**
	 * Resolves properties like getJoin. A single "value" object takes precedence over a "values"
	 * array when both are present; array items are not checked to be objects. Unlike joins,
	 * relation target and source are matched as whole names without dot splitting, and every
	 * relation needs a source that is a field of the parent.
	 */
	static Stack getStack(CrudResource resource, EntityInfo parentInfo, JsonNode root) {
		String name = getStringValue(root, Key.NAME, "");
		ErrorHelper.throwBlank(name, () -> ErrorHelper.exception("Stack name required, node: {}", writeAsString(root)));
		
		TrxManagerInfo trxManagerInfo = parentInfo.getTrxManagerInfo();
		CrudProperties properties = resource.getCrudProperties(trxManagerInfo.getName(), name);
		ErrorHelper.throwNull(properties, () -> ErrorHelper.exception("Stack CrudProperties not found, node: {}", writeAsString(root)));
		
		EntityInfo info = properties.getEntityInfo();
		ErrorHelper.throwNull(info, () -> ErrorHelper.exception("Stack EntityInfo not found, node: {}", writeAsString(root)));
		
		Stack stack = Stack.of(info);
		stack.setName(name);
		
		if (root.has(Key.VALUE)) {
			JsonNode item = root.get(Key.VALUE);
			ErrorHelper.throwIf(!item.isObject(), () -> ErrorHelper.exception("Invalid stack value, item: {}", writeAsString(item)));
			MapStringObject value = CrudHelperNode.nodeToValue(item);
			stack.setValues(new ArrayList<>());
			stack.getValues().add(value);
		} else if (root.has(Key.VALUES)) {
			JsonNode items = root.get(Key.VALUES);
			ErrorHelper.throwIf(!items.isArray(), () -> ErrorHelper.exception("Invalid stack values, items: {}", writeAsString(items)));
			stack.setValues(new ArrayList<>());
			for (JsonNode item : items) {
				MapStringObject value = CrudHelperNode.nodeToValue(item);
				stack.getValues().add(value);
			}
		}
		
		if (root.has(Key.RELATIONS)) {
			JsonNode items = root.get(Key.RELATIONS);
			ErrorHelper.throwIf(!items.isArray(), () -> ErrorHelper.exception("Invalid stack relations, items: {}", writeAsString(items)));
			stack.setRelations(new ArrayList<>());
			for (JsonNode item : items) {
				String target = getStringValue(item, Key.TARGET, "");
				FieldInfo tinfo = info.getFieldInfo(target);
				ErrorHelper.throwNull(tinfo, () -> ErrorHelper.exception("Invalid Stack relation target, name: {}, relation: {}", name, writeAsString(item)));
				
				Relation relation = new Relation().setTarget(target);
				String source = getStringValue(item, Key.SOURCE, "");
				FieldInfo sinfo = parentInfo.getFieldInfo(source);
				ErrorHelper.throwNull(sinfo, () -> ErrorHelper.exception("Invalid Stack relation source, name: {}, relation: {}", name, writeAsString(item)));
				relation.setSource(source);
				stack.getRelations().add(relation);
			}
		}
		// Relations are mandatory; an empty relations array fails here.
		ErrorHelper.throwEmpty(stack.getRelations(), () -> ErrorHelper.exception("Stack relations required, name: {}", name));
		
		// Same replica rule as in getJoin: blank or non-positive values leave the default.
		String sreplica = getStringValue(root, Key.REPLICA, "").trim();
		if (!sreplica.isEmpty()) {		
			Integer replica = Integer.valueOf(sreplica);
			if (replica > 0) {
				stack.setReplica(replica);
			}
		}
		
		return stack;
	}
	
}
