/*
 * Builds a native SQL select for one entity from a CrudRequest and runs it as a page, a list, a
 * single row, a unique row or a map. The factory of assembles the select, from and where clauses
 * and the specific filters once. page, list, single and unique each copy that base SQL and its
 * parameter list, then add the per-call filters, id restriction and ordering before executing
 * through EntityNative. Each query has a Result variant that opens its own transaction through the
 * entity's TrxManagerInfo, and a variant that runs in a session the caller passes in. After
 * destroy every field is null and the instance can no longer be queried.
 */
package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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

final class CrudSelectNative implements CrudSelect {

	/**
	 * Join state created empty in of and handed to every filter and orderOf call, including those
	 * made by later queries on this instance.
	 */
	InternalClass.SelectJoins selectJoins;
	
	EntityInfo entityInfo;
	/**
	 * Alias used to qualify columns: "a0" when the request has joins, otherwise an empty string.
	 */
	String alias;	
	/**
	 * Starts empty in of and is later passed with the raw rows to EntityNative.entitesOf, which
	 * produces the returned data.
	 */
	List<EntityNative.Select> selects;
	
	/**
	 * Row cap given to StartLimit on every query; it stays 100 unless the request properties
	 * supply a positive value.
	 */
	private Integer maxLimit = 100;
	
	private CrudRequest crudRequest;
	
	/**
	 * Base SQL shared by all calls. Query methods work on a copy, so per-call additions never
	 * build up here.
	 */
	private InternalClass.Ql sql;
	/**
	 * Parameters collected while building the base SQL and made unmodifiable at the end of of.
	 * Each query copies them into a mutable list before adding its own.
	 */
	private List<EntityNative.Parameter> parameters;
	
	private CrudSelectNative() {}		
	
	/**
	 * Nulls every field, so any query called on this instance afterwards fails.
	 */
	@Override
	public void destroy() {
		entityInfo		= null;
		alias			= null;
		selects			= null;
		maxLimit		= null;
		crudRequest		= null;
		sql				= null;
		parameters		= null;
		selectJoins		= null;
	}
	
	static CrudSelectNative of(final CrudRequest crudRequest) {
		final CrudSelectNative crudSelect = new CrudSelectNative();
		crudSelect.crudRequest	= crudRequest;
		crudSelect.entityInfo	= crudRequest.getProperties().getEntityInfo();
		crudSelect.selects		= new ArrayList<>();		
		crudSelect.sql			= new InternalClass.Ql();
		final List<EntityNative.Parameter> parameters = new ArrayList<>();
		
		// properties
		final Integer maxLimit = crudRequest.getProperties().getMaxLimit();
		// A null, zero or negative limit keeps the default of 100. For example, a configured 500
		// replaces it, while a configured 0 does not.
		if (maxLimit != null && maxLimit > 0) {
			crudSelect.maxLimit = maxLimit;
		}
		
		// joins			
		final StringBuilder fromQl = new StringBuilder("from ").append(EntityNative.tableReplica(crudSelect.entityInfo, crudRequest.getReplica())).append(" ");
		final List<Join> cjoins = crudRequest.getJoins();
		final boolean hasJoin = (cjoins != null && !cjoins.isEmpty());		
		crudSelect.selectJoins = new InternalClass.SelectJoins();
		crudSelect.alias = (hasJoin ? "a0" : "");		
		
		// select
		int idxSelect = 0;
		final StringBuilder selectQl = new StringBuilder();
		// Selected columns are appended first. The index the fields step returns is passed on, so
		// the joins step continues from there.
		idxSelect = CrudSelectNative0.fields(
			idxSelect, 
			crudSelect, 
			selectQl,
			crudRequest.getFields(), 
			crudRequest.getExcludes()
		);
		
		// Joins may add parameters, so theirs come before any added by the specific filters below.
		// The parameter list grows in the same order the SQL fragments are written.
		if (hasJoin) {
			CrudSelectNative0.joins(
				idxSelect, 
				crudSelect, 
				selectQl,
				fromQl, 
				cjoins, 
				parameters
			);
		}
		crudSelect.sql.setSelect(selectQl.toString());
		// Trimmed because the from builder can end with a trailing space.
		crudSelect.sql.setFrom(fromQl.toString().trim()); 
		
		// where
		final EntityInfo sourceEntityInfo = crudSelect.entityInfo;
		final StringBuilder whereQl = new StringBuilder("where ");
		final Boolean isIgnoreSoftDelete = EntitySoftDelete.isIgnore();
		// Soft-deleted rows are hidden only when the entity class implements EntitySoftDelete and
		// the ignore flag is not TRUE. A null flag counts as not ignoring.
		final boolean isSoftDelete = EntitySoftDelete.class.isAssignableFrom(sourceEntityInfo.getEntityClass()) && 
			(isIgnoreSoftDelete == null || !Boolean.TRUE.equals(isIgnoreSoftDelete));
		if (isSoftDelete) {
			whereQl.append(EntityNative.aliasColumn(crudSelect.alias, "deleted_on")).append(" is null ");
		} else {
			// An always-true condition keeps the where clause non-empty, so later restrictions can
			// be appended as " and ...", as page and list do with the id restriction.
			whereQl.append("1=1 ");
		}
		crudSelect.sql.setWhere(whereQl.toString());
				
		// specifics
		if (crudRequest.getSpesifics() != null) {
			// Specific filters are written into the base SQL once, whereas request filters are
			// applied again on each query.
			for (final Filter filter : crudRequest.getSpesifics()) {
				CrudSelectNative0.filter(
					filter, 
					sourceEntityInfo, 
					crudSelect.alias, 
					crudSelect.sql, 
					parameters, 
					crudSelect.selectJoins
				);
			}
		}	
		crudSelect.parameters = Collections.unmodifiableList(parameters);
		return crudSelect;
	}
	
	@Override
	public Result page() {
		// Runs page(Session) inside a transaction opened by the entity's transaction manager and
		// wraps the page in a successful Result.
		return entityInfo.getTrxManagerInfo().transaction((SessionCallable<Result>) session -> {
			final Page page = page(session);
			return Result.success(page); 
		});
	}
	
	@Override
	public Page page(final Session session) {
		try {
			
			// Working copies keep this call's filters, ids and order out of the shared base SQL
			// and parameters, so one instance can run several queries.
			final InternalClass.Ql oSql 			= CrudHelper0.copy(sql, InternalClass.Ql.class);
			final List<EntityNative.Parameter> oParameters	= new ArrayList<>(parameters);
			final InternalClass.StartLimit startLimit = InternalClass.StartLimit.of(crudRequest, maxLimit);
			
			// crudRequest.filters
			final List<Filter> filters = crudRequest.getFilters();
			ObjectHelper.runIf(filters != null && !filters.isEmpty(), () -> {
				for (final Filter filter : filters) {
					CrudSelectNative0.filter(filter, entityInfo, alias, oSql, oParameters, selectJoins);
				}
			});			
			
			// crudRequest.ids
			final String inIds = CrudSelectNative0.inIds(crudRequest.getIds(), entityInfo, alias, oParameters, 1);
			ObjectHelper.runIf(!inIds.isEmpty(), () -> oSql.setWhere(oSql.getWhere() + " and " + inIds));
			
			// crudRequest.orders	
			CrudSelectNative0.orderOf(
				entityInfo, 
				crudRequest.getOrders(), 
				oSql, 
				alias, 
				selectJoins
			);
			
			// page
			final Page page = startLimit.getPage();
			// Counting is optional. The count query uses only the from and where clauses, and a
			// total of zero returns the page without running the data query.
			if (Boolean.TRUE.equals(page.getCount())) {
				final Query<?> query = EntityNative.queryOf(
					session, 
					"select count(1) " + oSql.getFrom() + " " + oSql.getWhere(), 
					oParameters
				);
				// The count is converted through its string form, so whatever numeric type the
				// driver returns ends up as a Long.
				final Long records = Long.valueOf(query.getSingleResult() + "");
				page.setRecords(records);
				if (records == 0) {
					return page;
				}
			}			
			
			// data
			final List rows = EntityNative.queryOf(
				session, 
				oSql.getSelect() + " " + oSql.getFrom() + " " + oSql.getWhere() + " " + oSql.getOrder(),
				oParameters,
				startLimit.getStart(),
				startLimit.getLimit()
			).getResultList();
			final List<?> data = EntityNative.entitesOf(rows, session, this.entityInfo, this.selects, crudRequest.getLoads());
			page.setData(data);
			
			return page;
		} catch (Exception e) {
			// Any failure, including query errors, is rethrown as a ResultRuntimeException.
			throw ResultRuntimeException.of(e);
		}
	}	
	
	@Override	
	public Result list() {
		return entityInfo.getTrxManagerInfo().transaction((SessionCallable<Result>) session -> {
			final List list = list(session);
			return Result.success(list); 
		});		
	}

	/**
	 * Follows the same steps as page(Session) but has no count query or Page wrapper; the
	 * converted rows are returned directly.
	 */
	@Override
	public List list(final Session session) {
		try {
			final InternalClass.Ql oSql 			= CrudHelper0.copy(sql, InternalClass.Ql.class);
			final List<EntityNative.Parameter> oParameters	= new ArrayList<>(parameters);
			final InternalClass.StartLimit startLimit = InternalClass.StartLimit.of(crudRequest, maxLimit);
			
			// crudRequest.filters
			final List<Filter> filters = crudRequest.getFilters();
			ObjectHelper.runIf(filters != null && !filters.isEmpty(), () -> {
				for (final Filter filter : filters) {
					CrudSelectNative0.filter(filter, entityInfo, alias, oSql, oParameters, selectJoins);
				}
			});
			
			// crudRequest.ids
			final String inIds = CrudSelectNative0.inIds(crudRequest.getIds(), entityInfo, alias, oParameters, 1);
			ObjectHelper.runIf(!inIds.isEmpty(), () -> oSql.setWhere(oSql.getWhere() + " and " + inIds));
			
			// crudRequest.orders
			CrudSelectNative0.orderOf(
				entityInfo, 
				crudRequest.getOrders(), 
				oSql, 
				alias, 
				selectJoins
			);
			
			// data
			final List rows = EntityNative.queryOf(
				session, 
				oSql.getSelect() + " " + oSql.getFrom() + " " + oSql.getWhere() + " " + oSql.getOrder(),
				oParameters,
				startLimit.getStart(),
				startLimit.getLimit()
			).getResultList();
			
			return EntityNative.entitesOf(rows, session, this.entityInfo, this.selects, crudRequest.getLoads());
		} catch (Exception e) {
			throw ResultRuntimeException.of(e);
		}
	}
	
	@Override
	public Result single() {
		return entityInfo.getTrxManagerInfo().transaction((SessionCallable<Result>) session -> {
			final Object entity = single(session);
			return Result.success(entity); 
		});
	}
	
	@Override
	public Object single(final Session session) {
		try {
			final InternalClass.Ql oSql 			= CrudHelper0.copy(sql, InternalClass.Ql.class);
			final List<EntityNative.Parameter> oParameters	= new ArrayList<>(parameters);
			// single and unique differ only in the final flag passed to CrudSelectNative0.single.
			return CrudSelectNative0.single(
				session, 
				entityInfo, 
				crudRequest, 
				selects, 
				oSql, 
				oParameters, 
				selectJoins, 
				alias,
				false
			);
		} catch (Exception e) {
			throw ResultRuntimeException.of(e);
		}
	}	
	
	@Override
	public Result unique() {
		return entityInfo.getTrxManagerInfo().transaction((SessionCallable<Result>) session -> {
			final Object entity = unique(session);
			return Result.success(entity); 
		});
	}
	
	@Override
	public Object unique(final Session session) {
		try {
			final InternalClass.Ql oSql 			= CrudHelper0.copy(sql, InternalClass.Ql.class);
			final List<EntityNative.Parameter> oParameters	= new ArrayList<>(parameters);
			return CrudSelectNative0.single(
				session, 
				entityInfo, 
				crudRequest, 
				selects, 
				oSql, 
				oParameters, 
				selectJoins, 
				alias,
				true
			);
		} catch (Exception e) {
			throw ResultRuntimeException.of(e);
		}
	}	
	
	@Override
	public Result map() {
		return entityInfo.getTrxManagerInfo().transaction((SessionCallable<Result>) session -> {
			final Map map = map(session);
			return Result.success(map);
		});
	}
	
	@Override
	public Map map(final Session session) {
		// Runs the full list query and reshapes its result with CrudSelect0.listToMap. Failures
		// arrive already wrapped by list(Session).
		final List data = list(session);
		return CrudSelect0.listToMap(data, entityInfo, crudRequest);
	}	

}
