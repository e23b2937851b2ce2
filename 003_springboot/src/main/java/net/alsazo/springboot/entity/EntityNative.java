/*
 * EntityNative is a static facade for running native SQL through Hibernate sessions. It builds
 * select lists and maps result rows to entities, and it loads referenced entities by id. Each
 * reload, insert, update, delete, save and saveOrUpdate comes as a pair: one overload opens a
 * transaction through the entity's TrxManagerInfo, and the other uses a session the caller passes
 * in. Both overloads validate their arguments first and then hand off to EntityNative0 or
 * EntityNative1. Column-level work is delegated to each FieldInfo's native definition. The Select
 * and Parameter objects carry the column layout and the bind values between these steps.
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

import net.alsazo.springboot.converter.Converter;

import org.hibernate.Session;
import org.hibernate.SharedSessionContract;
import org.hibernate.mapping.Table;
import org.hibernate.query.Query;
import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.springframework.util.Assert;

public class EntityNative {

	private EntityNative() {};
	
	/**
	 * A positional bind value; EntityNative0.queryOf binds each one at its list index plus one,
	 * passing getType() as the Java type.
	 */
	public static class Parameter {
		
		private final Type hibernateType;
		private final Class type;
		private final Object value;
		
		private Parameter(Type hibernateType, Object value) {
			this.hibernateType = hibernateType;
            this.value = value;
            // A non-null Hibernate type must be a BasicType or this cast fails; a null type leaves
            // the Java type null as well.
            this.type = hibernateType != null ? ((BasicType)hibernateType).getBindableJavaType() : null;
		}
		
		public static Parameter of(Type hibernateType, Object value) {
			return new Parameter(hibernateType, value);
		}
		
		public Type getHibernateType() {
			return hibernateType;
		}
		
		public Class getType() {
			return type;
		}

		public Object getValue() {
			return value;
		}
		
	}
	
	/**
	 * Native SQL select mapping
	 */
	public static class Select {
		
		@JsonIgnore
		private final EntityInfo entityInfo;
		/**
		 * Position in the row array where this select's columns begin; EntityNative0.valueOf
		 * starts reading there and advances field by field.
		 */
		private final int index;
		/**
		 * Field of the root entity that receives the object built from this select in
		 * EntityNative0.entitesOf; selects after the first are skipped there when it is null.
		 */
		private final FieldInfo store;
		/**
		 * Starts empty and is returned as the live list, so code given this Select can add to it;
		 * EntityNative0.valueOf reads the fields in this order.
		 */
		private final List<FieldInfo> fields;
		
		private Select(EntityInfo entityInfo, Integer index, FieldInfo store) {
			this.fields	= new ArrayList<>();
			this.entityInfo = entityInfo;
			this.index = index;
			this.store = store;
		}
		
		public static Select of(EntityInfo entityInfo, int index, FieldInfo store) {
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
	 * Resolves one object-typed field of a parent entity. The constructor builds a select for the
	 * target entity and maps each of the target's id columns to its field. reload then fetches the
	 * target by id for each parent and caches the result under a key built from the id values.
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
		private LoadField(EntityInfo parentEntityInfo, FieldInfo parentFieldInfo, Integer replica) {
			Map<String, FieldInfo> idColumnsEi   = new LinkedHashMap<>(); 
			FieldInfo refIdFieldInfoEi = null;
			// The target entity is looked up by the field's Java type through the parent's own
			// TrxManagerInfo.
			EntityInfo entityInfoEi = parentEntityInfo.getTrxManagerInfo().getEntityInfo(parentFieldInfo.getType());
			IdInfo idInfo = entityInfoEi.getIdInfo();
			if (EntityIdType.STANDARD == idInfo.getIdType()) {
				FieldInfo fieldInfo = entityInfoEi.getFieldInfo(idInfo.getFields().iterator().next());
				if (parentFieldInfo.hasJoinColumns()) {
					// Only the first join column is considered.
					String column = parentFieldInfo.getJoinColumns().getColums().iterator().next();
					refIdFieldInfoEi = parentEntityInfo.getColumnInfo(column);
					// The parent's join-column field is kept only when its type matches the
					// target id type. reload then uses its value to build a stub holding that id.
					if (refIdFieldInfoEi != null && !refIdFieldInfoEi.getType().equals(fieldInfo.getType())) {
						refIdFieldInfoEi = null;
					}
				}
				idColumnsEi.put(fieldInfo.getColumn().getName(), fieldInfo);
			} else if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
				isEmbedded = true;
				FieldInfo fieldInfo = entityInfoEi.getFieldInfo(idInfo.getFields().iterator().next());
				if (fieldInfo.hasAttributeOverrides()) {
					AttributeOverrides attributeOverrides = fieldInfo.getAttributeOverrides();
					for (String column : attributeOverrides.getColums()) {
						idColumnsEi.put(column, attributeOverrides.getFieldInfo(column));
					}
				} else {
					EntityInfo embeddedInfo = idInfo.getEmbeddedEntityInfo();
					for (String name : embeddedInfo.getFieldInfoNames()) {
						FieldInfo emFlInfo = embeddedInfo.getFieldInfo(name);
						idColumnsEi.put(emFlInfo.getColumn().getName(), emFlInfo);
					}
				}
			} else if (EntityIdType.COMPOSITE == idInfo.getIdType()) {
				// Every field of a composite id contributes its column, in iteration order.
				Iterator<String> iter = idInfo.getFields().iterator();
				while (iter.hasNext()) {
					FieldInfo fieldInfo = entityInfoEi.getFieldInfo(iter.next());
					idColumnsEi.put(fieldInfo.getColumn().getName(), fieldInfo);
				}
			} 
			StringBuilder selql = new StringBuilder();
			select = EntityNative.Select.of(entityInfoEi, 0, null);
			for (String field : select.getEntityInfo().getFieldInfoNames()) {
				FieldInfo fieldInfo = select.getEntityInfo().getFieldInfo(field);
				EntityNative.appendSelect(fieldInfo, select, selql, null, 0, false);
			}
			// Each appended column ends in a comma because commaAtFirst is false, so the last
			// character is dropped, for example "a as i_a,b as i_b," becomes "a as i_a,b as i_b".
			query = "select " + selql.deleteCharAt(selql.length() - 1) + " from " + EntityNative.tableReplica(entityInfoEi, replica);
			
			this.parentFieldInfo = parentFieldInfo;
			this.entityInfo		 = entityInfoEi;
			this.idColumns		 = Collections.unmodifiableMap(idColumnsEi);
			this.refIdFieldInfo  = refIdFieldInfoEi;
		}
		
		/**
		 * Returns null only when the embedded id object is null. Otherwise each id column maps to
		 * a Parameter carrying that field's value and Hibernate type, with columns kept in
		 * idColumns order.
		 */
		private Map<String, EntityNative.Parameter> getIdMap(Object object) throws Exception {
			Object id;
			if (isEmbedded) {
				id = entityInfo.getFieldInfo(entityInfo.getIdInfo().getFields().iterator().next()).getValue(object);
			} else {
				id = object;
			}
			if (id != null) {
				Map<String, EntityNative.Parameter> map = new LinkedHashMap<>();
				for (Map.Entry<String, FieldInfo> entry : idColumns.entrySet()) {
					EntityNative.Parameter parameter = EntityNative.Parameter.of(entry.getValue().getHibernateType(), entry.getValue().getValue(id));
					map.put(entry.getKey(), parameter);
				}
				return map;
			}
			return null;
		}
		
		/**
		 * When the parent's field is null but its join-column value is set, a stub entity holding
		 * just that id stands in, so the target can still be fetched. A cache hit reuses the
		 * stored object, and misses are stored as null so that later parents with the same id skip
		 * the query.
		 */
		private void reload(Session session, Object entity) throws Exception {
			Object value = parentFieldInfo.getValue(entity);
			if (value == null && refIdFieldInfo != null) {
				Object refIdValue = refIdFieldInfo.getValue(entity);
				if (refIdValue != null) {
					value = parentFieldInfo.createEntity();
					entityInfo.getFieldInfo(entityInfo.getIdInfo().getFields().iterator().next()).setValue(value, refIdValue);
				}
			}
			if (value != null) {
				Map<String, EntityNative.Parameter> idMap = getIdMap(value);
				if (idMap != null) {
					String key = EntityInfo0.mapper.writeAsString(idMap, 1);
					if (mapLoaded.containsKey(key)) {
						Object object = mapLoaded.get(key);
						if (object != null) {
							parentFieldInfo.setValue(entity, object);
						}
					} else {
						List<EntityNative.Parameter> parameters = new ArrayList<>();
						String whereQl = "where 1=1 ";
						for (Map.Entry<String, EntityNative.Parameter> entry : idMap.entrySet()) {
							// For an id map {id → 5} this yields "where 1=1 and id=? " with 5
							// bound at position 1, matching the order of parameters.
							whereQl += "and " + entry.getKey() + "=? ";
							parameters.add(entry.getValue());
						}
						Object[] data = (Object[]) EntityNative.queryOf(session, this.query + " " + whereQl, parameters).uniqueResult();
						if (data != null) {
							Object object = EntityNative.valueOf(select, data);
							mapLoaded.put(key, object);
							if (object != null) {
								parentFieldInfo.setValue(entity, object);
							}
						} else {
							// Caching the absence means a missing row is queried once per id, not
							// once per parent.
							mapLoaded.put(key, null);
						}
						parameters.clear();
					}
					idMap.clear();				
				}
			}
		}
		
		/**
		 * Drops the query, select and cache references; LazyLoad.destroy calls this once all rows
		 * have been processed.
		 */
		private void destroy() {
			this.parentFieldInfo = null;
			this.query 			 = null;
			this.select 		 = null;
			this.entityInfo 	 = null;
			this.idColumns 	 	 = null;
			this.mapLoaded 	 	 = null;
		}
		
	}
	
	/**
	 * Holds the LoadFields for one root entity. These are the requested names that appear among
	 * the entity's lazy object fields, plus every eager object field not already added. Requested
	 * names that are not lazy object fields are ignored.
	 */
	public static class LazyLoad {
		
		private boolean isLoad;
		private Map<String, LoadField> mapLoadField;
		
		private LazyLoad(EntityInfo entityInfo, Integer replica, List<String> load) {
			Map<String, LoadField> mapLoadFieldEi = new LinkedHashMap<>();
			boolean isLoadEi = load != null && !load.isEmpty();
			if (isLoadEi) {
				for (String name : load) {
					if (entityInfo.getLazyObjectFields().containsKey(name)) {
						FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
						LoadField loadField = new LoadField(entityInfo, fieldInfo, replica);
						mapLoadFieldEi.put(name, loadField);
					}
				}
			}
			for (String name : entityInfo.getEagerObjectFields().keySet()) {
				if (!mapLoadFieldEi.containsKey(name)) {
					FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
					LoadField loadField = new LoadField(entityInfo, fieldInfo, replica);
					mapLoadFieldEi.put(name, loadField);
				}
			}
			// Recomputed after the eager fields are added, so reload skips work only when neither
			// lazy nor eager fields apply.
			isLoadEi = !mapLoadFieldEi.isEmpty();
			this.isLoad   	   = isLoadEi;
			this.mapLoadField  = Collections.unmodifiableMap(mapLoadFieldEi);
		}
		
		public static LazyLoad of(EntityInfo entityInfo, Integer replica, List<String> load) {
			return new LazyLoad(entityInfo, replica, load);
		}
		
		/**
		 * Runs each LoadField in insertion order: requested lazy fields first, then eager ones.
		 */
		public void reload(Session session, Object entity) throws Exception {
			if (isLoad) {
				for (Map.Entry<String, LoadField> entry : mapLoadField.entrySet()) {
					entry.getValue().reload(session, entity);
				}							
			}
		}
		
		public void destroy() {
			for (LoadField loadField : mapLoadField.values()) {
				loadField.destroy();
			}
			this.mapLoadField = null;
		}
		
	}
	
	/**
	 * Pairs a column name with a Converter; the second factory builds the converter from a type, a
	 * format and an enum type.
	 */
	public static class ColumnConverter {
		
		private final String column;
		private final Converter converter;
		
		private ColumnConverter(String column, Converter converter) {
			this.column = column;
			this.converter = converter;
		}
		
		public static ColumnConverter of(String column, Converter converter) {
			return new ColumnConverter(column, converter);
		}
		
		public static ColumnConverter of(String column, Class<?> type, String format, EnumType enumType) {
			return new ColumnConverter(column, Converter.of(type, format, enumType));
		}

		public String getColumn() {
			return column;
		}

		public Converter getConverter() {
			return converter;
		}
	
	}
	
	/**
	 * Null parameters, start or limit mean no binding and no paging.
	 */
	public static <T> Query<T> queryOf(final SharedSessionContract session, final String sql) {
    	return EntityNative0.queryOf(session, sql, null, null, null);
    }
	
	public static <T> Query<T> queryOf(final SharedSessionContract session, final String sql, final List<Parameter> parameters) {
		return EntityNative0.queryOf(session, sql, parameters, null, null);
    }
    
    public static <T> Query<T> queryOf(final SharedSessionContract session, final String sql, final List<Parameter> parameters, final Integer start, final Integer limit) {
    	return EntityNative0.queryOf(session, sql, parameters, start, limit);
    }
    
    /**
     * Schema "s", table "t" and replica 2 give "s.t_2"; a null or non-positive replica gives
     * "s.t", and a null or empty schema drops the prefix.
     */
    public static String tableReplica(final EntityInfo entityInfo, final Integer replica) {
    	Table table = entityInfo.getTable();
		String schema 		= table.getSchema() != null ? table.getSchema() : "";
		String tableName	= (!schema.isEmpty() ? schema + "." : "") + table.getName() + (replica != null && replica.intValue() > 0 ? "_" + replica : "");
		return tableName;
    }
    
    /**
     * ("a", "c") gives "a.c"; a null or empty alias gives just "c".
     */
    public static String aliasColumn(final String alias, final String column) {
		return (alias != null && !alias.isEmpty() ? alias + "." : "") + column;
	}
    
    public static Integer appendSelect(final FieldInfo fieldInfo, final Select select, final StringBuilder query, final String alias, final Integer idxSelect, boolean commaAtFirst) {
		return fieldInfo.getNativeDefinition().getSelectAppender().appendSelect(select, query, alias, idxSelect, commaAtFirst);
	}
    
    public static void appendInsert(final FieldInfo fieldInfo, final StringBuilder sqlInto, final StringBuilder sqlValues, final List<Parameter> parameters, final Object entity) throws Exception {
    	fieldInfo.getNativeDefinition().getUpdateAppender().appendInsert(sqlInto, sqlValues, parameters, entity);
	}
	
    public static void appendUpdate(final FieldInfo fieldInfo, final StringBuilder query, final List<Parameter> parameters, final Object entity) throws Exception {
		fieldInfo.getNativeDefinition().getUpdateAppender().appendUpdate(query, parameters, entity);
	}
    
    public static <T> T valueOf(final Select select, final Object[] data) throws Exception {
    	return EntityNative0.valueOf(select, data);
	}
    
    /**
     * Returns getLast() from the field's reader, which EntityNative0.valueOf uses as the start
     * position for the next field.
     */
    public static int valueOf(final FieldInfo fieldInfo, final Object[] data, final Object entity, final int start) throws Exception {
		return fieldInfo.getNativeDefinition().getSelectValue().valueOf(data, entity, start).getLast();
	}
    
    /**
     * The raw value is first converted by the field's converter. It is then looked up in the name
     * map for EnumType.STRING, and in the ordinal map for any other enum type, including null.
     */
    public static Object enumValue(final FieldInfo fieldInfo, final Object value) {
    	Object object = fieldInfo.getConverter().convert(value);
		if (EnumType.STRING.equals(fieldInfo.getEnumType())) {
			object = fieldInfo.getNativeDefinition().getEnumDefinition().getObjectNameMap().get(object);
		} else {
			object = fieldInfo.getNativeDefinition().getEnumDefinition().getObjectOrdinalMap().get(object);
		}
		return object;
	}
    
    public static <T> List<T> entitesOf(final List<Object[]> rows, final Session session, final EntityInfo entityInfo, final List<Select> selects, final List<String> load) throws Exception {
		return EntityNative0.entitesOf(rows, session, entityInfo, selects, load);
	}
    
    /**
     * Assert failures throw IllegalArgumentException. The class check uses equals, so a subclass
     * instance of the entity class is rejected.
     */
    private static <T> void validate(final Session session, final EntityInfo info, final T entity) {
    	Assert.notNull(session, "session is required");
    	validate(info, entity);
    }
    
    private static <T> void validate(final EntityInfo info, final T entity) {
    	Assert.notNull(info, "info is required");
    	Assert.notNull(entity, "entity is required");
    	Assert.isTrue(info.getEntityClass().equals(entity.getClass()), "Invalid entity type: " + entity.getClass().getName() + "!=" + info.getEntityClass().getName());
    }
    
    /**
     * Returns a fresh instance read by id inside a transaction, or null when no row matches.
     */
    public static <T> T reload(final EntityInfo info, final Integer replica, final T entity) {
    	validate(info, entity);
		return info.getTrxManagerInfo().transaction(new SessionCallable<T>() {
    		@SuppressWarnings("unchecked")
			@Override
			public T call(Session session) throws Exception { 
 				return (T)EntityNative0.reload(session, info, replica, entity);
			}
    	});
    } 
    
    /**
     * Uses the caller's session as given and opens no transaction here.
     */
    public static <T> T reload(final Session session, final EntityInfo info, final Integer replica, final T entity) throws Exception {
    	validate(session, info, entity);
    	return EntityNative0.reload(session, info, replica, entity);
    }
    
    /**
     * Null ids give an empty string; otherwise the entity's in-ids builder produces the clause and
     * may add to parameters from startIndex.
     */
    public static String generateInIdsQuery(final List<Object> ids, final EntityInfo entityInfo, final String alias, final List<Parameter> parameters, final Integer startIndex) {
		if (ids != null) {
			return entityInfo.getNativeDefinition().getInIdsQuery().getInIdsQuery(ids, alias, parameters, startIndex);
		}
		return "";
	}
    
    /**
     * Unlike reload, the write operations pass true to transaction. The SessionCallable returns
     * the result of EntityNative1 cast to T.
     */
    public static <T> T insert(final EntityInfo info, final Integer replica, final T entity) {
    	validate(info, entity);
    	return info.getTrxManagerInfo().transaction(true, new SessionCallable<T>() {
    		@SuppressWarnings("unchecked")
			@Override
			public T call(Session session) throws Exception { 
 				return (T)EntityNative1.insert(session, info, replica, entity);
			}
    	});
    } 
    
    /**
     * Session overloads of the write operations add the session null check before delegating
     * directly.
     */
    public static <T> T insert(final Session session, final EntityInfo info, final Integer replica, final T entity) throws Exception {
    	validate(session, info, entity);
    	return EntityNative1.insert(session, info, replica, entity);
    }
	
    public static <T> T update(final EntityInfo info, final Integer replica, final T entity) {
    	validate(info, entity);
    	return info.getTrxManagerInfo().transaction(true, new SessionCallable<T>() {
    		@SuppressWarnings("unchecked")
			@Override
			public T call(Session session) throws Exception { 
 				return (T)EntityNative1.update(session, info, replica, entity);
			}
    	});
    } 
    
    public static <T> T update(final Session session, final EntityInfo info, final Integer replica, final T entity) throws Exception {
    	validate(session, info, entity);
    	return EntityNative1.update(session, info, replica, entity);
    }
	
    public static <T> T delete(final EntityInfo info, final Integer replica, final T entity) {
    	validate(info, entity);
    	return info.getTrxManagerInfo().transaction(true, new SessionCallable<T>() {
    		@SuppressWarnings("unchecked")
			@Override
			public T call(Session session) throws Exception { 
 				return (T)EntityNative1.delete(session, info, replica, entity);
			}
    	});
    } 
    
    public static <T> T delete(final Session session, final EntityInfo info, final Integer replica, final T entity) throws Exception {
    	validate(session, info, entity);
    	return EntityNative1.delete(session, info, replica, entity);
    }
	
    /**
     * Same pattern as insert; what save does differently from saveOrUpdate is decided in
     * EntityNative1.
     */
    public static <T> T save(final EntityInfo info, final Integer replica, final T entity) {
    	validate(info, entity);
    	return info.getTrxManagerInfo().transaction(true, new SessionCallable<T>() {
    		@SuppressWarnings("unchecked")
			@Override
			public T call(Session session) throws Exception { 
 				return (T)EntityNative1.save(session, info, replica, entity);
			}
    	});
    } 
    
    public static <T> T save(final Session session, final EntityInfo info, final Integer replica, final T entity) throws Exception {
    	validate(session, info, entity);
    	return EntityNative1.save(session, info, replica, entity);
    }
	
    public static <T> T saveOrUpdate(final EntityInfo info, final Integer replica, final T entity) {
    	validate(info, entity);
    	return info.getTrxManagerInfo().transaction(true, new SessionCallable<T>() {
    		@SuppressWarnings("unchecked")
			@Override
			public T call(Session session) throws Exception { 
 				return (T)EntityNative1.saveOrUpdate(session, info, replica, entity);
			}
    	});
    } 
    
    public static <T> T saveOrUpdate(final Session session, final EntityInfo info, final Integer replica, final T entity) throws Exception {
    	validate(session, info, entity);
    	return EntityNative1.saveOrUpdate(session, info, replica, entity);
    }
    
}
