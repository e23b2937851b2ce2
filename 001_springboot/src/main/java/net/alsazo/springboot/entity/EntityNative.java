/*
 * Runs entity reads and writes as native SQL built from entity metadata. The public methods check
 * the session, metadata and entity, then either open a transaction through the entity's
 * transaction manager or use the caller's session, and pass the work to EntityNative0 for reads or
 * EntityNative1 for writes. Parameter binds values by position, and Select records where one
 * entity's columns begin in a result row. LazyLoad and its LoadField entries fill object fields of
 * entities already read, running one query per distinct referenced id and caching the result until
 * destroy is called.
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

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.hibernate.Session;
import org.hibernate.SharedSessionContract;
import org.hibernate.mapping.Table;
import org.hibernate.query.Query;
import org.hibernate.type.Type;

public class EntityNative {

	private EntityNative() {
		
	}
	
	/**
	 * Holds one positional bind value with the Hibernate type used to bind it. queryOf binds a
	 * list of these in list order, so the order they are added must match the order of the ?
	 * markers in the SQL.
	 */
	@Getter
	@AllArgsConstructor(access = AccessLevel.PRIVATE)
	public static class Parameter {
		
		private final Type type;
		private final Object value;
		
		public static Parameter of(Type type, Object value) {
			return new Parameter(type, value);
		}
		
		/**
		 * parameter is 1-based, since queryOf passes the list index plus one.
		 */
		public void apply(Query query, int parameter) {
			DataType.applyParameter(query, parameter, value, type);
		}
		
	}
	
	/**
	 * index is the first row column this entity owns, and fields is the list valueOf walks in
	 * order from there. store, when set, is the field of the root entity that receives this entity
	 * in entitesOf.
	 */
	@Getter
	@AllArgsConstructor(access = AccessLevel.PRIVATE)
	public static class Select {
		
		@JsonIgnore
		private final EntityInfo entityInfo;
		private final int index;
		private final FieldInfo store;
		private final List<FieldInfo> fields = new ArrayList<>();
		
		public static Select of(EntityInfo entityInfo, int index, FieldInfo store) {
			return new Select(entityInfo, index, store);
		}
		
	}
	
	/**
	 * Loads one object field of a parent entity by querying the target entity's table on its id
	 * columns. The query text and id columns are worked out once here and reused for every parent
	 * passed to reload.
	 */
	private static class LoadField {
		
		private FieldInfo parentFieldInfo;
		private String query;
		private Select select;
		private EntityInfo entityInfo;
		private FieldInfo refIdFieldInfo;
		private boolean isEmbedded;
		private Map<String, FieldInfo> idColumns;
		/**
		 * Keyed by the serialized id parameters and kept for this LoadField's lifetime, so across
		 * all rows of one entitesOf call each target id is queried once.
		 */
		private Map<String, Object> mapLoaded = new LinkedHashMap<>();
		
		private LoadField(EntityInfo parentEntityInfo, FieldInfo parentFieldInfo, Integer replica) {
			boolean isEmbeddedId = false;
			Map<String, FieldInfo> targetIdColumns = new LinkedHashMap<String, FieldInfo>();
			FieldInfo parentRefIdFieldInfo = null;
			EntityInfo targetEntityInfo = parentEntityInfo.getTrxManagerInfo().getEntityInfo(parentFieldInfo.getType());
			IdInfo idInfo = targetEntityInfo.getIdInfo();
			// The id columns collected here, keyed by column name, become the where clause in
			// populate. An id type matching none of these branches leaves the map empty, and
			// reload then never queries.
			if (EntityIdType.STANDARD == idInfo.getIdType()) {
				FieldInfo fieldInfo = targetEntityInfo.getFieldInfo(idInfo.getFields().iterator().next());
				// The first join column is kept as a raw foreign key only if the parent has a
				// field for it whose type equals the target id's type. reload uses it when the
				// object field itself is null.
				if (parentFieldInfo.hasJoinColumns()) {
					String column = parentFieldInfo.getJoinColumns().getColums().iterator().next();
					parentRefIdFieldInfo = parentEntityInfo.getColumnInfo(column);
					if (parentRefIdFieldInfo != null && !parentRefIdFieldInfo.getType().equals(fieldInfo.getType())) {
						parentRefIdFieldInfo = null;
					}
				}
				targetIdColumns.put(fieldInfo.getColumn().getName(), fieldInfo);
			} else if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
				isEmbeddedId = true;
				embeddedIdColumns(targetIdColumns, targetEntityInfo, idInfo);
			} else if (EntityIdType.COMPOSITE == idInfo.getIdType()) {
				Iterator<String> iter = idInfo.getFields().iterator();
				while (iter.hasNext()) {
					FieldInfo fieldInfo = targetEntityInfo.getFieldInfo(iter.next());
					targetIdColumns.put(fieldInfo.getColumn().getName(), fieldInfo);
				}
			}
			StringBuilder selql = new StringBuilder();
			// Index 0, because this query selects only the target's columns.
			this.select = Select.of(targetEntityInfo, 0, null);
			Iterator<String> fiter = select.getEntityInfo().getFieldInfoNames().iterator();
			while (fiter.hasNext()) {
				FieldInfo fieldInfo = select.getEntityInfo().getFieldInfo(fiter.next());
				EntityNative.appendSelect(fieldInfo, select, selql, null, 0, false);
			}
			// Drops the separator left after the final column, then reads from the replica table.
			this.query = "select " + selql.deleteCharAt(selql.length() - 1) + " from " + EntityNative.tableReplica(targetEntityInfo, replica);
			this.parentFieldInfo = parentFieldInfo;
			this.entityInfo = targetEntityInfo;
			this.idColumns = Collections.unmodifiableMap(targetIdColumns);
			this.isEmbedded = isEmbeddedId;
			this.refIdFieldInfo = parentRefIdFieldInfo;
		}
		
		/**
		 * Attribute overrides, when present, give both the column names and their field infos.
		 * Otherwise each field of the embedded id class is used under its own column name.
		 */
		private void embeddedIdColumns(Map<String, FieldInfo> targetIdColumns, EntityInfo targetEntityInfo, IdInfo idInfo) {
			FieldInfo fieldInfo = targetEntityInfo.getFieldInfo(idInfo.getFields().iterator().next());
			if (fieldInfo.hasAttributeOverrides()) {
				AttributeOverrides attributeOverrides = fieldInfo.getAttributeOverrides();
				for (String column: attributeOverrides.getColums()) {
					targetIdColumns.put(column, attributeOverrides.getFieldInfo(column));
				}
			} else {
				EntityInfo embeddedInfo = idInfo.getEmbeddedEntityInfo();
				Iterator<String> iter = embeddedInfo.getFieldInfoNames().iterator();
				while (iter.hasNext()) {
					FieldInfo emFlInfo = embeddedInfo.getFieldInfo(iter.next());
					targetIdColumns.put(emFlInfo.getColumn().getName(), emFlInfo);
				}
			}
		}
		
		/**
		 * For an embedded id, the id object is read from the target first and each column value is
		 * read from it. Otherwise each id field is read straight from the target. A null id gives
		 * an empty map, which reload treats as nothing to load.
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
				Iterator<Entry<String, FieldInfo>> iter = idColumns.entrySet().iterator();
				while (iter.hasNext()) {
					Entry<String, FieldInfo> entry = iter.next();
					Parameter parameter = Parameter.of(entry.getValue().getHibernateType(), entry.getValue().getValue(id));
					map.put(entry.getKey(), parameter);
				}
				return map;
			}
			return Collections.emptyMap();
		}
		
		private void reload(Session session, Object entity) throws Exception {
			Object value = parentFieldInfo.getValue(entity);
			// If the object field is null but the foreign key is set, a new target holding only
			// that id is built to look up the row. The stub is never stored, so the field stays
			// null when no row is found.
			if (value == null && refIdFieldInfo != null) {
				Object refIdValue = refIdFieldInfo.getValue(entity);
				if (refIdValue != null) {
					value = parentFieldInfo.createEntity();
					entityInfo.getFieldInfo(entityInfo.getIdInfo().getFields().iterator().next()).setValue(value, refIdValue);
				}
			}
			if (value != null) {
				Map<String, Parameter> idMap = getIdMap(value);
				if (!idMap.isEmpty()) {
					// results are cached per id, including misses
					String key = EntityInfo0.mapper.writeAsString(idMap, 0);
					// A cached null means an earlier query found no row, so the field is left
					// unchanged.
					if (mapLoaded.containsKey(key)) {
						Object object = mapLoaded.get(key);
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
		 * Builds 'where 1=1 and c1=? and c2=? ' so every condition can start with 'and', adding
		 * parameters in marker order. uniqueResult gives null for no row and throws if more than
		 * one row matches.
		 */
		private void populate(Session session, Object entity, Map<String, Parameter> idMap, String key) throws Exception {
			List<Parameter> parameters = new ArrayList<>();
			StringBuilder whereQl = new StringBuilder("where 1=1 ");
			Iterator<Entry<String, Parameter>> iter = idMap.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, Parameter> entry = iter.next();
				whereQl.append("and ").append(entry.getKey()).append("=? ");
				parameters.add(entry.getValue());
			}
			Object[] data = (Object[])EntityNative.queryOf(session, query + " " + whereQl.toString(), parameters).uniqueResult();
			if (data != null) {
				// A null here means no column produced a value, and it is cached as a miss.
				Object object = EntityNative.valueOf(select, data);
				mapLoaded.put(key, object);
				if (object != null) {
					parentFieldInfo.setValue(entity, object);
				}
			} else {
				mapLoaded.put(key, null);
			}
			parameters.clear();	
		}
		
		/**
		 * After this the LoadField cannot be reloaded, since query and mapLoaded are null.
		 */
		private void destroy() {
			this.parentFieldInfo = null;
			this.query = null;
			this.select = null;
			this.entityInfo = null;
			this.idColumns = null;
			this.mapLoaded = null;
		}
		
	}
	
	/**
	 * Fills the requested names that are lazy object fields, plus every eager object field.
	 * Requested names that are not lazy object fields are ignored.
	 */
	public static class LazyLoad {
		
		private boolean isLoad;
		private Map<String, LoadField> mapLoadField;
		
		private LazyLoad(EntityInfo entityInfo, Integer replica, StringSet load) {
			Map<String, LoadField> loadFields = new LinkedHashMap<>();
			boolean anyToLoad = load != null && !load.isEmpty();
			if (anyToLoad) {
				Iterator<String> liter = load.iterator();
				while (liter.hasNext()) {
					String name = liter.next();
					if (entityInfo.getLazyObjectFields().containsKey(name)) {
						FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
						LoadField loadField = new LoadField(entityInfo, fieldInfo, replica);
						loadFields.put(name, loadField);
					}
				}
			}
			Iterator<String> iter = entityInfo.getEagerObjectFields().keySet().iterator();
			while (iter.hasNext()) {
				String name = iter.next();
				// Skips eager fields already added from the request, so no field is queried twice.
				if (loadFields.containsKey(name)) {
					continue;
				}
				FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
				LoadField loadField = new LoadField(entityInfo, fieldInfo, replica);
				loadFields.put(name, loadField);
			}
			anyToLoad = !loadFields.isEmpty();
			this.isLoad = anyToLoad;
			this.mapLoadField = Collections.unmodifiableMap(loadFields);
		}
		
		public static LazyLoad of(EntityInfo entityInfo, Integer replica, StringSet load) {
			return new LazyLoad(entityInfo, replica, load);
		}
		
		/**
		 * When isLoad is false this does nothing. Fields are filled in insertion order: requested
		 * lazy fields first, then eager ones.
		 */
		public void reload(Session session, Object entity) throws Exception {
			if (isLoad) {
				Iterator<Entry<String, LoadField>> iter = mapLoadField.entrySet().iterator();
				while (iter.hasNext()) {
					Entry<String, LoadField> entry = iter.next();
					entry.getValue().reload(session, entity);
				}
			}
		}
		
		/**
		 * Call this once, after the last reload. Afterwards the map is null, so another destroy,
		 * or a reload when fields were to be loaded, throws a NullPointerException.
		 */
		public void destroy() {
			Iterator<LoadField> iter = mapLoadField.values().iterator();
			while (iter.hasNext()) {
				iter.next().destroy();
			}
			mapLoadField = null;
		}
		
	}
	
	/**
	 * Pairs a column name with its value converter. The second factory builds the converter from
	 * type, format, enum mapping and binary serializer.
	 */
	@Getter
	@AllArgsConstructor(access = AccessLevel.PRIVATE)
	public static class ColumnConverter {
		
		private final String column;
		private final Converter converter;
		
		public static ColumnConverter of(String column, Converter converter) {
			return new ColumnConverter(column, converter);
		}
		
		public static ColumnConverter of(String column, Class<?> type, String format, EnumType enumType, BinarySerializer binarySerializer) {
			return new ColumnConverter(column, Converter.of(type, format, enumType, binarySerializer));
		}
		
	}
	
	public static <T> Query<T> queryOf(SharedSessionContract session, String sql) {
		return EntityNative0.queryOf(session, sql, null, null, null);
	}
	
	public static <T> Query<T> queryOf(SharedSessionContract session, String sql, List<Parameter> parameters) {
		return EntityNative0.queryOf(session, sql, parameters, null, null);
	}
	
	public static <T> Query<T> queryOf(SharedSessionContract session, String sql, List<Parameter> parameters, Integer start, Integer limit) {
		return EntityNative0.queryOf(session, sql, parameters, start, limit);
	}
	
	/**
	 * For schema 'app', table 'orders' and replica 2 this gives 'app.orders_2'. A null or 0
	 * replica gives 'app.orders', and an empty schema drops the prefix.
	 */
	public static String tableReplica(EntityInfo entityInfo, Integer replica) {
		Table table = entityInfo.getTable();
		String schema = table.getSchema() != null ? table.getSchema() : "";
		return (!schema.isEmpty() ? schema + "." : "") + table.getName() + ( replica != null && replica > 0 ? "_" + replica : "");
	}
	
	/**
	 * For alias 't' and column 'id' this gives 't.id'. A null or empty alias leaves the column
	 * bare.
	 */
	public static String aliasColumn(String alias, String column) {
		return (alias != null && !alias.isEmpty() ? alias + "." : "" )+ column;
	}
	
	public static Integer appendSelect(FieldInfo fieldInfo, Select select, StringBuilder query, String alias, Integer idxSelect, boolean commaAtFirst) {
		return fieldInfo.getNativeDefinition().getSelectAppender().appendSelect(select, query, alias, idxSelect, commaAtFirst);
	}
	
	public static void appendInsert(FieldInfo fieldInfo, StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object object) throws Exception {
		fieldInfo.getNativeDefinition().getUpdateAppender().appendInsert(sqlInto, sqlValues, parameters, object);
	}
	
	public static void appendUpdate(FieldInfo fieldInfo, StringBuilder query, List<Parameter> parameters, Object object) throws Exception {
		fieldInfo.getNativeDefinition().getUpdateAppender().appendUpdate(query, parameters, object);
	}
	
	public static <T> T valueOf(Select select, Object[] data) throws Exception {
		return EntityNative0.valueOf(select, data);
	}
	
	/**
	 * Reads this field's columns from data, starting at start, into entity. Returns where the next
	 * field begins, so successive fields can be read in a chain.
	 */
	public static int valueOf(FieldInfo fieldInfo, Object[] data, Object entity, int start) throws Exception {
		return fieldInfo.getNativeDefinition().getSelectValue().valueOf(data, entity, start).getLast();
	}
	
	/**
	 * Converts the raw value with the field's converter, then looks up the enum constant by name
	 * for EnumType.STRING and by ordinal otherwise. A value missing from the map gives null.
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
	
	private static <T> void validate(Session session, EntityInfo info, T entity) {
		ErrorHelper.throwIf(null == session, () -> "session required");
		validate(info, entity);
	}

	/**
	 * The entity's class must equal the metadata's class exactly, so a subclass instance is
	 * rejected.
	 */
	private static <T> void validate(EntityInfo info, T entity) {
		ErrorHelper.throwIf(null == info, () -> "info required");
		ErrorHelper.throwIf(null == entity, () -> "entity required");
		ErrorHelper.throwIf(!info.getEntityClass().equals(entity.getClass()), () -> StringHelper.format("Invalid entity type: {} != {}", info.getEntityClass().getName(), entity.getClass().getName()));
	}

	/**
	 * Returns a newly read instance rather than the one passed in, or null when no row matches.
	 */
	public static <T> T reload(EntityInfo info, Integer replica, T entity) {
		validate(info, entity);
		return info.getTrxManagerInfo().transaction((SessionCallable<T>) session -> {
			return EntityNative0.reload(session, info, replica, entity);
		});
	}
		
	public static <T> T reload(Session session, EntityInfo info, Integer replica, T entity) throws Exception {
		validate(session, info, entity);
		return EntityNative0.reload(session, info, replica, entity);
	}
	
	/**
	 * A null id list yields an empty string and adds no parameters.
	 */
	public static String generateInIdsQuery(List<Object> ids, EntityInfo entityInfo, String alias, List<Parameter> parameters, Integer startIndex) {
		if (ids != null) {
			return entityInfo.getNativeDefinition().getInIdsQuery().getInIdsQuery(ids, alias, parameters, startIndex);
		}
		return "";
	}
	
	/**
	 * Each write has two forms. This one runs the write inside a transaction opened with the flag
	 * true. The form taking a Session runs in the caller's session.
	 */
	public static <T> T insert(EntityInfo info, Integer replica, T entity) {
		validate(info, entity);
		return info.getTrxManagerInfo().transaction(true, (SessionCallable<T>) session -> {
			return EntityNative1.insert(session, info, replica, entity);
		});
	}
		
	public static <T> T insert(Session session, EntityInfo info, Integer replica, T entity) throws Exception {
		validate(session, info, entity);
		return EntityNative1.insert(session, info, replica, entity);
	}
	
	public static <T> T update(EntityInfo info, Integer replica, T entity) {
		validate(info, entity);
		return info.getTrxManagerInfo().transaction(true, (SessionCallable<T>) session -> {
			return EntityNative1.update(session, info, replica, entity);
		});
	}
		
	public static <T> T update(Session session, EntityInfo info, Integer replica, T entity) throws Exception {
		validate(session, info, entity);	
		return EntityNative1.update(session, info, replica, entity);
	}
	
	public static <T> T delete(EntityInfo info, Integer replica, T entity) {
		validate(info, entity);
		return info.getTrxManagerInfo().transaction(true, (SessionCallable<T>) session -> {
			return EntityNative1.delete(session, info, replica, entity);
		});
	}
		
	public static <T> T delete(Session session, EntityInfo info, Integer replica, T entity) throws Exception {
		validate(session, info, entity);	
		return EntityNative1.delete(session, info, replica, entity);
	}
	
	public static <T> T save(EntityInfo info, Integer replica, T entity) {
		validate(info, entity);
		return info.getTrxManagerInfo().transaction(true, (SessionCallable<T>) session -> {
			return EntityNative1.save(session, info, replica, entity);
		});
	}
		
	public static <T> T save(Session session, EntityInfo info, Integer replica, T entity) throws Exception {
		validate(session, info, entity);
		return EntityNative1.save(session, info, replica, entity);
	}
	
	public static <T> T saveOrUpdate(EntityInfo info, Integer replica, T entity) {
		validate(info, entity);
		return info.getTrxManagerInfo().transaction(true, (SessionCallable<T>) session -> {
			return EntityNative1.saveOrUpdate(session, info, replica, entity);
		});
	}
		
	public static <T> T saveOrUpdate(Session session, EntityInfo info, Integer replica, T entity) throws Exception {
		validate(session, info, entity);	
		return EntityNative1.saveOrUpdate(session, info, replica, entity);
	}
	
}
