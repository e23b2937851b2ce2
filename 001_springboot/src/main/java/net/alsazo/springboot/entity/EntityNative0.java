/*
 * Carries out the native reads for EntityNative. It builds and binds queries, turns result rows
 * into entities through Select descriptions, and reads an entity back by its id. entitesOf adds
 * child entities and lazily loaded fields on top of the root entity read from each row.
 */
package net.alsazo.springboot.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.object.StringSet;

import org.hibernate.Session;
import org.hibernate.SharedSessionContract;
import org.hibernate.query.Query;

final class EntityNative0 {

	private EntityNative0() {
		
	}
	
	static class FreshEntity {
		
		private final EntityInfo entityInfo;
		private final Object object;
		private final Map<String, EntityNative.Parameter> idColumsValue;
		
		private FreshEntity(
				EntityInfo entityInfo, 
				Object object, 
				Map<String, EntityNative.Parameter> idColumsValue) {
			this.entityInfo = entityInfo;
			this.object = object;
			this.idColumsValue = idColumsValue;
		}
		
		EntityInfo getEntityInfo() {
			return entityInfo;
		}

		Object getObject() {
			return object;
		}

		Map<String, EntityNative.Parameter> getIdColumsValue() {
			return idColumsValue;
		}

		/**
		 * The fresh appender fills the where clause, its parameters and idColumnValues together.
		 * With no id values, or isGetObject false, no query runs and object stays null.
		 */
		static FreshEntity of(Session session, Object entity, EntityInfo info, Integer replica, boolean isGetObject) throws Exception {
			List<EntityNative.Parameter> parameters = new ArrayList<>();
			StringBuilder whereQl = new StringBuilder("where 1=1 ");
			Map<String, EntityNative.Parameter> idColumnValues = new LinkedHashMap<>();
			info.getNativeDefinition().getFreshAppender().append(entity, whereQl, parameters, idColumnValues);
			Object freshObject = null;
			if (!idColumnValues.isEmpty() && isGetObject) {
				StringBuilder selectQl = new StringBuilder();
				EntityNative.Select select = EntityNative.Select.of(info, 0, null);
				Iterator<String> fiter = select.getEntityInfo().getFieldInfoNames().iterator();
				while (fiter.hasNext()) {
					FieldInfo fieldInfo = select.getEntityInfo().getFieldInfo(fiter.next());
					EntityNative.appendSelect(fieldInfo, select, selectQl, null, 0, false);
				}
				String sql = "select " + selectQl.deleteCharAt(selectQl.length() - 1) + " from " + EntityNative.tableReplica(select.getEntityInfo(), replica) + " " + whereQl.toString();
				Object[] data = (Object[])EntityNative.queryOf(session, sql, parameters).uniqueResult();
				if (data != null) {
					freshObject = EntityNative.valueOf(select, data);
				}
			}
			parameters.clear();
			return new FreshEntity(info, freshObject, idColumnValues);
		}
		
	}
	
	@SuppressWarnings("unchecked")
	static <T> T reload(Session session, EntityInfo entityInfo, Integer replica, T entity) throws Exception {
		// Returns null when the entity has no id values or no row matches.
		FreshEntity freshEntity = FreshEntity.of(session, entity, entityInfo, replica, true);
		return (T)freshEntity.getObject();
	}
	
	/**
	 * Binds parameters at positions 1 to n in list order. start and limit apply only when
	 * non-negative, so null or -1 means no offset or no cap.
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	static <T> Query<T> queryOf(SharedSessionContract session, String sql, List<EntityNative.Parameter> parameters, Integer start, Integer limit) {
		Query<T> query = DepreHelper.createNativeQuery(session, sql);
		if (parameters != null) {
			for (int i = 0; i < parameters.size(); i++) {
				EntityNative.Parameter parameter = parameters.get(i);
				parameter.apply(query, i + 1);
			}
		}
		if (start != null && start >= 0) {
			query.setFirstResult(start);
		}
		if (limit != null && limit >= 0) {
			query.setMaxResults(limit);
		}
		return query;
	}
	
	/**
	 * For name 'id', alias 't' and commaAtFirst false this writes 't.id as ti_id,', and with
	 * commaAtFirst true it writes ',t.id as ti_id'. A null alias gives 'id as i_id,'.
	 */
	static void appendSelect(String name, StringBuilder selectQl, String alias, boolean commaAtFirst) {
		String aliasPrefix = alias != null ? alias : "";
		String column = EntityNative.aliasColumn(alias, name);
		selectQl
		.append(commaAtFirst ? "," : "")
		.append(column)
		.append(" as ")
		.append(aliasPrefix).append("i_").append(name)
		.append(commaAtFirst ? "" : ",");
	}
	
	/**
	 * Each field reader consumes its columns from start and reports where the next field begins.
	 * If no field was set, as for a row of all nulls, null is returned and join columns are not
	 * written.
	 */
	static <T> T valueOf(EntityNative.Select select, Object[] data) throws Exception {
		T entity = select.getEntityInfo().createEntity();
		int start = select.getIndex();
		boolean isnull = true;
		Iterator<FieldInfo> fiter = select.getFields().iterator();
		while (fiter.hasNext()) {
			FieldInfo field = fiter.next();
			NativeSelectValue.Nsv nsv = field.getNativeDefinition().getSelectValue().valueOf(data, entity, start);
			start = nsv.getLast();
			if (isnull) {
				isnull = !nsv.isSetted(); 
			}
		}
		if (!isnull) {
			select.getEntityInfo().writeJoinColumns(entity);
			return entity;
		}
		return null;
	}
	
	/**
	 * rows is emptied as it is read, front first. The first select gives the root entity, which
	 * gets its lazy fields filled. Each later select with a store is read from the same row into
	 * that field of the root. Lazy loads use the base table, since replica is null.
	 */
	static <T> List<T> entitesOf(List<Object[]> rows, Session session, EntityInfo entityInfo, List<EntityNative.Select> selects, StringSet load) throws Exception {
		EntityNative.LazyLoad lazyLoad = EntityNative.LazyLoad.of(entityInfo, null, load);
		List<T> entities = new ArrayList<>();
		while (!rows.isEmpty()) {
			// A query of one column gives plain values, not arrays.
			Object item = ((List<?>) rows).remove(0);
			Object[] row = item instanceof Object[] array ? array : new Object[] { item };
			EntityNative.Select select = selects.get(0);
			T entity = valueOf(select, row);
			lazyLoad.reload(session, entity);
			for (int i = 1; i < selects.size(); i++) {
				select = selects.get(i);
				if (select.getStore() != null) {
					Object child = valueOf(select, row);
					select.getStore().setValue(entity, child);
				}
			}
			entities.add(entity);
		}
		lazyLoad.destroy();
		return entities;
	}
	
}
