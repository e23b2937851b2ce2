package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityNative;
import net.alsazo.springboot.entity.EntitySoftDelete;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.Result;

import org.hibernate.Session;
import org.hibernate.query.Query;

/**
 * The base HQL and its parameters are built once in of(). Every query method works on copies, so
 * per-call filters, ids and order never accumulate on the shared state.
 */
final class CrudSelectEntity implements CrudSelect {
	
	EntityInfo entityInfo;
	String alias;
	List<EntityNative.Select> selects;
	InternalClass.SelectJoins selectJoins;
	
	/**
	 * Default cap, replaced only by a positive maxLimit property.
	 */
	private Integer maxLimit = 100;
	private CrudRequest crudRequest;
	private InternalClass.Ql hql;
	private List<Object> parameters;
	
	private CrudSelectEntity() {}
	
	@Override
	public void destroy() {
		entityInfo = null;
		alias = null;
		selects = null;
		maxLimit = null;
		crudRequest = null;
		hql = null;
		parameters = null;
		selectJoins = null;
	}
	
	static CrudSelectEntity of(CrudRequest crudRequest) {
		CrudSelectEntity crudSelect = new CrudSelectEntity();
		crudSelect.crudRequest = crudRequest; 
		crudSelect.entityInfo = crudRequest.getProperties().getEntityInfo();
		crudSelect.selects = new ArrayList<>();
		crudSelect.hql = new InternalClass.Ql();
		
		final List<Object> parameters = new ArrayList<>();
		final Integer maxLimit = crudRequest.getProperties().getMaxLimit();
		
		if (maxLimit != null && maxLimit > 0) {
			crudSelect.maxLimit = maxLimit;
		}
		
		// The HQL entity name is the class simple name.
		final StringBuilder fromQl = new StringBuilder("from ").append(crudSelect.entityInfo.getEntityClass().getSimpleName()).append(" ");
		
		final List<Join> cjoins = crudRequest.getJoins();
		final boolean hasJoin = cjoins != null && !cjoins.isEmpty();
		
		crudSelect.selectJoins = new InternalClass.SelectJoins();
		
		// The alias exists only when joins are present. Without joins, fields are referenced
		// unqualified.
		crudSelect.alias = hasJoin ? "a0" : null;
		int idxSelect = 0;
		
		final StringBuilder selectQl = new StringBuilder();
		
		// CrudSelectEntity, fields
		idxSelect = CrudSelectEntity0.fields(idxSelect, crudSelect, selectQl, hasJoin, crudRequest.getFields(), crudRequest.getExcludes());
		
		// CrudSelectEntity, joins
		if (hasJoin) {
			CrudSelectEntity0.joins(idxSelect, crudSelect, selectQl, fromQl, cjoins, parameters);
		}
		
		crudSelect.hql.setSelect(selectQl.toString());
		crudSelect.hql.setFrom(fromQl.toString().trim());
		
		final StringBuilder whereQl = new StringBuilder("where ");

		final Boolean isIgnoreSoftDelete = EntitySoftDelete.isIgnore();
		// The deletedOn filter applies to soft-delete entities unless EntitySoftDelete.isIgnore()
		// is TRUE. Null or FALSE keep the filter.
		final boolean isSoftDelete = EntitySoftDelete.class.isAssignableFrom(crudSelect.entityInfo.getEntityClass()) &&
			(isIgnoreSoftDelete == null || !Boolean.TRUE.equals(isIgnoreSoftDelete));
		
		if (isSoftDelete) {
			whereQl.append(EntityHelper.aliasField(crudSelect.alias, "deletedOn")).append(" is null ");	
		} else {
			// An always-true clause lets every later condition be appended with " and ".
			whereQl.append("1=1 ");
		}

		crudSelect.hql.setWhere(whereQl.toString());
		
		if (crudRequest.getSpesifics() != null) {
			for (Filter filter : crudRequest.getSpesifics()) {
				CrudSelectEntity0.filter(filter, crudSelect.entityInfo, crudSelect.alias, crudSelect.hql, parameters, crudSelect.selectJoins);
			}
		}

		// Frozen so a call cannot alter the shared base. Query methods copy it before adding their
		// own values.
		crudSelect.parameters = Collections.unmodifiableList(parameters);
		
		return crudSelect;
	}
	
	@Override
	public Result page() {
		return entityInfo.getTrxManagerInfo().transaction((SessionCallable<Result>) session -> {
			Page page = page(session);
			return Result.success(page);
		});
	}

	@Override
	public Page page(Session session) {
		try {
			// Works on a copy. Appending filters to hql directly would carry them into every later
			// call.
			InternalClass.Ql oHql = CrudHelper0.copy(hql, InternalClass.Ql.class);
			List<Object> oParameters = new ArrayList<>(parameters);
			InternalClass.StartLimit startLimit = InternalClass.StartLimit.of(crudRequest, maxLimit);
			
			// filter
			List<Filter> filters = crudRequest.getFilters();
			ObjectHelper.runIf(filters != null && !filters.isEmpty(), () -> {
				for (Filter filter : filters) {
					CrudSelectEntity0.filter(filter, entityInfo, alias, oHql, oParameters, selectJoins);
				}
			});
			
			// id
			final String inIds = CrudSelectEntity0.inIds(crudRequest.getIds(), entityInfo, alias, oParameters, 1);
			// The id condition is added only when ids were given.
			ObjectHelper.runIf(!inIds.isEmpty(), () -> oHql.setWhere(oHql.getWhere() + " and " + inIds));
			
			// order
			CrudSelectEntity0.orderOf(crudRequest.getOrders(), oHql, alias, selectJoins);
			
			page(session, startLimit, oHql, oParameters, crudRequest);
			
			return startLimit.getPage();
		} catch (Exception e) {
			throw ResultRuntimeException.of(e);
		}
	}

	private void page(Session session, InternalClass.StartLimit startLimit, InternalClass.Ql oHql, List<Object> oParameters, CrudRequest oCrudRequest) throws Exception {
		
		final Page page = startLimit.getPage();
		// The count query runs only when the page asks for it.
		if (Boolean.TRUE.equals(page.getCount())) {

			// Count uses only from and where, so select and order do not affect the total.
			final Query query = EntityHelper.createQuery(session, "select count(1) " + oHql.getFrom() + " " + oHql.getWhere());
			for (int i = 0; i < oParameters.size(); i++) {
				// Positional parameters are 1-based. List order must match the order the
				// placeholders were appended in select, from and where.
				query.setParameter(i + 1, oParameters.get(i));
			}
			// Goes through the string form so any numeric type the count returns becomes a Long.
			final Long records = Long.valueOf(query.getSingleResult() + "");
			page.setRecords(records);
			
			// No need to continue querying for data if the number is 0 
			if (records == 0) {
				// With zero records the data query is skipped, and page data is left unset.
				return;
			}
			
		}
		
		Query query = EntityHelper.createQuery(session, oHql.getSelect() + " " + oHql.getFrom() + " " + oHql.getWhere() + " " + oHql.getOrder());
		for (int i = 0; i < oParameters.size(); i++) {
			query.setParameter(i + 1, oParameters.get(i));
		}
		
		query.setFirstResult(startLimit.getStart());
		query.setMaxResults(startLimit.getLimit());

		final List rows = query.getResultList();
		// construct to entity
		final List data = CrudSelectEntity0.entitesOf(rows, entityInfo, selects, oCrudRequest.getLoads());
		
		page.setData(data);
	}
	
	@Override
	public Result list() {
		return entityInfo.getTrxManagerInfo().transaction((SessionCallable<Result>) session -> {
			List list = list(session);
			return Result.success(list);
		});
	}

	@Override
	public List list(Session session) {
		try {
			InternalClass.Ql oHql = CrudHelper0.copy(hql, InternalClass.Ql.class);
			List<Object> oParameters = new ArrayList<>(parameters);
			InternalClass.StartLimit startLimit = InternalClass.StartLimit.of(crudRequest, maxLimit);

			// filter
			List<Filter> filters = crudRequest.getFilters();
			ObjectHelper.runIf(filters != null && !filters.isEmpty(), () -> {
				for (Filter filter : filters) {
					CrudSelectEntity0.filter(filter, entityInfo, alias, oHql, oParameters, selectJoins);
				}
			});
			
			// id
			final String inIds = CrudSelectEntity0.inIds(crudRequest.getIds(), entityInfo, alias, oParameters, 1);
			ObjectHelper.runIf(!inIds.isEmpty(), () -> oHql.setWhere(oHql.getWhere() + " and " + inIds));
			
			// order
			CrudSelectEntity0.orderOf(crudRequest.getOrders(), oHql, alias, selectJoins);
			
			Query query = EntityHelper.createQuery(session, oHql.getSelect() + " " + oHql.getFrom() + " " + oHql.getWhere() + " " + oHql.getOrder());
			for (int i = 0; i < oParameters.size(); i++) {
				query.setParameter(i + 1, oParameters.get(i));
			}
			
			query.setFirstResult(startLimit.getStart());
			query.setMaxResults(startLimit.getLimit());

			final List rows = query.getResultList();
			// construct to entity
			return CrudSelectEntity0.entitesOf(rows, entityInfo, selects, crudRequest.getLoads());
		} catch (Exception e) {
			throw ResultRuntimeException.of(e);
		}
	}
	
	@Override
	public Result single() {
		return entityInfo.getTrxManagerInfo().transaction((SessionCallable<Result>) session -> {
			Object entity = single(session);
			return Result.success(entity);
		});
	}

	@Override
	public Object single(Session session) {
		try {
			InternalClass.Ql oHql = CrudHelper0.copy(hql, InternalClass.Ql.class);
			List<Object> oParameters = new ArrayList<>(parameters);
			
			// single and unique share one path. Only the last flag differs.
			return CrudSelectEntity0.single(session, this, crudRequest, oHql, oParameters, false);
		} catch (Exception e) {
			throw ResultRuntimeException.of(e);
		}
	}
	
	@Override
	public Result unique() {
		return entityInfo.getTrxManagerInfo().transaction((SessionCallable<Result>) session -> {
			Object entity = unique(session);
			return Result.success(entity);
		});
	}

	@Override
	public Object unique(Session session) {
		try {
			InternalClass.Ql oHql = CrudHelper0.copy(hql, InternalClass.Ql.class);
			List<Object> oParameters = new ArrayList<>(parameters);
			
			return CrudSelectEntity0.single(session, this, crudRequest, oHql, oParameters, true);
		} catch (Exception e) {
			throw ResultRuntimeException.of(e);
		}
	}
	
	@Override
	public Result map() {
		return entityInfo.getTrxManagerInfo().transaction((SessionCallable<Result>) session -> {
			Map map = map(session);
			return Result.success(map);
		});
	}

	@Override
	public Map map(Session session) {
		// Built from list(), so the same start and limit apply and the map holds at most one page
		// of rows.
		List data = list(session);
		return CrudSelect0.listToMap(data, entityInfo, crudRequest);
	}

}
