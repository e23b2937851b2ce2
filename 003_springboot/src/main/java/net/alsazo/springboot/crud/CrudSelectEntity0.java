/*
 * Builds and runs HQL select queries for entity reads and maps the result rows back to entity
 * objects. Callers share one CrudSelect0.Ql and one positional parameter list: filter appends to
 * the where clause and parameters, and orderOf sets the order clause. queryOf then joins the
 * select, from, where and order parts, binds the parameters, runs the query in a transaction from
 * the entity's TrxManagerInfo, and passes the rows to entitesOf. entitesOf uses valueOf to build
 * the root entity and any joined children from each row. single chains these steps to fetch one
 * entity, either by id or by the request's filters and orders.
 */
package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityNative;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.util.FrameworkUtil;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.springframework.util.Assert;

final class CrudSelectEntity0 {

	private CrudSelectEntity0() {}
	
	/**
	 * With no fields, returns the one column at the select's index. Otherwise it fills a new
	 * entity from consecutive columns, starting at that index: index 3 with three fields reads
	 * data[3], data[4] and data[5]. A null column leaves its field unset but still advances the
	 * position. For entity converters the value is set only if its class fits the field type;
	 * other values are converted first.
	 */
	static Object valueOf(EntityNative.Select select, Object[] data) throws Exception {
		if(select.getFields().isEmpty()) {
			return data[select.getIndex()];
		} else {
			Object object = select.getEntityInfo().createEntity();
			int i = Integer.valueOf(select.getIndex());
			for(FieldInfo field : select.getFields()) {
				Object value = data[i];
				if(null != value) {
					if(Converter.isEntity(field.getConverter())) {
						if(field.getType().isAssignableFrom(value.getClass())) {
							field.setValue(object, value);
						}
					} else {
						Object fconv = field.convert(value);
						field.setValue(object, fconv);
					}
				}
				i++;
			}
			return object;
		}
	}

	/**
	 * If the first row's class equals the entity class exactly, the rows are already entities:
	 * they get lazy loading and the same list is returned. An empty list fails that test and
	 * yields a new empty list.
	 */
	static List<Object> entitesOf(List rows, EntityInfo entityInfo, List<EntityNative.Select> selects, List<String> load) throws Exception {
		Object[] item;
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		boolean isSame = !rows.isEmpty() && rows.get(0).getClass().equals(entityInfo.getEntityClass());
		if(!isSame) {
			List entities = new ArrayList();
			// Rows are removed from the front, so the caller's list is empty afterwards.
			while(!rows.isEmpty()) {
				Object row = rows.remove(0);
				if(row.getClass().isArray()) {
					item = (Object[]) row;
				} else {
					// A non-array row comes from a single-column select and is wrapped so valueOf
					// can index it.
					item = new Object[] { row };
				}
				// Resource select		
				EntityNative.Select select = selects.get(0);
				Object entity = valueOf(select, item);
				trxManagerInfo.loadLazy(entity, entityInfo.getEntityClass(), load);
				// Joins
				for(int i = 1; i < selects.size(); i++) {
					select = selects.get(i);
					if(select.getStore() != null) {
						Object child = valueOf(select, item);
						trxManagerInfo.loadLazy(child, select.getEntityInfo().getEntityClass());
						select.getStore().setValue(entity, child);
					}
				}
				entities.add(entity);
			}	
			return entities;
		} else {
			trxManagerInfo.loadLazy(rows, entityInfo.getEntityClass(), load);
			return rows;
		}
	}
	
	/**
	 * Each order is a field path, with a leading "-" for descending. For "-customer.name", with a
	 * join keyed "customer" whose join name is "customer" and whose alias is "c", the output is
	 * "c.name desc". Terms are joined by commas. With null or empty orders, the order clause is
	 * left as it was.
	 */
	static void orderOf(List<String> orders, CrudSelect0.Ql hql, String alias, Map<String, CrudSelect0.SelectJoin> selectJoins) {
		if(orders != null && !orders.isEmpty()) {
			StringBuilder orderQL = new StringBuilder();
			for(String order : orders) {
				boolean asc = true;
				if(order.startsWith("-")) {
					asc = false;
					order = order.substring(1);
				}
				// Orders are copied into the query text, so only dot-separated Java identifiers
				// pass.
				if(!isFieldPath(order)) {
					throw FrameworkUtil.exception("Invalid order: " + order);
				}
				int idx = order.indexOf(".");
				if(idx != -1) {
					CrudSelect0.SelectJoin selectJoin = orderJoin(selectJoins, order);
					if(selectJoin != null) {
						orderQL.append(selectJoin.getAlias())
						.append(order.substring(selectJoin.getJoin().getName().length()));
					} else {
						orderQL.append(EntityHelper.aliasField(alias, order));
					}
				} else {
					orderQL.append(EntityHelper.aliasField(alias, order));
				}
				orderQL.append(" ").append(asc ? "asc" : "desc").append(",");				
			}
			if(orderQL.length() != 0) {
				// Drops the trailing comma left after the last term.
				orderQL.deleteCharAt(orderQL.length() - 1);
				hql.setOrder("order by " + orderQL.toString());
			}
		}
	}
	
	private static boolean isFieldPath(String path) {
		if(path.isEmpty()) {
			return false;
		}
		// The -1 limit keeps trailing empty parts, so "a." and "a..b" are rejected like "".
		for(String part : path.split("\\.", -1)) {
			if(part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0)) || Character.isIdentifierIgnorable(part.charAt(0))) {
				return false;
			}
			for(int i = 1; i < part.length(); i++) {
				char c = part.charAt(i);
				if(!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns the first join whose key followed by a dot prefixes the order. If several keys
	 * match, the map's iteration order decides.
	 */
	private static CrudSelect0.SelectJoin orderJoin(Map<String, CrudSelect0.SelectJoin> selectJoins, String order) {
		if(null != selectJoins && !selectJoins.isEmpty()) {
			for(Map.Entry<String, CrudSelect0.SelectJoin> entry : selectJoins.entrySet()) {
				if(order.startsWith(entry.getKey() + ".")) {
					return entry.getValue();
				}
			}
		}
		return null;
	}
	
	static List queryOf(
		final EntityInfo entityInfo,
		final List<EntityNative.Select> selects, 
		final CrudSelect0.Ql hql, 
		final List<Object> parameters, 
		final CrudSelect0.StartLimit startLimit, 
		final List<String> load
	) {
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		return trxManagerInfo.transaction(new SessionCallable<List>() {
			@Override
			public List call(Session session) throws Exception {
				Query query = DepreHelper.createQuery(session, hql.getSelect() 
					+ " " + hql.getFrom() 
					+ " " + hql.getWhere() 
					+ " " + hql.getOrder()
				);
				// Query positions are one-based, so list index 0 binds to position 1.
				for(int i = 0; i < parameters.size(); i++) {
					query.setParameter(i + 1, parameters.get(i));
				}		
				query.setFirstResult(startLimit.getStart());
				query.setMaxResults(startLimit.getLimit());	
				List rows = query.getResultList();
				// Mapping runs inside the transaction callback, so lazy loading happens while the
				// session is open.
				return entitesOf(rows, entityInfo, selects, load);
			}
		});			
	}
	
	static String inIds(List<Object> ids, EntityInfo entityInfo, String alias, List<Object> parameters, Integer startIndex) {
		return EntityHelper.generateInIdsQuery(ids, entityInfo, alias, parameters, startIndex);
	}
	
	static void filter(
			Filter filter, 
			EntityInfo entityInfo,
			String alias,
			CrudSelect0.Ql hql,
			List<Object> parameters,
			Map<String, CrudSelect0.SelectJoin> selectJoins
	) {
		// A leaf writes the logic word in front of its own condition, and a group writes it in
		// front of its parentheses.
		String logic = " " + filter.getLogical().name().toLowerCase();
		StringBuilder query = new StringBuilder(hql.getWhere());
		if(null == filter.getFilters() || filter.getFilters().isEmpty()) {
			Assert.notNull(filter.getField(), "Filter field is required");
			EntityInfo infoEntity = entityInfo;
			String idql = "";
			String field = filter.getField();
			if(!isFieldPath(field)) {
				throw FrameworkUtil.exception("Invalid filter field: " + field);
			}
			int idx = field.indexOf(".");
			if(idx != -1) {
				String fnam = field.substring(0, idx);
				// If the first segment names a select join, the rest of the path is aliased on the
				// join, and field info comes from the joined entity. Otherwise the whole path is
				// aliased on the root alias.
				CrudSelect0.SelectJoin selectJoin = selectJoins.get(fnam);
				if(null != selectJoin) {
					infoEntity = selectJoin.getJoin().getEntityInfo();
					idql = EntityHelper.aliasField(selectJoin.getAlias(), field.substring(idx + 1)); 
					field = field.substring(idx + 1);
				} else {
					idql = EntityHelper.aliasField(alias, field);					
				}
			} else {
				idql = EntityHelper.aliasField(alias, field);
			}
			Condition condition = filter.getCondition();
			List<Object> lvals = new ArrayList<Object>();
			if(filter.getValues() != null) {
				FieldInfo fieldInfo = EntityHelper.getFieldInfo(infoEntity, field);
				// Values go through the field's converter only when the condition allows
				// conversion and the field has one. Otherwise they are passed as given.
				if(condition.isConvert() && null != fieldInfo && null != fieldInfo.getConverter()) {
					for(Object ivalue : filter.getValues()) {
						Object ovalue = fieldInfo.getConverter().convert(ivalue);
						lvals.add(ovalue);
					}
				} else {
					for(Object ivalue : filter.getValues()) {
						lvals.add(ivalue);
					}					
				}
			}
			try {
				// Passing parameters.size() as the start index lets the builder number new
				// placeholders after those already bound.
				Condition.QueryParameters queryAndParameters = condition.getBuilder().build(false, logic, parameters.size(), idql, lvals.toArray());
				query.append(queryAndParameters.getQuery());
				parameters.addAll(queryAndParameters.getParameters());
				hql.setWhere(query.toString());
			} catch(Exception e) {
				// Any build failure is reported with the filter serialized in the message.
				throw FrameworkUtil.exception("Invalid filter: " + CrudHelper0.writeAsString(filter));
			}	
		} else {
			// Nested filters are grouped in parentheses
			String neutral = "or".equalsIgnoreCase(filter.getFilters().iterator().next().getLogical().name()) ? "1=0" : "1=1";
			query.append(" ").append(logic).append(" (" + neutral + " ");
			for(Filter child : filter.getFilters()) {
				// Each recursive call reads and rewrites hql's where clause, so the builder is
				// stored before the call and reloaded after it.
				hql.setWhere(query.toString());
				filter(child, entityInfo, alias, hql, parameters, selectJoins);
				query = new StringBuilder(hql.getWhere());
			}
			query.append(") ");
			hql.setWhere(query.toString());		
		}			
	}
	
	@SuppressWarnings("unchecked")
	static Object single(
		EntityInfo entityInfo, 
		String alias, 
		CrudRequest crudRequest, 
		List<EntityNative.Select> selects, 
		CrudSelect0.Ql hql, 
		List<Object> parameters,
		Map<String, CrudSelect0.SelectJoin> selectJoins,
		boolean unique
	) {
		Object entity = null; 
		// Only the first id is used. Without one, the request's orders and filters select the row.
		Object idValue = crudRequest.getIds() != null && !crudRequest.getIds().isEmpty() ? crudRequest.getIds().get(0) : null;
		if(idValue != null) {
			IdInfo idInfo = entityInfo.getIdInfo();
			if(EntityIdType.COMPOSITE == idInfo.getIdType()) {
				try {
					for(String name : idInfo.getFields()) {
						FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
						// A composite id adds one equality filter for each id field, reading that
						// field's value from the id object.
						filter(Filter.and(name, Condition.EQUAL, new Object[] { fieldInfo.getValue(idValue) }), entityInfo, alias, hql, parameters, selectJoins);
					}
				} catch(Exception e) {
					throw new RuntimeException(e);
				}
			} else {
				filter(Filter.and(idInfo.getFields().iterator().next(), Condition.EQUAL, new Object[] { idValue }), entityInfo, alias, hql, parameters, selectJoins);
			}	
			// Fetching up to two rows lets a second row show that the result is not unique. With
			// no match, null is returned. Orders are not applied on the id path.
			List data = queryOf(entityInfo, selects, hql, parameters, CrudSelect0.StartLimit.of(0, 2, 2), crudRequest.getLoads());
			if(data != null && !data.isEmpty()) {
				if(unique && data.size() > 1) {
					throw FrameworkUtil.exception("Multiple data result");
				}
				entity = data.get(0);
			}
		} else {
			orderOf(crudRequest.getOrders(), hql, alias, selectJoins);
			List<Filter> filters = crudRequest.getFilters();
			if(filters != null && !filters.isEmpty()) {		
				for(Filter filter : filters) {
					filter(filter, entityInfo, alias, hql, parameters, selectJoins);	
				}				
			}
			// Only the first row is returned, unless unique is set and a second row exists.
			List data = queryOf(entityInfo, selects, hql, parameters, CrudSelect0.StartLimit.of(0, 2, 2), crudRequest.getLoads());
			if(data != null && !data.isEmpty()) {
				if(unique && data.size() > 1) {
					throw FrameworkUtil.exception("Multiple data result");
				}
				entity = data.get(0);
			}	
		}
		return entity;					
	}	
	
}
