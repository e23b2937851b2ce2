/*
 * Shared helpers for the crud package: JSON key names and separator strings, two shared DataMapper
 * instances, and converters between byte arrays or strings, JsonNode, nested maps and typed
 * objects. Mapper.initialize must run before the mappers are used, because it registers every crud
 * type and each entity class with both of them. getJoin and getStack turn a JSON description into
 * a Join or Stack. Each finds the named resource's CrudProperties under the parent entity's
 * transaction manager and checks relation fields against entity metadata. Any missing or malformed
 * part makes ErrorHelper throw, and the message includes the offending node as JSON.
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
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.StringSet;

import org.springframework.data.util.ProxyUtils;

final class CrudHelper0 {

	private CrudHelper0() {}
	
	/**
	 * Property names read from request JSON nodes; getJoin, joinRelation and getStack below look
	 * up the join and stack settings by these keys.
	 */
	static final class Key {
		
		private Key() {}
		
		static final String MANAGER	= "manager";
		static final String NAME		= "name";
		static final String ALIAS		= "alias";
		static final String REPLICA		= "replica";

		static final String MAP			= "map";
		static final String FLAT		= "flat";
		static final String NKEY		= "key"; // native key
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
		
	}
	
	/**
	 * Separator strings shared across the package; ITEM and FILTER are two characters long, unlike
	 * KEYVAL and ARRAY.
	 */
	static final class Split {
		
		private Split() {}
		
		static final String ITEM 		= "~~";
		static final String KEYVAL 		= ":";
		static final String FILTER 		= "--";
		static final String ARRAY 		= ",";
		
	}
	
	/**
	 * Holds the two mappers. nuller is built with true and nonull with false; copy, convert,
	 * mapToObject and readValue use nuller, while writeAsString, joinFields and joinExcludes use
	 * nonull.
	 */
	static final class Mapper {
		
		private Mapper() {}
		
		static final DataMapper nuller = new DataMapperImpl(true);
		static final DataMapper nonull = new DataMapperImpl(false);
		
		/**
		 * Registers defaults first, then one instance of each crud type, then one instance of
		 * every entity class from each transaction manager, always on both mappers through
		 * loadObject.
		 */
		static void initialize(final EntityTrxManager entityTrxManager) throws Exception {
			// Kept in a variable because the reflection block below passes the same instance to
			// ProxyUtils.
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
			for (final TrxManagerInfo trxManagerInfo : entityTrxManager.getTrxManagerInfos()) {
				for (final Class<?> entityClass : trxManagerInfo.getEntityClasses()) {
					// A failure while getting or creating one entity is swallowed, so that class
					// is skipped and the loop goes on with the remaining entities.
					try {
						final EntityInfo entityInfo = trxManagerInfo.getEntityInfo(entityClass);
						final Object object = entityInfo.createEntity();
						loadObject(object);
					} catch (Exception e) {
					}
				}
			}
			// inisialisasi reflection
			{
				// Return values are discarded; the calls only cause these classes to be loaded
				// while initialize runs, and reading CrudAction.PAGE also runs that enum's static
				// initialization.
				ProxyUtils.getUserClass(crudRequest);
				CrudAction.PAGE.name();
				CrudBuilder.class.getName(); 
				CrudUpdate.class.getName();
				CrudUpdateEntity.class.getName();
				CrudUpdateNative.class.getName();
				CrudSelect.class.getName();
				CrudSelectEntity.class.getName();
				CrudSelectNative.class.getName();
				CrudSelectNative0.class.getName();
			}
		}
		
		/**
		 * Applies InitMapper defaults to both mappers, in the same nonull-then-nuller order that
		 * loadObject uses.
		 */
		private static void loadDefault() throws Exception {
			InitMapper.loadDefault(nonull);
			InitMapper.loadDefault(nuller);
		}
		
		/**
		 * Registers the object's type with both mappers, so either mapper can later handle that
		 * type.
		 */
		private static void loadObject(Object object) throws Exception {
			InitMapper.loadObject(nonull, object);
			InitMapper.loadObject(nuller, object);
		}
		
	}
	
	static <T> T copy(final Object object, final Class<T> type) {
		return Mapper.nuller.copy(object, type);
	}
	
	static <T> T convert(final Object object, final Class<T> type) {
		return Mapper.nuller.convert(object, type);
	}
	
	/**
	 * Splits a dotted name into nested maps, creating missing levels and reusing existing ones.
	 * Example: "a.b.c" with 5 on an empty map gives {a:{b:{c:5}}}. A second call with "a.b.d" adds
	 * d beside c. A name without dots is stored directly. If an intermediate key already holds a
	 * non-map value, the cast throws ClassCastException.
	 */
	static void mapNameValue(final MapStringObject map, final String name, final Object value) {
		final String[] names = name.split("\\.");
		MapStringObject current = map;
		for (int i = 0; i < names.length - 1; i++) {
			MapStringObject nmap = (MapStringObject)current.get(names[i]);
			if (nmap == null) {
				nmap = new MapStringObject();
				current.put(names[i], nmap);
			}
			current = nmap;
		}
		current.put(names[names.length - 1], value);
	}
	
	static <T> T mapToObject(final MapStringObject map, final Class<T> type) {
		// A null map returns null without calling the mapper.
		if (map == null) {
			return null;
		}
		return Mapper.nuller.convert(map, type);
	}
	
	/**
	 * Parses the bytes as JSON through readValue, then hands the tree to CrudHelperNode for the
	 * typed conversion.
	 */
	static <T> T byteArrayToObject(final byte[] data, final Class<T> type) {
		final JsonNode  node = readValue(data);
		return CrudHelperNode.nodeToObject(node, type);
	}
	
	static MapStringObject byteArrayToMap(final byte[] data) {
		final JsonNode  node = readValue(data);
		return CrudHelperNode.nodeToMap(node);
	}
	
	/**
	 * Only byte[] and String values are parsed. Any other type raises "Invalid type" inside the
	 * try. The catch passes that error and any parse failure through ErrorHelper.exception, so
	 * callers always get ErrorHelper's exception.
	 */
	static JsonNode readValue(final Object value) {
		try {
			if (ObjectHelper.isInstance(byte[].class, value)) {
				return Mapper.nuller.read((byte[])value, JsonNode.class);
			}
			if (ObjectHelper.isInstance(String.class, value)) {
				return Mapper.nuller.read((String)value, JsonNode.class);
			}
			throw ErrorHelper.exception(() -> "Invalid type");
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	/**
	 * Serializes with the nonull mapper in JSON format; the error messages in this class use it to
	 * show the node that failed.
	 */
	static String writeAsString(final Object object) {
		return Mapper.nonull.writeAsString(object, DataMapper.JSON);
	}
	
	/**
	 * A missing key and an explicit JSON null both give defaultValue. Other nodes go through
	 * asText, so the number 3 becomes "3", and an object or array node gives Jackson's empty text.
	 */
	static String getStringValue(final JsonNode node, final String key, final String defaultValue) {
		if (!node.has(key)) {
			return defaultValue;
		}
		final JsonNode value = node.get(key);
		return !value.isNull() ? value.asText() : defaultValue;
	}
	
	/**
	 * Folds a missing key and a JSON null into a single null, so callers need only one check.
	 */
	static JsonNode getNodeValue(final JsonNode node, final String key) {
		if (!node.has(key)) {
			return null;
		}
		final JsonNode value = node.get(key);
		return !value.isNull() ? value : null;
	}
	
	static Join getJoin(final CrudResource resource, final EntityInfo parentInfo, final JsonNode node) {
		
		final String name = getStringValue(node, Key.NAME, "");
		ErrorHelper.throwBlank(name, () -> StringHelper.format("Join name required, node: {}", writeAsString(node)));
		
		final String alias = getStringValue(node, Key.ALIAS, "");
		
		// The join's entity is looked up under the parent's transaction manager name, so a join
		// can only reach resources registered with that same manager.
		final TrxManagerInfo trxManagerInfo = parentInfo.getTrxManagerInfo();
		final CrudProperties properties = resource.getCrudProperties(trxManagerInfo.getName(), name);
		ErrorHelper.throwNull(properties, () -> StringHelper.format("Join CrudProperties not found, node: {}", writeAsString(node)));
		
		final EntityInfo info = properties.getEntityInfo();
		ErrorHelper.throwNull(info, () -> StringHelper.format("Join EntityInfo not found, node: {}", writeAsString(node)));
		
		final Join join = Join.of(info);
		
		join.setName(name);
		join.setAlias(alias);
		// Fields and excludes start from the resource's properties; joinFields narrows the fields,
		// and joinExcludes extends the excludes.
		join.setFields(properties.getSelectFields());
		join.setExcludes(properties.getExcludeFields());
		
		final JsonNode items = getNodeValue(node, Key.RELATIONS);
		ObjectHelper.runIf(items != null, () -> {
			joinRelation(name, join, parentInfo, items, info);
		});
		// Runs after joinRelation has filled the list; a relations array with no entries leaves
		// the list empty and fails here.
		ErrorHelper.throwEmpty(join.getRelations(), () -> StringHelper.format("Join relations required, name: {}, node: {}", name, writeAsString(node)));
		
		final String store = getStringValue(node, Key.STORE, "");
		if (!store.isEmpty()) {
			// The store name must match a persistent field of the parent, or a transient field
			// when no persistent one exists.
			final FieldInfo fieldInfo = ObjectHelper.useOrDefault(parentInfo.getFieldInfo(store), () -> parentInfo.getFieldTransient(store));
			ErrorHelper.throwNull(fieldInfo, () -> StringHelper.format("Invalid join store, store: {}, node: {}", store, writeAsString(node)));
			join.setStore(store);
		}
		
		ObjectHelper.runIf(node.has(Key.FIELDS), () -> {
			joinFields(node, join);
		});
		
		ObjectHelper.runIf(node.has(Key.EXCLUDES), () -> {
			joinExcludes(node, join);
		});
		
		// The trimmed text is parsed with Integer.valueOf, so " 2 " gives 2 and non-numeric text
		// throws NumberFormatException. Zero or a negative number is ignored, and the join keeps
		// its own replica value.
		final String sreplica = getStringValue(node, Key.REPLICA, "").trim();
		if (!sreplica.isEmpty()) {
			final Integer replica = Integer.valueOf(sreplica);
			if (replica > 0) {
				join.setReplica(replica);
			}
		}
		
		final String match = getStringValue(node, Key.MATCH , "");
		// Match.EXACT is passed to Match.of as the fallback, including for an absent match key,
		// which arrives here as empty text.
		join.setMatch(Match.of(match, Match.EXACT));
		
		final String select = getStringValue(node, Key.SELECT, "").toLowerCase();
		// Only "0" or "false" in any letter case turns selection off. Absent, empty or other text
		// such as "no" keeps it on.
		join.setSelect(!("0".equals(select) || "false".equals(select)));
		
		return join;
		
	}
	
	/**
	 * Each target is checked by its first dotted segment against the join entity, so
	 * "address.city" requires a field named address. A non-empty source is checked the same way
	 * against the parent entity. Without a source, the item must carry a value, which the target
	 * field's FieldInfo converts from text, so the literal takes that field's type.
	 */
	private static void joinRelation(final String name, final Join join, final EntityInfo parentInfo, final JsonNode items, final EntityInfo info) {
		ErrorHelper.throwIf(!items.isArray(), () -> StringHelper.format("Invalid join relations, name: {}, items: {}", name, writeAsString(items)));
		join.setRelations(new ArrayList<>());
		for (final JsonNode item : items) {
			final String target = getStringValue(item, Key.TARGET, "");
			int idx = target.indexOf(".");
			final FieldInfo tinfo = info.getFieldInfo(idx != -1 ? target.substring(0, idx) : target);
			ErrorHelper.throwNull(tinfo, () -> StringHelper.format("Invalid Join relation target, name: {}, relation: {}", name, writeAsString(item)));
			
			final Relation relation = new Relation().setTarget(target);
			
			final String source = getStringValue(item, Key.SOURCE, "");
			if (!source.isEmpty()) {
				idx = source.indexOf(".");
				final FieldInfo sinfo = parentInfo.getFieldInfo(idx != -1 ? source.substring(0, idx) : source);
				ErrorHelper.throwNull(sinfo, () -> StringHelper.format("Invalid Join relation source, name: {}, relation: {}", name, writeAsString(item)));
				relation.setSource(source);
			} else {
				ErrorHelper.throwIf(!item.has(Key.VALUE), () -> StringHelper.format("Join relation value or source required, name: {}, relation: {}", name, writeAsString(item)));
				final String str = item.get(Key.VALUE).asText();
				final Object value = tinfo.convert(str);
				relation.setValue(value);
			}
			
			join.addRelation(relation);
		}
	}
	
	/**
	 * Intersects rather than replaces. If the properties already list fields, only those also
	 * named in the node survive: properties {id,name,code} with node ["name","x"] give {name}.
	 * Only when the properties list none does the node's set become the field list. An empty node
	 * list changes nothing.
	 */
	private static void joinFields(final JsonNode node, final Join join) {
		final StringSet nfields = Mapper.nonull.convert(node.get(Key.FIELDS), StringSet.class);
		ObjectHelper.runIf(nfields != null && !nfields.isEmpty(), () -> {
			final StringSet jfields = join.getFields();
			ObjectHelper.runOrElse(
				jfields != null && !jfields.isEmpty(), 
				() -> {
					final StringSet newFields = new StringSet();
					for (final String jfield : jfields) {
						ObjectHelper.runIf(nfields.contains(jfield), () -> {
							newFields.add(jfield);
						});
					}
					join.setFields(newFields);
				}, 
				() -> {
					join.setFields(nfields);
				});
		});
	}
	
	/**
	 * Unions the node's excludes with any existing ones: existing {a} and node ["b"] give {a,b}.
	 * An empty or absent node list leaves the excludes unchanged.
	 */
	private static void joinExcludes(final JsonNode node, final Join join) {
		final StringSet nexcludes = Mapper.nonull.convert(node.get(Key.EXCLUDES), StringSet.class);
		ObjectHelper.runIf(nexcludes != null && !nexcludes.isEmpty(), () -> {
			ObjectHelper.runIf(join.getExcludes() != null, () -> {
				nexcludes.addAll(join.getExcludes());
			});
			join.setExcludes(nexcludes);
		});
	}
	
	/**
	 * Builds a Stack the way getJoin builds a Join: same name check and same properties lookup
	 * under the parent's transaction manager. Values and relations are parsed here directly, and
	 * at least one relation is required.
	 */
	static Stack getStack(final CrudResource resource, final EntityInfo parentInfo, final JsonNode node) {
		
		final String name = getStringValue(node, Key.NAME, "");
		ErrorHelper.throwBlank(name, () -> StringHelper.format("Stack name required, node: {}", writeAsString(node)));
		
		final TrxManagerInfo trxManagerInfo = parentInfo.getTrxManagerInfo();
		final CrudProperties properties = resource.getCrudProperties(trxManagerInfo.getName(), name);
		ErrorHelper.throwNull(properties, () -> StringHelper.format("Stack CrudProperties not found, node: {}", writeAsString(node)));
		
		final EntityInfo info = properties.getEntityInfo();
		ErrorHelper.throwNull(info, () -> StringHelper.format("Stack EntityInfo not found, node: {}", writeAsString(node)));
		
		final Stack stack = Stack.of(info);
		stack.setName(name);
		
		// When both keys are present, the single value object wins and values is ignored; either
		// way the result is stored as a list.
		if (node.has(Key.VALUE)) {
			final JsonNode item = node.get(Key.VALUE);
			ErrorHelper.throwIf(!item.isObject(), () -> StringHelper.format("Invalid stack value, item: {}", writeAsString(item)));
			final MapStringObject value = CrudHelperNode.nodeToValue(item);
			stack.setValues(new ArrayList<>());
			stack.getValues().add(value);
		} else if (node.has(Key.VALUES)) {
			final JsonNode items = node.get(Key.VALUES);
			ErrorHelper.throwIf(!items.isArray(), () -> StringHelper.format("Invalid stack values, items: {}", writeAsString(items)));
			stack.setValues(new ArrayList<>());
			for (final JsonNode item : items) {
				final MapStringObject value = CrudHelperNode.nodeToValue(item);
				stack.getValues().add(value);
			}
		}
		
		if (node.has(Key.RELATIONS)) {
			final JsonNode items = node.get(Key.RELATIONS);
			ErrorHelper.throwIf(!items.isArray(), () -> StringHelper.format("Invalid stack relations, items: {}", writeAsString(items)));
			stack.setRelations(new ArrayList<>());
			for (final JsonNode item : items) {
				final String target = getStringValue(item, Key.TARGET, "");
				// Unlike joinRelation, target and source are matched as whole field names with no
				// dotted split. There is no literal-value alternative, so every relation needs a
				// source field on the parent.
				final FieldInfo tinfo = info.getFieldInfo(target);
				ErrorHelper.throwNull(tinfo, () -> StringHelper.format("Invalid Stack relation target, name: {}, relation: {}", name, writeAsString(item)));
				final Relation relation = new Relation().setTarget(target);
				final String source = getStringValue(item, Key.SOURCE, "");
				final FieldInfo sinfo = parentInfo.getFieldInfo(source);
				ErrorHelper.throwNull(sinfo, () -> StringHelper.format("Invalid Stack relation source, name: {}, relation: {}", name, writeAsString(item)));
				relation.setSource(source);
				stack.getRelations().add(relation);
			}
		}
		
		ErrorHelper.throwEmpty(stack.getRelations(), () -> StringHelper.format("Stack relations required, name: {}", name));
		
		// Same replica rule as in getJoin: the text is trimmed and parsed, and only a positive
		// number is applied.
		final String sreplica = getStringValue(node, Key.REPLICA, "").trim();
		if (!sreplica.isEmpty()) {
			final Integer replica = Integer.valueOf(sreplica);
			if (replica > 0) {
				stack.setReplica(replica);
			}
		}
		
		return stack;
		
	}
	
	
}
