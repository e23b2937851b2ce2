/*
 * Helpers behind EntityNative for native reloads, query building and row mapping. FreshEntity asks
 * the entity's fresh appender for an id where-clause and can reselect the full row with it.
 * queryOf creates the native query, binds parameters positionally and applies paging. valueOf
 * turns a row segment into a new entity, and entitesOf builds root entities with their child and
 * lazy-loaded objects.
 */
package net.alsazo.springboot.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SharedSessionContract;
import org.hibernate.query.Query;

final class EntityNative0 {

	private EntityNative0() {};
	
	static class FreshEntity {
		
		private final EntityInfo entityInfo;
		private final Object object;
		private final Map<String, EntityNative.Parameter> idColumsValue;
		
		private FreshEntity(EntityInfo entityInfo, Object object, Map<String, EntityNative.Parameter> idColumsValue) {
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
		
		static FreshEntity of(Session session, Object entity, EntityInfo info, Integer replica, boolean isGetObject) throws Exception {
			final List<EntityNative.Parameter> parameters			 = new ArrayList<>();
			final StringBuilder				   whereQl				 = new StringBuilder("where 1=1 ");
			final Map<String, EntityNative.Parameter> idColumsValueEi = new LinkedHashMap<>();
			// The appender fills the where clause, the bind parameters and the id column values in
			// one pass.
			info.getNativeDefinition().getFreshAppender().append(entity, whereQl, parameters, idColumsValueEi);
			
			Object objectEi  = null;
			// The row is queried only when id columns were found and an object is wanted;
			// otherwise object stays null.
			if (!idColumsValueEi.isEmpty() && isGetObject) {
				StringBuilder selectQl = new StringBuilder();
				EntityNative.Select select = EntityNative.Select.of(info, 0, null);
				for (String field : select.getEntityInfo().getFieldInfoNames()) {
					FieldInfo fieldInfo = select.getEntityInfo().getFieldInfo(field);
					EntityNative.appendSelect(fieldInfo, select, selectQl, null, 0, false);
				}
				// For example "select a as i_a from s.t_2 where 1=1 and id=? ".
				String sql = "select " + selectQl.deleteCharAt(selectQl.length() - 1) + " from " + EntityNative.tableReplica(select.getEntityInfo(), replica) + " " + whereQl.toString();
				Object[] data = (Object[]) EntityNative.queryOf(session, sql, parameters).uniqueResult();
				if (data != null) {
					objectEi = EntityNative.valueOf(select, data);
				}
			}
			parameters.clear();
			return new FreshEntity(info, objectEi, idColumsValueEi);
		}
		
	}
	
	static <T> T reload(final Session session, final EntityInfo entityInfo, final Integer replica, final T entity) throws Exception {
		FreshEntity freshEntity  = FreshEntity.of(session, entity, entityInfo, replica, true);
		return (T)freshEntity.getObject();
	}
	
    /**
     * Parameters bind 1-based in list order; a null or negative start or limit leaves that paging
     * bound unset.
     */
    static <T> Query<T> queryOf(final SharedSessionContract session, final String sql, final List<EntityNative.Parameter> parameters, final Integer start, final Integer limit) {
    	Query<T> query = DepreHelper.createNativeQuery(session, sql);
		if (parameters != null) {
			for (int i = 0; i < parameters.size(); i++) {
				EntityNative.Parameter parameter = parameters.get(i);
				((Query) query).setParameter(i + 1, parameter.getValue(), parameter.getType());
			}
		}
		if (start != null && start.intValue() >= 0) {
			query.setFirstResult(start);
		}
		if (limit != null && limit.intValue() >= 0) {
			query.setMaxResults(limit);
		}
		return query;
    }
    
    /**
     * Name "c" with alias "a" gives "a.c as ai_c," with commaAtFirst false or ",a.c as ai_c" with
     * it true; a null alias gives "c as i_c,".
     */
    static void appendSelect(final String name, final StringBuilder selectQl, final String alias, boolean commaAtFirst) {
		String saila = alias != null ? alias : "";
		String column = EntityNative.aliasColumn(alias, name);
		selectQl
			.append(commaAtFirst ? "," : "")
			.append(column).append(" as ").append(saila).append("i_").append(name).append(commaAtFirst ? "" : ",")
		;
    }
    
    static <T> T valueOf(final EntityNative.Select select, final Object[] data) throws Exception {
    	T entity = select.getEntityInfo().createEntity();
		int start = select.getIndex();
		boolean isnull = true;
		for (FieldInfo field : select.getFields()) {
			NativeSelectValue.Nsv nsv = field.getNativeDefinition().getSelectValue().valueOf(data, entity, start);
			start = nsv.getLast();
			if (isnull) {
				isnull = !nsv.isSetted(); // return null if all field null
			}
		}
		// Join columns are written only for a populated entity; an all-null segment yields null.
		if (!isnull) {
			select.getEntityInfo().writeJoinColumns(entity);
			return entity;
		}
		return null;
	}
    
    /**
     * Empties the rows list by removing from the front. The first select builds the root entity,
     * and each later select with a store sets its child object on that root. Lazy loading reads
     * from the base table because the replica is null.
     */
    static <T> List<T> entitesOf(final List<Object[]> rows, final Session session, final EntityInfo entityInfo, final List<EntityNative.Select> selects, final List<String> load) throws Exception {
		EntityNative.LazyLoad lazyLoad = EntityNative.LazyLoad.of(entityInfo, null, load);
		List<T> entities = new ArrayList<>();
		while (!rows.isEmpty()) {
			Object[] row 	 = rows.remove(0);
			EntityNative.Select select = selects.get(0);
			T entity	   = valueOf(select, row);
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
