/*
 * Builds and runs HQL select queries for one entity from a CrudRequest. The factory `of` composes
 * a base select, from and where clause plus positional parameters once, including joins,
 * soft-delete and "spesifics" restrictions. Each read method then works on a copy of that base: it
 * appends the request filters, id restrictions and ordering, runs the query through a Hibernate
 * Session and rebuilds entity objects from the result rows. The no-argument methods run their
 * Session variants inside the entity's transaction manager and wrap the outcome in a Result.
 * Where-clause text and the parameter list must grow together, because parameters are bound as ?1,
 * ?2… in list order.
 */
package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.crud.InternalClass.ItemJoin;
import net.alsazo.springboot.crud.InternalClass.Ql;
import net.alsazo.springboot.crud.InternalClass.SelectJoins;
import net.alsazo.springboot.crud.InternalClass.StartLimit;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityNative;
import net.alsazo.springboot.entity.EntitySoftDelete;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringSet;

import org.hibernate.Session;
import org.hibernate.query.Query;

final class CrudSelectEntity implements CrudSelect {
	
	/**
	 * Metadata of the root entity, taken from the request properties; it drives field lookups, id
	 * handling and soft-delete detection.
	 */
	EntityInfo entityInfo;
	/**
	 * "a0" when the request has joins, otherwise null; joined entities get a1, a2… in join order.
	 */
	String alias;
	/**
	 * One Select per entity that contributes columns, in column order. Each one records the first
	 * column index it reads from a result row; the root entity, when present, is always first.
	 */
	List<EntityNative.Select> selects;
	/**
	 * Registered joins looked up by join name, so "joinName.field" paths in filters and orders
	 * resolve to that join's alias.
	 */
	InternalClass.SelectJoins selectJoins;
	
	/**
	 * Row cap handed to StartLimit; replaced in `of` only by a positive configured maxLimit.
	 */
	private Integer maxLimit = 100;
	private CrudRequest crudRequest;
	/**
	 * Base query parts built once in `of`; read methods copy it before appending, so repeated
	 * calls never accumulate clauses.
	 */
	private InternalClass.Ql hql;
	/**
	 * Base positional parameters from join relation constants and spesifics filters, made
	 * unmodifiable; read methods copy it before adding more.
	 */
	private List<Object> parameters;
	
	private CrudSelectEntity() {}
	
	/**
	 * Drops every reference held by this instance; any read method called afterwards would
	 * dereference null fields.
	 */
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
		
		// The entity's simple class name is used as the HQL entity name; the trailing space lets
		// the alias and joins follow directly.
		final StringBuilder fromQl = new StringBuilder("from ").append(crudSelect.entityInfo.getEntityClass().getSimpleName()).append(" ");
		
		final List<Join> cjoins = crudRequest.getJoins();
		final boolean hasJoin = cjoins != null && !cjoins.isEmpty();
		
		crudSelect.selectJoins = new InternalClass.SelectJoins();
		
		crudSelect.alias = hasJoin ? "a0" : null;
		// Running column counter: each selected field or whole-entity column advances it, so joins
		// continue numbering after the root fields.
		int idxSelect = 0;
		
		final StringBuilder selectQl = new StringBuilder();
		
		// CrudSelectEntity, fields
		idxSelect = fields(idxSelect, crudSelect, selectQl, hasJoin, crudRequest.getFields(), crudRequest.getExcludes());
		
		// CrudSelectEntity, joins
		if (hasJoin) {
			// Must run after fields(), because it appends ",alias.field" items to the select
			// clause that fields() opened with "select".
			joins(idxSelect, crudSelect, selectQl, fromQl, cjoins, parameters);
		}
		
		crudSelect.hql.setSelect(selectQl.toString());
		// trim() removes the trailing space left when there is no alias and no join.
		crudSelect.hql.setFrom(fromQl.toString().trim());
		
		final StringBuilder whereQl = new StringBuilder("where ");

		final Boolean isIgnoreSoftDelete = EntitySoftDelete.isIgnore();
		// Soft-delete filtering applies only to entities implementing EntitySoftDelete, and only
		// while the ignore flag is not TRUE.
		final boolean isSoftDelete = EntitySoftDelete.class.isAssignableFrom(crudSelect.entityInfo.getEntityClass()) &&
			(isIgnoreSoftDelete == null || !Boolean.TRUE.equals(isIgnoreSoftDelete));
		
		if (isSoftDelete) {
			whereQl.append(EntityHelper.aliasField(crudSelect.alias, "deletedOn")).append(" is null ");	
		} else {
			// A neutral predicate, so every later fragment can start with " and" or " or" without
			// checking whether it is the first.
			whereQl.append("1=1 ");
		}

		crudSelect.hql.setWhere(whereQl.toString());
		
		// Spesifics become part of the base where clause for every call, unlike getFilters(),
		// which are applied per read call.
		if (crudRequest.getSpesifics() != null) {
			for (Filter filter : crudRequest.getSpesifics()) {
				filter(filter, crudSelect.entityInfo, crudSelect.alias, crudSelect.hql, parameters, crudSelect.selectJoins);
			}
		}

		crudSelect.parameters = Collections.unmodifiableList(parameters);
		
		return crudSelect;
	}
	
	@Override
	public Result page() {
		// Opens a transaction, delegates to page(Session) and wraps the Page in a success Result.
		return entityInfo.getTrxManagerInfo().transaction((SessionCallable<Result>) session -> {
			Page page = page(session);
			return Result.success(page);
		});
	}

	@Override
	public Page page(Session session) {
		try {
			// Works on a copy so the base query stays unchanged for later calls.
			InternalClass.Ql oHql = CrudHelper0.copy(hql, InternalClass.Ql.class);
			List<Object> oParameters = new ArrayList<>(parameters);
			InternalClass.StartLimit startLimit = InternalClass.StartLimit.of(crudRequest, maxLimit);
			
			// filter
			List<Filter> filters = crudRequest.getFilters();
			ObjectHelper.runIf(filters != null && !filters.isEmpty(), () -> {
				for (Filter filter : filters) {
					filter(filter, entityInfo, alias, oHql, oParameters, selectJoins);
				}
			});
			
			// id
			final String inIds = inIds(crudRequest.getIds(), entityInfo, alias, oParameters, 1);
			ObjectHelper.runIf(!inIds.isEmpty(), () -> oHql.setWhere(oHql.getWhere() + " and " + inIds));
			
			// order
			orderOf(crudRequest.getOrders(), oHql, alias, selectJoins);
			
			page(session, startLimit, oHql, oParameters, crudRequest);
			
			return startLimit.getPage();
		} catch (Exception e) {
			throw ResultRuntimeException.of(e);
		}
	}

	private void page(Session session, InternalClass.StartLimit startLimit, InternalClass.Ql oHql, List<Object> oParameters, CrudRequest oCrudRequest) throws Exception {
		
		final Page page = startLimit.getPage();
		// The count query reuses only from and where, dropping select and order, so it counts
		// matching root rows.
		if (Boolean.TRUE.equals(page.getCount())) {

			final Query query = EntityHelper.createQuery(session, "select count(1) " + oHql.getFrom() + " " + oHql.getWhere());
			for (int i = 0; i < oParameters.size(); i++) {
				query.setParameter(i + 1, oParameters.get(i));
			}
			// The single result is converted through its string form, so any numeric type the
			// query returns becomes a Long.
			final Long records = Long.valueOf(query.getSingleResult() + "");
			page.setRecords(records);
			
			// No need to continue querying for data if the number is 0 
			if (records == 0) {
				// With zero records the data query is skipped and the page's data is never set.
				return;
			}
			
		}
		
		Query query = EntityHelper.createQuery(session, oHql.getSelect() + " " + oHql.getFrom() + " " + oHql.getWhere() + " " + oHql.getOrder());
		for (int i = 0; i < oParameters.size(); i++) {
			query.setParameter(i + 1, oParameters.get(i));
		}
		
		// Paging bounds come from StartLimit, which was built from the request and capped by
		// maxLimit.
		query.setFirstResult(startLimit.getStart());
		query.setMaxResults(startLimit.getLimit());

		final List rows = query.getResultList();
		// construct to entity
		final List data = entitesOf(rows, entityInfo, selects, oCrudRequest.getLoads());
		
		// Rows have already been converted to entities with lazy associations loaded as requested
		// by getLoads().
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
					filter(filter, entityInfo, alias, oHql, oParameters, selectJoins);
				}
			});
			
			// id
			final String inIds = inIds(crudRequest.getIds(), entityInfo, alias, oParameters, 1);
			ObjectHelper.runIf(!inIds.isEmpty(), () -> oHql.setWhere(oHql.getWhere() + " and " + inIds));
			
			// order
			orderOf(crudRequest.getOrders(), oHql, alias, selectJoins);
			
			Query query = EntityHelper.createQuery(session, oHql.getSelect() + " " + oHql.getFrom() + " " + oHql.getWhere() + " " + oHql.getOrder());
			for (int i = 0; i < oParameters.size(); i++) {
				query.setParameter(i + 1, oParameters.get(i));
			}
			
			query.setFirstResult(startLimit.getStart());
			query.setMaxResults(startLimit.getLimit());

			final List rows = query.getResultList();
			// construct to entity
			return entitesOf(rows, entityInfo, selects, crudRequest.getLoads());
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
			
			// unique=false: the first of up to two matches is returned without complaint.
			return single(session, this, crudRequest, oHql, oParameters, false);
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
			
			// unique=true: more than one match raises MULTIPLE_DATA_RESULT.
			return single(session, this, crudRequest, oHql, oParameters, true);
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
		// The list is paged like list(), then turned into a map keyed by id or by the configured
		// keys; listToMap empties the list while doing so.
		List data = list(session);
		return CrudSelect0.listToMap(data, entityInfo, crudRequest);
	}
	
	/**
	 * Rebuilds one entity from a projection row. With no fields the whole entity sits at
	 * data[index]; otherwise fields are read from consecutive columns starting there. Example:
	 * index 2 with fields [id, name] reads data[2] into id and data[3] into name. Null columns are
	 * skipped.
	 */
	static Object valueOf(EntityNative.Select select, Object[] data) throws Exception {
		if (select.getFields().isEmpty()) {
			return data[select.getIndex()];
		}
		Object object = select.getEntityInfo().createEntity();
		int i = select.getIndex();
		for (FieldInfo field : select.getFields()) {
			Object value = data[i];
			if (value != null) {
				// Entity-typed values are assigned only when their class fits the field type;
				// other values go through the field's converter first.
				ObjectHelper.callOrElse(Converter.isEntity(field.getConverter()), () -> {
					if (ObjectHelper.isAssignable(field.getType(), value.getClass())) {
						field.setValue(object, value);
					}
					return null;
				}, () -> {
					Object fconv = field.convert(value);
					field.setValue(object, fconv);
					return null;
				});
			}
			i++;
		}
		return object;
	}
	
	static List<Object> entitesOf(
		final List rows,
		final EntityInfo entityInfo,
		final List<EntityNative.Select> selects,
		final StringSet load
	) throws Exception {
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		// If the first row is already an instance of the entity class, no projection was used and
		// rows are returned as they are after lazy loading. An empty list also goes down the
		// projection path, whose loop does nothing.
		boolean isSame = !rows.isEmpty() && rows.get(0).getClass().equals(entityInfo.getEntityClass());
		if (!isSame) {
			List entities = new ArrayList();
			while (!rows.isEmpty()) {
				// Rows are removed from the front as they are consumed, so the caller's list ends
				// up empty.
				Object row = rows.remove(0);
				// A single-column projection arrives as a plain object and is wrapped so valueOf
				// can index it like a multi-column row.
				Object[] item = ObjectHelper.callOrElse (
					row.getClass().isArray(), 
					() -> (Object[])row,
					() -> new Object[] { row })
				;
				
				// The first Select is the root entity; the later ones come from selected joins.
				EntityNative.Select select0 = selects.get(0);
				Object entity = valueOf(select0, item);
				trxManagerInfo.loadLazy(entity, entityInfo.getEntityClass(), load);
				for (int i = 1; i < selects.size(); i++) {
					EntityNative.Select select = selects.get(i);
					ObjectHelper.callIf(select.getStore() != null, () -> {
						Object child = valueOf(select, item);
						trxManagerInfo.loadLazy(child, select.getEntityInfo().getEntityClass());
						// The joined child is stored on the root entity through the join's store
						// field.
						select.getStore().setValue(entity, child);
						return null;
					});
				}
				entities.add(entity);
			}
			return entities;
		}
		trxManagerInfo.loadLazy(rows, entityInfo.getEntityClass(), load);
		return rows;
		
	}
		
	/**
	 * Builds "order by" from entries such as "-name" (descending) or "joinName.field". A prefix
	 * that is not a registered join name is left in the path and aliased to the root. Example:
	 * ["-name", "b.code"] with join b at alias a1 gives the aliasField of a0 and name followed by
	 * desc, then the aliasField of a1 and code followed by asc.
	 */
	static void orderOf(
		final StringSet orders, 
		final Ql hql,
		final String alias,
		final SelectJoins selectJoins
	) {
		if (orders != null && !orders.isEmpty()) {
			StringBuilder orderQL = new StringBuilder();
			for (String order : orders) {
				boolean asc = true;
				if (order.startsWith("-")) {
					asc = false;
					order = order.substring(1); 
				}
				// Each order is validated before it is concatenated into HQL, so only identifier
				// segments reach the query text.
				if (!isFieldPath(order)) {
					final String iOrder = order;
					throw ErrorHelper.exception(() -> StringHelper.format("Invalid order: {}", iOrder));
				}
				int idx = order.indexOf(".");
				if (idx != -1) {
					final String fOrder = order;
					String[] orderJoin = orderJoin(selectJoins, fOrder, idx);
					ObjectHelper.runOrElse(orderJoin != null,
						() -> orderQL.append(EntityHelper.aliasField(orderJoin[0], orderJoin[1])),
						() -> orderQL.append(EntityHelper.aliasField(alias, fOrder))
					);
				} else {
					orderQL.append(EntityHelper.aliasField(alias, order));
				}
				orderQL.append(" ").append(asc ? "asc" : "desc").append(",");
			}
			ObjectHelper.runIf (
				!StringHelper.isEmpty(orderQL), 
				() -> {
					// Removes the trailing comma left after the last entry.
					orderQL.deleteCharAt(orderQL.length() - 1);
					hql.setOrder("order by " + orderQL.toString());
				}
			);
		}
	}
	
	private static boolean isFieldPath(final String path) {
		if (path == null || path.isEmpty()) {
			return false;
		}
		// The -1 limit keeps empty trailing segments, so "a." and "a..b" are rejected; "a.b1"
		// passes, "1a" fails.
		for (String part : path.split("\\.", -1)) {
			if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
				return false;
			}
			for (int i = 1; i < part.length(); i++) {
				if (!Character.isJavaIdentifierPart(part.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}
	
	private static String[] orderJoin(final SelectJoins selectJoins, final String order, int idx) {
		final String str = order.substring(0, idx);
		final ItemJoin itemJoin = selectJoins.getItemJoin(str);
		// Returns {join alias, rest of path}, or null when the prefix is not a join name.
		return itemJoin != null ? new String[] { itemJoin.getAlias(), order.substring(idx + 1) } : null;
	}
	
	/**
	 * Runs the assembled query with the given bounds and converts rows; used by both single
	 * lookups.
	 */
	static List listOf(
		final Session session,
		final EntityInfo entityInfo,
		final List<EntityNative.Select> selects,
		final Ql hql,
		final List<Object> parameters,
		final StartLimit startLimit,
		final StringSet load
	) throws Exception {
		Query query = EntityHelper.createQuery(session, hql.getSelect() + " " + hql.getFrom() + " " + hql.getWhere() + " " + hql.getOrder());
		for (int i = 0; i < parameters.size(); i++) {
			query.setParameter(i + 1, parameters.get(i));
		}
		query.setFirstResult(startLimit.getStart());
		query.setMaxResults(startLimit.getLimit());
		List rows = query.getResultList();
		return entitesOf(rows, entityInfo, selects, load);
	}
	
	static String inIds(
		final List<Object> ids, 
		final EntityInfo entityInfo,
		final String alias,
		final List<Object> parameters,
		final Integer startIndex
	) {
		// Appends id parameters to the list and returns the where fragment, or an empty string
		// when no ids are given.
		return EntityHelper.generateInIdsQuery(ids, entityInfo, alias, parameters, startIndex);
	}
	
	@SuppressWarnings("unlikely-arg-type")
	static void filter (
		final Filter filter,
		final EntityInfo entityInfo,
		final String alias,
		final Ql hql,
		final List<Object> parameters,
		final SelectJoins selectJoins
	) {
		// Connector such as " and" or " or", taken from the filter's Logical value.
		String logic = " " + filter.getLogical().name().toLowerCase();
		StringBuilder query = new StringBuilder(hql.getWhere());
		if (filter.getFilters() != null && !filter.getFilters().isEmpty()) {
			// A group opens a parenthesis starting with 1=0 when its first child is OR and 1=1
			// otherwise, so the first child's connector leaves the result unchanged. Example:
			// children (x OR y) give "(1=0 or x or y)".
			query.append(" ").append(logic).append(Logical.OR.equals(filter.getFilters().iterator().next().getLogical()) ? " (1=0 " : " (1=1 ");
			for (Filter child : filter.getFilters()) {
				// The current text is written back before each recursive call, because the child
				// appends to hql's where clause; it is then re-read.
				hql.setWhere(query.toString());
				filter(child, entityInfo, alias, hql, parameters, selectJoins);
				query = new StringBuilder(hql.getWhere());
			}
			query.append(") ");
			hql.setWhere(query.toString());
			return;
		}
		ErrorHelper.throwBlank(filter.getField(), () -> "Filter field required");
		ErrorHelper.throwIf(!isFieldPath(filter.getField()), () -> StringHelper.format("Invalid filter field: {}", filter.getField()));
		EntityInfo infoEntity = entityInfo;
		String idql = "";
		String field = filter.getField();
		int idx = field.indexOf(".");
		// For "joinName.field" with a registered join, the condition targets the join alias and
		// the field is looked up on the joined entity.
		if (idx != -1) {
			String fnam = field.substring(0, idx);
			ItemJoin itemJoin = selectJoins.getItemJoin(fnam);
			if (itemJoin != null) {
				infoEntity = itemJoin.getJoin().getEntityInfo();
				idql = EntityHelper.aliasField(itemJoin.getAlias(), field.substring(idx + 1));
				field = field.substring(idx + 1);
			} else {
				idql = EntityHelper.aliasField(alias, field);
			}
		} else {
			idql = EntityHelper.aliasField(alias, field);
		}
		Condition condition = filter.getCondition();
		List<Object> lvals = filterValues(filter, infoEntity, condition, field);
		try {
			// parameters.size() is passed so the builder can number new placeholders after the
			// existing ones.
			Condition.QueryParameters queryAndParameters = condition.getBuilder().build(
				false, 
				logic,
				parameters.size(), 
				idql, 
				lvals.toArray()
			);
			query.append(queryAndParameters.getQuery());
			parameters.addAll(queryAndParameters.getParameters());		
		} catch(Exception e) {
			// Any failure from the builder is replaced by an error that includes the filter
			// serialised by CrudHelper0.writeAsString.
			throw ErrorHelper.exception(() -> "Invalid filter: " + CrudHelper0.writeAsString(filter));
		}
		
		hql.setWhere(query.toString());
	}
	
	/**
	 * Copies filter values, converting each one with the field's converter when the condition asks
	 * for conversion and a converter exists. Null values give an empty list.
	 */
	private static List<Object> filterValues(
		final Filter filter,
		final EntityInfo infoEntity,
		final Condition condition,
		final String field
	) {
		List<Object> lvals = new ArrayList<>();
		if (filter.getValues() != null) {
			FieldInfo fieldInfo = EntityHelper.getFieldInfo(infoEntity, field);
			
			if (condition.isConvert() && fieldInfo != null && fieldInfo.getConverter() != null) {
				for (Object ivalue : filter.getValues()) {
					Object ovalue = fieldInfo.getConverter().convert(ivalue);
					lvals.add(ovalue);
				}
			} else {
				for (Object ivalue : filter.getValues()) {
					lvals.add(ivalue);
				}				
			}
		}
		return lvals;
	}
	
	static Object single (
		final Session session,
		final CrudSelectEntity parent,
		final CrudRequest crudRequest,
		final Ql hql,
		final List<Object> parameters,
		final boolean unique
	) {
		// Only the first requested id is used.
		Object idValue = ObjectHelper.callIf (
			crudRequest.getIds() != null	&& !crudRequest.getIds().isEmpty(),
			() -> crudRequest.getIds().get(0)
		);
		return ObjectHelper.callOrElse (
			idValue != null,
			() -> singleWithId(session, parent, crudRequest, hql, parameters, unique, idValue),
			() -> singleNoId(session, parent, crudRequest, hql, parameters, unique)
		);
	}
	
	private static Object singleWithId(
		final Session session,
		final CrudSelectEntity parent,
		final CrudRequest crudRequest,
		final Ql hql,
		final List<Object> parameters,
		final boolean unique,
		final Object idValue
	) throws Exception {
		IdInfo idInfo = parent.entityInfo.getIdInfo();
		// For a composite id, one EQUAL filter is added per id field, reading each value from the
		// id object; otherwise the single id field is compared to idValue.
		if (EntityIdType.COMPOSITE == idInfo.getIdType()) {
			try {
				for (String name : idInfo.getFields()) {
					FieldInfo fieldInfo = parent.entityInfo.getFieldInfo(name);
					filter (
						Filter.and(name, Condition.EQUAL, fieldInfo.getValue(idValue)),
						parent.entityInfo,
						parent.alias,
						hql,
						parameters,
						parent.selectJoins
					);				
				}
			} catch(Exception e) {
				throw ErrorHelper.exception(e);
			}
		} else {
			filter (
				Filter.and(idInfo.getFields().iterator().next(), Condition.EQUAL, idValue),
				parent.entityInfo,
				parent.alias,
				hql,
				parameters,
				parent.selectJoins
			);
		}
		// Fetches at most two rows: enough to detect a second match for unique().
		List data = listOf (
			session,
			parent.entityInfo,
			parent.selects,
			hql,
			parameters,
			StartLimit.of(0, 2, 2),
			crudRequest.getLoads()
		);
		// Returns null when nothing matches. This path applies the id restriction but not the
		// request's orders or filters.
		return ObjectHelper.callIf (
			!data.isEmpty(),
			() -> {
				ErrorMessage.throwIf (
					unique && data.size() > 1, 
					() -> ErrorMessage.Crud.MULTIPLE_DATA_RESULT
				);
				return data.get(0);
			}
		);
	}
	
	private static Object singleNoId(
		final Session session,
		final CrudSelectEntity parent,
		final CrudRequest crudRequest,
		final Ql hql,
		final List<Object> parameters,
		final boolean unique
	) throws Exception {
		// Order and filters are applied here, and the first of at most two rows is returned.
		orderOf(crudRequest.getOrders(), hql, parent.alias, parent.selectJoins);
		List<Filter> filters = crudRequest.getFilters();
		ObjectHelper.runIf (
			filters != null && !filters.isEmpty(),
			() -> {
				for (Filter filter : filters) {
					filter(filter, parent.entityInfo, parent.alias, hql, parameters, parent.selectJoins);
				}
			}	
		);
		List data = listOf(
			session, 
			parent.entityInfo,
			parent.selects,
			hql, 
			parameters, 
			StartLimit.of(0, 2, 2),
			crudRequest.getLoads()
		);				
		return ObjectHelper.callIf (
			!data.isEmpty(),
			() -> {
				ErrorMessage.throwIf (
					unique && data.size() > 1, 
					() -> ErrorMessage.Crud.MULTIPLE_DATA_RESULT
				);
				return data.get(0);
			}
		);			
	}
	
	/**
	 * Opens the select clause with the root entity's chosen fields, or with the bare alias when no
	 * fields are chosen but joins exist. With neither, the select clause stays empty and whole
	 * entities are returned. Returns the next free column index.
	 */
	static int fields(
		int idxSelect,
		final CrudSelectEntity crudSelect, 
		StringBuilder selectQl, 
		boolean hasJoin,
		final StringSet fields,
		final StringSet excludes
	) {
		StringSet selFields = CrudSelect0.selectFields(fields, crudSelect.entityInfo, excludes);
		if (!selFields.isEmpty()) {
			EntityNative.Select select = EntityNative.Select.of(crudSelect.entityInfo, idxSelect, null);
			StringBuilder sbFields = new StringBuilder();
			for (String selField : selFields) {
				FieldInfo fieldInfo = select.getEntityInfo().getFieldInfo(selField);
				ErrorHelper.throwNull(fieldInfo, () -> StringHelper.format("Unknown field: {}.{}", select.getEntityInfo().getEntityClass().getSimpleName(), selField));
				// Each field adds one column, which is why idxSelect advances once per field.
				sbFields.append(EntityHelper.aliasField(crudSelect.alias, selField)).append(",");
				select.getFields().add(fieldInfo);
				idxSelect++;
			}
			crudSelect.selects.add(select);
			selectQl.append("select ").append(sbFields.deleteCharAt(sbFields.length() - 1));
		} else if (hasJoin) {
			EntityNative.Select select = EntityNative.Select.of(crudSelect.entityInfo, idxSelect, null);
			crudSelect.selects.add(select);
			selectQl.append("select ").append(crudSelect.alias);
			idxSelect++;
		}
		return idxSelect;
	}
	
	static int joins(
		int idxSelect,
		final CrudSelectEntity crudSelect,
		final StringBuilder selectQl,
		StringBuilder fromQl,
		final List<Join> cjoins,
		final List<Object> parameters
	) {
		// Root alias first, then one join per request join with aliases a1, a2… in order.
		fromQl.append(crudSelect.alias).append(" ");
		int i = 1;
		for (Join cjoin : cjoins) {
			EntityInfo cEtInfo  = cjoin.getEntityInfo();
			String jalias = "a" + i;
			Match match = ObjectHelper.useOrDefault(cjoin.getMatch(), Match.EXACT);
			fromQl
				.append(match.getJoin())
				.append(" join ")
				.append(cEtInfo.getEntityClass().getSimpleName())
				.append(" ")
				.append(jalias)
				.append(" on ")
			;
			relations(crudSelect, fromQl, parameters, cjoin.getRelations(), jalias);
			// Removes the trailing "and " (4 characters) left by relations().
			fromQl.delete(fromQl.length() - 4, fromQl.length());
			// Only joins flagged for selection add columns; their Select carries the root field
			// (regular or transient) that receives the joined object.
			if (Boolean.TRUE.equals(cjoin.getSelect())) {
				FieldInfo store = ObjectHelper.useOrDefault (
					crudSelect.entityInfo.getFieldInfo(cjoin.getStore()), 
					() -> crudSelect.entityInfo.getFieldTransient(cjoin.getStore())
				);
				ErrorHelper.throwNull (
					store, 
					() -> StringHelper.format("Unknown store field {}.{}, for join: {}", 
					crudSelect.entityInfo.getEntityClass().getSimpleName(), cjoin.getStore(), cjoin.getName())
				);
				StringSet selFields = CrudSelect0.selectFields(cjoin.getFields(), cEtInfo, cjoin.getExcludes());
				if (!selFields.isEmpty()) {
					EntityNative.Select select = EntityNative.Select.of(cEtInfo, idxSelect, store);
					for (String cfield : selFields) {
						selectQl.append(",").append(EntityHelper.aliasField(jalias, cfield));
						FieldInfo fieldInfo = select.getEntityInfo().getFieldInfo(cfield);
						ErrorHelper.throwNull(fieldInfo, () -> StringHelper.format("Unknown field: {}.{}", select.getEntityInfo().getEntityClass().getSimpleName(), cfield));
						select.getFields().add(fieldInfo);
						idxSelect++;
					}
					crudSelect.selects.add(select);
				} else {
					EntityNative.Select select = EntityNative.Select.of(cEtInfo, idxSelect, store);
					crudSelect.selects.add(select);
					selectQl.append(",").append(jalias);
					idxSelect++;
				}
			}
			// Every join is registered, selected or not, so filters and orders can refer to it by
			// name.
			crudSelect.selectJoins.add(ItemJoin.of(cEtInfo, jalias, cjoin));
			i++;
		}
		return idxSelect;
	}
	
	private static void relations (
		final CrudSelectEntity crudSelect,
		final StringBuilder fromQl,
		final List<Object> parameters,
		final List<Relation> crelations,
		final String jalias				
	) {
		// Each relation compares a target on the joined alias either to a root field or to a
		// constant bound as the next positional parameter, numbered parameters.size() + 1.
		for (Relation crelation : crelations) {
			fromQl.append(jalias).append(".").append(crelation.getTarget()).append("=");
			if (crelation.getSource() != null) {
				relation(crudSelect, fromQl, crelation);
			} else {
				fromQl.append("?").append(parameters.size() + 1).append(" ");
				parameters.add(crelation.getValue());
			}
			fromQl.append("and ");
		}
	}
	
	private static void relation(
		final CrudSelectEntity crudSelect, 
		final StringBuilder fromQl, 
		final Relation crelation
	) {
		// When the source is an entity-typed field whose entity has exactly one id field,
		// ".idField" is appended so the comparison is made on that id.
		FieldInfo fSrcInfo = crudSelect.entityInfo.getFieldInfo(crelation.getSource());
		String concatId = "";
		if (fSrcInfo != null) {
			if (Converter.isEntity(fSrcInfo.getConverter())) {
				EntityInfo eiSource = crudSelect.entityInfo.getTrxManagerInfo().getEntityInfo(fSrcInfo.getType());
				if (eiSource != null) {
					StringSet idFields = eiSource.getIdInfo().getFields();
					if (idFields.size() == 1) {
						concatId = "." + idFields.iterator().next();
					}
				}
			}
		}
		fromQl.append(crudSelect.alias).append(".").append(crelation.getSource()).append(concatId).append(" ");
	}

}
