/*
 * Builds and runs native SQL for mapped entities through Hibernate sessions. The public static
 * methods check their arguments and then hand off: reads, queries and reloads go to EntityNative0,
 * and writes go to EntityNative1. Each runs either in a transaction opened by the entity's
 * TrxManagerInfo or in a session the caller supplies. The SQL fragment for each field comes from
 * that FieldInfo's native definition. LazyLoad prepares one LoadField per relation to fetch, each
 * with a prebuilt select on the target table. Reloading an entity then fills those relations,
 * caching each lookup by its id key so a repeated id is queried only once. Table names can carry a
 * numeric replica suffix.
 */
package net.alsazo.springboot.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.EnumType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.hibernate.Session;
import org.hibernate.SharedSessionContract;
import org.hibernate.mapping.Table;
import org.hibernate.query.Query;
import org.hibernate.type.Type;

public class EntityNative {
	
	private EntityNative() {}
	
	/**
	 * Pairs a bind value with an explicit Hibernate Type; apply binds it at the given positional
	 * index through DataType.applyParameter, so the type never has to be inferred from the value.
	 */
	public static class Parameter {
		
		private final Type type;
		private final Object value;
		
		private Parameter(Type type, Object value) {
			this.type = type;
			this.value = value;
		}
		
		public static Parameter of(Type hibernateType, Object value) {
			return new Parameter(hibernateType, value);
		}
		
		public void apply(Query<?> query, int parameter) {
			DataType.applyParameter(query, parameter, value, type);
		}

		public Type getType() {
			return type;
		}

		public Object getValue() {
			return value;
		}
		
	}
	
	/**
	 * Describes one entity in a select list: its metadata (left out of JSON), its index, an
	 * optional store field and a field list. getFields returns the live list, so callers add to it
	 * directly.
	 */
	public static class Select {
		
		@JsonIgnore
		private final EntityInfo entityInfo;
		private final int index;
		private final FieldInfo store;
		private final List<FieldInfo> fields = new ArrayList<>();
		
		private Select(
			EntityInfo entityInfo, 
			Integer index, 
			FieldInfo store
		) {
			this.entityInfo = entityInfo;
			this.index = index;
			this.store = store;
		}
		
		public static Select of(
			EntityInfo entityInfo, 
			int index, 
			FieldInfo store
		) {
			return new Select(entityInfo, index, store);
		}

		public EntityInfo getEntityInfo() {
			return entityInfo;
		}

		public int getIndex() {
			return index;
		}

		public FieldInfo getStore() {
			return store;
		}

		public List<FieldInfo> getFields() {
			return fields;
		}
		
	}
	
	/**
	 * Loads one relation field of a parent entity by selecting the target row by its id columns.
	 * mapLoaded caches each result under a serialized id key, including null for ids with no row,
	 * so a miss is not queried again.
	 */
	private static class LoadField {
		
		private FieldInfo parentFieldInfo;
		private String query;
		private Select select;
		private EntityInfo entityInfo;
		private FieldInfo refIdFieldInfo;
		
		private boolean isEmbedded = false;				
		private Map<String, FieldInfo> idColumns;
		private Map<String, Object> mapLoaded = new LinkedHashMap<>();

		/**
		 * idColumns maps each id column name to the FieldInfo that reads that column's value. A
		 * standard id gives one entry, an embedded id gives the columns of the id object, and a
		 * composite id gives one entry per id field.
		 */
		private LoadField(EntityInfo parentEntityInfo, FieldInfo parentFieldInfo, Integer replica) {
			Map<String, FieldInfo> idColumnMap = new LinkedHashMap<>();
			FieldInfo refIdInfo = null;
			EntityInfo targetEntityInfo = parentEntityInfo.getTrxManagerInfo().getEntityInfo(parentFieldInfo.getType());			
			IdInfo idInfo = targetEntityInfo.getIdInfo();
			// Standard id: only the first id field is used. The parent's first join column is kept
			// only when its type matches the target id type. In that case it holds a plain
			// key value, which reload copies into a bare target entity when the relation itself is
			// null.
			if (EntityIdType.STANDARD == idInfo.getIdType()) {				
				FieldInfo fieldInfo = targetEntityInfo.getFieldInfo(idInfo.getFields().iterator().next());
				if (parentFieldInfo.hasJoinColumns()) {
					String column = parentFieldInfo.getJoinColumns().getColums().iterator().next();
					refIdInfo = parentEntityInfo.getColumnInfo(column);
					if (refIdInfo != null) {
						if (!refIdInfo.getType().equals(fieldInfo.getType())) {
							refIdInfo = null;
						}
					}
				}
				idColumnMap.put(fieldInfo.getColumn().getName(), fieldInfo);
			} else if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
				isEmbedded = true;
				embeddedIdColumns(idColumnMap, targetEntityInfo, idInfo);
			} else if (EntityIdType.COMPOSITE == idInfo.getIdType()) {
				Iterator<String> iter = idInfo.getFields().iterator();
				while (iter.hasNext()) {
					FieldInfo fieldInfo = targetEntityInfo.getFieldInfo(iter.next());
					idColumnMap.put(fieldInfo.getColumn().getName(), fieldInfo);
				}
			}
			// The select covers every field of the target entity, with the select index starting
			// at 0 and no leading comma.
			StringBuilder selectQl = new StringBuilder();
			select = Select.of(targetEntityInfo, 0, null);
			for (String field : select.getEntityInfo().getFieldInfoNames()) {
				FieldInfo fieldInfo = select.getEntityInfo().getFieldInfo(field);
				appendSelect(fieldInfo, select, selectQl, null, 0, false);	
			}
			// The last character of the column list is dropped before the from clause; an empty
			// list would make deleteCharAt(-1) throw. With table orders, no schema and replica 2,
			// the statement reads "select ... from orders_2".
			this.query = "select " + selectQl.deleteCharAt(selectQl.length() - 1) + " from " + tableReplica(targetEntityInfo, replica);
			this.parentFieldInfo = parentFieldInfo;
			this.entityInfo = targetEntityInfo;
			this.idColumns = (Map<String, FieldInfo>) Collections.unmodifiableMap(idColumnMap);
			this.refIdFieldInfo = refIdInfo;
		}
		
		/**
		 * With attribute overrides, the overridden column names are keyed to their override
		 * FieldInfos. Otherwise each field of the embedded id class is keyed by its own column
		 * name.
		 */
		private void embeddedIdColumns(Map<String, FieldInfo> idColumnMap, EntityInfo targetEntityInfo, IdInfo idInfo) {
			FieldInfo fieldInfo = targetEntityInfo.getFieldInfo(idInfo.getFields().iterator().next());
			if (fieldInfo.hasAttributeOverrides()) {
				AttributeOverrides attributeOverrides = fieldInfo.getAttributeOverrides();
				for (String column : attributeOverrides.getColums()) {					
					idColumnMap.put(column, attributeOverrides.getFieldInfo(column));
				}
			} else {					
				EntityInfo embeddedInfo = idInfo.getEmbeddedEntityInfo();
				for (String name : embeddedInfo.getFieldInfoNames()) {
					FieldInfo embeddedFieldInfo = embeddedInfo.getFieldInfo(name);
					idColumnMap.put(embeddedFieldInfo.getColumn().getName(), embeddedFieldInfo);
				}
			}
		}
		
		/**
		 * For an embedded id, the id object is first read from the related entity, and the column
		 * FieldInfos read their values from it. Otherwise they read straight from the entity. The
		 * result keeps idColumns order. It is empty when the id is null, and reload treats that as
		 * nothing to load.
		 */
		private Map<String, Parameter> getIdMap(Object object) throws Exception {
			Object id;
			if (isEmbedded) {				
				id = entityInfo.getFieldInfo(entityInfo.getIdInfo().getFields().iterator().next()).getValue(object);
			} else {
				id = object;
			}
			if (id != null) {
				Map<String, Parameter> map = new LinkedHashMap<>();
				for (Entry<String, FieldInfo> entry : this.idColumns.entrySet()) {
					Parameter parameter = Parameter.of(entry.getValue().getHibernateType(), entry.getValue().getValue(id));
					map.put(entry.getKey(), parameter);
				}
				return map;
			}
			return Collections.emptyMap();
		}
		
		/**
		 * If the relation is null but the matching join column holds a key, a bare target instance
		 * carrying only that id is built just for the lookup. That instance is never set on the
		 * parent. The field changes only when populate finds a row or the cache holds a non-null
		 * object.
		 */
		private void reload(Session session, Object entity) throws Exception {
			Object value = parentFieldInfo.getValue(entity);
			if (value == null) {
				if (refIdFieldInfo != null) {
					Object refIdValue = refIdFieldInfo.getValue(entity);
					if (refIdValue != null) {
						value = parentFieldInfo.createEntity();
						entityInfo.getFieldInfo(entityInfo.getIdInfo().getFields().iterator().next()).setValue(value, refIdValue);
					}
				}
			}
			if (value != null) {
				Map<String, Parameter> idMap = getIdMap(value);
				if (!idMap.isEmpty()) {
					// The serialized id map is the cache key, so equal ids from different parent
					// entities share one query.
					String key = EntityInfo0.mapper.writeAsString(idMap, 0);
					if (this.mapLoaded.containsKey(key)) {
						Object object = this.mapLoaded.get(key);
						if (object != null) {
							parentFieldInfo.setValue(entity, object);
						}
					} else {
						populate(session, entity, idMap, key);						
					}
					idMap.clear();
				}
			}
		}
		
		/**
		 * Parameters are added in the same order as the "col=?" terms, so positional binds line
		 * up. For a single id column id, the query gets " where 1=1 and id=? ". uniqueResult
		 * throws if more than one row matches.
		 */
		private void populate(Session session, Object entity, Map<String, Parameter> idMap, String key) throws Exception {
			List<EntityNative.Parameter> parameters = new ArrayList<>();
			StringBuilder whereQl = new StringBuilder("where 1=1 ");
			for (Entry<String, Parameter> entry : idMap.entrySet()) {
				whereQl.append("and ").append(entry.getKey()).append("=? ");
				parameters.add(entry.getValue());
			}
			Object[] data = (Object[]) queryOf(session, query + " " + whereQl.toString(), parameters).uniqueResult();
			// A missing row is cached as null, and the parent field is left unchanged.
			if (data != null) {
				Object object = valueOf(select, data);
				this.mapLoaded.put(key, object);
				if (object != null) {
					parentFieldInfo.setValue(entity, object);
				}
			} else {
				this.mapLoaded.put(key, null);
			}
			parameters.clear();
		}
		
		/**
		 * refIdFieldInfo stays set, but the cleared query and cache make this LoadField unusable
		 * afterwards.
		 */
		private void destroy() {
			parentFieldInfo = null;
			query = null;
			select = null;
			entityInfo = null;
			idColumns = null;
			mapLoaded = null;
		}
		
	}
	
	/**
	 * Relation loader for one entity type and load set. Names in load are used only if they are
	 * lazy object fields; others are ignored. Every eager object field is always included.
	 * Requested lazy fields come first, then eager ones.
	 */
	public static class LazyLoad {
		
		private boolean isLoad;
		private Map<String, LoadField> mapLoadField;
		
		@SuppressWarnings("unchecked")
		private LazyLoad(EntityInfo entityInfo, Integer replica, StringSet load) {
			Map<String, LoadField> mapLoadFields = new LinkedHashMap<>();
			
			boolean hasLoad = load != null && !load.isEmpty();
			if (hasLoad) {
				for (String name : load) {
					if (entityInfo.getLazyObjectFields().containsKey(name)) {
						FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
						LoadField loadField = new LoadField(entityInfo, fieldInfo, replica);
						mapLoadFields.put(name, loadField);
					}
				}	
			}
			
			for (String name : entityInfo.getEagerObjectFields().keySet()) {
				// Skips a name already added from the load set, so a field that is both lazy and
				// eager is loaded once.
				if (mapLoadFields.containsKey(name)) {
					continue;
				}
				FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
				LoadField loadField = new LoadField(entityInfo, fieldInfo, replica);
				mapLoadFields.put(name, loadField);
			}
			
			// isLoad now reflects whether any field was collected, not whether load was given;
			// eager fields alone make it true.
			hasLoad = !mapLoadFields.isEmpty(); 
			
			this.isLoad = hasLoad;
			this.mapLoadField = Collections.unmodifiableMap(mapLoadFields);
		}
		
		public static LazyLoad of(EntityInfo entityInfo, Integer replica, StringSet load) {
			return new LazyLoad(entityInfo, replica, load);
		}
		
		/**
		 * Runs each LoadField in insertion order. Calling this for many entities reuses each
		 * field's cache across them.
		 */
		public void reload(Session session, Object entity) throws Exception {
			if (isLoad) {
				for (Entry<String, LoadField> entry : this.mapLoadField.entrySet()) {
					entry.getValue().reload(session, entity);
				}
			}
		}
		
		/**
		 * Must be the final call; mapLoadField is null afterwards, so reload with isLoad true or a
		 * second destroy would fail.
		 */
		public void destroy() {
			for (LoadField loadField : this.mapLoadField.values()) {
				loadField.destroy();
			}
			mapLoadField = null;
		}

	}
	
	/**
	 * Pairs a column name with the Converter for its values. The second factory builds that
	 * Converter from the type, format, enum type and binary serializer.
	 */
	public static class ColumnConverter {
		
		private final String column;
		private final Converter converter;
		
		private ColumnConverter(
			String column,
			Converter converter
		) {
			this.column = column;
			this.converter = converter;
		}
		
		public static ColumnConverter of(
			String column,
			Converter converter
		) {
			return new ColumnConverter(column, converter);
		}
		
		public static ColumnConverter of(
			String column,
			Class<?> type,
			String format,
			EnumType enumType,
			BinarySerializer binarySerializer
		) {
			return new ColumnConverter(column, Converter.of(type, format, enumType, binarySerializer));
		}

		public String getColumn() {
			return column;
		}

		public Converter getConverter() {
			return converter;
		}
		
	}
	
	// *** QUERY ***
	
	public static <T> Query<T> queryOf(SharedSessionContract session, String sql) {
		return EntityNative0.queryOf(session, sql, null, null, null);
	}
	
	public static <T> Query<T> queryOf(SharedSessionContract session, String sql, List<Parameter> parameters) {
		return EntityNative0.queryOf(session, sql, parameters, null, null);
	}
	
	/**
	 * start and limit go to EntityNative0 as given; the shorter overloads pass null for whatever
	 * they lack.
	 */
	public static <T> Query<T> queryOf(SharedSessionContract session, String sql, List<Parameter> parameters, Integer start, Integer limit) {
		return EntityNative0.queryOf(session, sql, parameters, start, limit);
	}
	
	/**
	 * The schema prefix is omitted when the schema is null or empty; the suffix is added only when
	 * replica is positive. Schema sales, table orders, replica 3 gives "sales.orders_3"; replica 0
	 * or null gives "sales.orders".
	 */
	public static String tableReplica(EntityInfo entityInfo, Integer replica) {
		Table table = entityInfo.getTable();
		String schema = table.getSchema() != null ? table.getSchema() : "";
		return (!schema.isEmpty() ? schema + "." : "") + table.getName() + 
				(replica != null && replica > 0 ? "_" + replica : "");
	}
	
	/**
	 * aliasColumn("t", "id") gives "t.id"; a null or empty alias gives "id".
	 */
	public static String aliasColumn(String alias, String column) {
		return (alias != null && !alias.isEmpty() ? alias + "." : "") + column;
	}
	
	/**
	 * Dispatches to the field's own select appender and returns whatever it returns.
	 */
	public static Integer appendSelect(FieldInfo fieldInfo, Select select, StringBuilder query, String alias, Integer idxSelect, boolean commaAtFirst) {
		return fieldInfo.getNativeDefinition().getSelectAppender().appendSelect(select, query, alias, idxSelect, commaAtFirst);
	}
	
	public static void appendInsert(FieldInfo fieldInfo, StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
		fieldInfo.getNativeDefinition().getUpdateAppender().appendInsert(sqlInto, sqlValues, parameters, entity);
	}
	
	public static void appendUpdate(FieldInfo fieldInfo, StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
		fieldInfo.getNativeDefinition().getUpdateAppender().appendUpdate(query, parameters, entity);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T valueOf(Select select, Object[] data) throws Exception {
		return (T) EntityNative0.valueOf(select, data);
	}
	
	/**
	 * Lets the field's select-value handler read its columns from data, starting at start, into
	 * entity, and returns getLast() of that handler's result.
	 */
	public static int valueOf(FieldInfo fieldInfo, Object[] data, Object entity, int start) throws Exception {
		return fieldInfo.getNativeDefinition().getSelectValue().valueOf(data, entity, start).getLast();
	}
	
	/**
	 * The raw value is first converted by the field's converter. It is then looked up in the name
	 * map for EnumType.STRING, and in the ordinal map otherwise, including when the enum type is
	 * null. A value missing from the map yields null.
	 */
	public static Object enumValue(FieldInfo fieldInfo, Object value) {
		Object object = fieldInfo.getConverter().convert(value);			
		if (EnumType.STRING.equals(fieldInfo.getEnumType())) {
			object = fieldInfo.getNativeDefinition().getEnumDefinition().getObjectNameMap().get(object);
		} else {
			object = fieldInfo.getNativeDefinition().getEnumDefinition().getObjectOrdinalMap().get(object);
		}
		return object;
	}
	
	public static <T> List<T> entitesOf(List<Object[]> rows, Session session, EntityInfo entityInfo, List<Select> selects, StringSet load) throws Exception {
		return EntityNative0.entitesOf(rows, session, entityInfo, selects, load);
		
	}
	
	// *** PUBLIC ***
	
	private static <T> void validate(Session session, EntityInfo info, T entity) {
		// Session must be non-null before the entity checks run.
		ErrorHelper.throwNull(session, "session required");
		validate(info, entity);
	}
	
	private static <T> void validate(EntityInfo info, T entity) {
		ErrorHelper.throwNull(info, "info required");
		ErrorHelper.throwNull(entity, "entity required");
		// Requires an exact class match, so a subclass instance of the entity class is rejected.
		ErrorHelper.throwIf(
			!info.getEntityClass().equals(entity.getClass()),
			"Invalid entity type: {} != {}", 
			info.getEntityClass().getName(), entity.getClass().getName()
		);
	}
	
	/**
	 * Validation happens before any transaction opens. Reads call transaction(callable), while the
	 * write methods below pass true as the first argument.
	 */
	public static <T> T reload(EntityInfo info, Integer replica, T entity) {
		validate(info, entity);
		return info.getTrxManagerInfo().transaction((SessionCallable<T>) session -> EntityNative0.reload(session, info, replica, entity));
	}
	
	/**
	 * Runs in the caller's session without opening a transaction, and lets exceptions propagate.
	 */
	public static <T> T reload(Session session, EntityInfo info, Integer replica, T entity) throws Exception {
		validate(session, info, entity);
		return EntityNative0.reload(session, info, replica, entity);
	}
	
	/**
	 * Null ids give an empty string and leave parameters untouched. Otherwise the entity's in-ids
	 * builder appends the clause and its parameters, starting at startIndex.
	 */
	public static String generateInIdsQuery(List<Object> ids, EntityInfo entityInfo, String alias, List<Parameter> parameters, Integer startIndex) {
		if (ids != null) {
			return entityInfo.getNativeDefinition().getInIdsQuery().getInIdsQuery(ids, alias, parameters, startIndex);
		}
		return "";
	}
	
	/**
	 * Each write comes in two forms: one opens its own transaction, the other runs in a given
	 * session and throws checked exceptions.
	 */
	public static <T> T insert(EntityInfo info, Integer replica, T entity) {
		validate(info, entity);
		return info.getTrxManagerInfo().transaction(true, (SessionCallable<T>) session -> EntityNative1.insert(session, info, replica, entity));
	}
	
	public static <T> T insert(Session session, EntityInfo info, Integer replica, T entity) throws Exception {
		validate(session, info, entity);
		return EntityNative1.insert(session, info, replica, entity);
	}
	
	public static <T> T update(EntityInfo info, Integer replica, T entity) {
		validate(info, entity);
		return info.getTrxManagerInfo().transaction(true, (SessionCallable<T>) session -> EntityNative1.update(session, info, replica, entity));
	}
	
	public static <T> T update(Session session, EntityInfo info, Integer replica, T entity) throws Exception {
		validate(session, info, entity);
		return EntityNative1.update(session, info, replica, entity);
	}
	
	public static <T> T delete(EntityInfo info, Integer replica, T entity) {
		validate(info, entity);
		return info.getTrxManagerInfo().transaction(true, (SessionCallable<T>) session -> EntityNative1.delete(session, info, replica, entity));
	}
	
	public static <T> T delete(Session session, EntityInfo info, Integer replica, T entity) throws Exception {
		validate(session, info, entity);
		return EntityNative1.delete(session, info, replica, entity);
	}
	
	public static <T> T save(EntityInfo info, Integer replica, T entity) {
		validate(info, entity);
		return info.getTrxManagerInfo().transaction(true, (SessionCallable<T>) session -> EntityNative1.save(session, info, replica, entity));
	}
	
	public static <T> T save(Session session, EntityInfo info, Integer replica, T entity) throws Exception {
		validate(session, info, entity);
		return EntityNative1.save(session, info, replica, entity);
	}
	
	public static <T> T saveOrUpdate(EntityInfo info, Integer replica, T entity) {
		validate(info, entity);
		return info.getTrxManagerInfo().transaction(true, (SessionCallable<T>) session -> EntityNative1.saveOrUpdate(session, info, replica, entity));
	}
	
	public static <T> T saveOrUpdate(Session session, EntityInfo info, Integer replica, T entity) throws Exception {
		validate(session, info, entity);
		return EntityNative1.saveOrUpdate(session, info, replica, entity);
	}
	
}
