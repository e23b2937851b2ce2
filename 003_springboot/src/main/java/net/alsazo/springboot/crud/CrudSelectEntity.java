/*
 * Builds a Hibernate HQL select for one entity from a CrudRequest, with optional joins, and runs
 * it as a page, list, single, unique or map result. The method of assembles the select, from and
 * base where clauses once, binding join constants and the request's spesifics as positional
 * parameters. Each query method then copies the request, the HQL parts and the parameter list,
 * appends that call's filters, id restriction and ordering to the copies, and runs the query in
 * the entity's transaction manager. Because only copies are changed, one instance can be queried
 * repeatedly. Result rows become entities through CrudSelectEntity0.entitesOf, guided by the
 * recorded selects. destroy clears every field.
 */
package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityNative;
import net.alsazo.springboot.entity.EntitySoftDelete;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.object.Page;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.springframework.util.Assert;

final class CrudSelectEntity implements CrudSelect {

	private EntityInfo entityInfo;
	/**
	 * Set to "a0" when the request has joins and left null otherwise.
	 */
	private String alias;
	/**
	 * Holds one entry per selected entity, the root and each join with select TRUE. Each entry
	 * records its first column index and its fields so that result rows can be mapped back.
	 */
	private List<EntityNative.Select> selects;
	/**
	 * Defaults to 100 and is replaced only by a positive maxLimit from the properties. It is
	 * passed to StartLimit.of on each paged or listed query.
	 */
	private Integer maxLimit = 100;
	private CrudRequest crudRequest;
	private CrudSelect0.Ql hql;
	/**
	 * Positional values in order, where element i binds to ?(i+1). They are stored unmodifiable
	 * and copied per call before more are appended.
	 */
	private List<Object> parameters;
	/**
	 * Maps join names to their entity, alias and join so that filters and orders can refer to
	 * joined fields.
	 */
	private Map<String, CrudSelect0.SelectJoin> selectJoins;
	
	@SuppressWarnings("unused")
	protected CrudSelectEntity() {
	}

	@Override
	public void destroy() {
		this.entityInfo = null;
		this.alias = null;
		this.selects = null;
		this.maxLimit = null;
		this.crudRequest = null;
		this.hql = null;
		this.parameters = null;
		this.selectJoins = null;
	}
	
	static CrudSelectEntity of(CrudRequest crudRequest) {
		CrudSelectEntity crudSelect = new CrudSelectEntity();
		crudSelect.crudRequest = crudRequest;
		crudSelect.entityInfo = crudRequest.getProperties().getEntityInfo();
		crudSelect.selects = new ArrayList<EntityNative.Select>();
		crudSelect.hql = new CrudSelect0.Ql();
		List<Object> parameters = new ArrayList<Object>();
		//max limit
		Integer maxLimit	= crudRequest.getProperties().getMaxLimit();
		if (maxLimit != null && maxLimit > 0) {
			crudSelect.maxLimit = maxLimit;
		}
		//from
		StringBuilder fromQl = new StringBuilder("from ").append(crudSelect.entityInfo.getEntityClass().getSimpleName()).append(" ");
		//join
		Map<String, CrudSelect0.SelectJoin> selectJoins = new HashMap<String, CrudSelect0.SelectJoin>();
		List<Join> cjoins = crudRequest.getJoins();
		boolean hasJoin = cjoins != null && !cjoins.isEmpty();
		// The root entity is a0 and joined entities are a1, a2 and so on, in join order.
		crudSelect.alias = hasJoin ? "a0" : null;
		int idxSelect = 0;
		StringBuilder selectQl = new StringBuilder();
		List<String> selFields = crudRequest.getFields();
		// With explicit fields, each one becomes a column and idxSelect counts them, and the
		// trailing comma is removed. For example, fields [id, name] give two columns, so the first
		// selected join starts at index 2.
		if (selFields != null && !selFields.isEmpty()) {
			EntityNative.Select select = EntityNative.Select.of(crudSelect.entityInfo, idxSelect, null);
			for (String selField : selFields) {
				FieldInfo fieldInfo = select.getEntityInfo().getFieldInfo(selField);
				Assert.notNull(fieldInfo, "Unknown field: " + select.getEntityInfo().getEntityClass().getSimpleName() + "." + selField);
				selectQl.append(EntityHelper.aliasField(crudSelect.alias, selField)).append(",");
				select.getFields().add(fieldInfo);
				idxSelect++;
			}
			crudSelect.selects.add(select);
			selectQl = new StringBuilder("select ").append(selectQl.deleteCharAt(selectQl.length() - 1));
		}
		else {
			// With no fields but with joins, the whole root entity is column 0. With neither, the
			// select clause stays empty and the query returns root entities directly.
			if (hasJoin) {
				EntityNative.Select select = EntityNative.Select.of(crudSelect.entityInfo, idxSelect, null);
				crudSelect.selects.add(select);
				selectQl.append("select ").append(crudSelect.alias);
				idxSelect++;
			}
		}
		if (hasJoin) {
			fromQl.append(crudSelect.alias).append(" ");
			int i = 1;
			for (Join cjoin : cjoins) {
				EntityInfo cEtInfo	= cjoin.getEntityInfo();
				String jalias		= "a" + i;
				fromQl.append(cjoin.getMatch().getJoin()).append(" join ").append(cEtInfo.getEntityClass().getSimpleName()).append(" ").append(jalias).append(" on ");
				List<Relation> crelations = cjoin.getRelations();
				for (Relation crelation : crelations) {					
					fromQl.append(jalias).append(".").append(crelation.getTarget()).append("=");
					// A relation with a source compares the joined target to a root field. If that
					// field is an entity reference whose entity has exactly one id field,
					// ".id-field" is appended so that the comparison uses the id. Otherwise the
					// relation value becomes the next positional parameter, so the first constant
					// is ?1.
					if (crelation.getSource() != null) {
						FieldInfo fSrcInfo	= crudSelect.entityInfo.getFieldInfo(crelation.getSource());
						String concatId		= "";
						if (fSrcInfo != null) {
							if (Converter.isEntity(fSrcInfo.getConverter())) {
								EntityInfo eiSource = crudSelect.entityInfo.getTrxManagerInfo().getEntityInfo(fSrcInfo.getType());
								if (eiSource != null) {
									Set<String> idFields = eiSource.getIdInfo().getFields();
									if (idFields.size() == 1) {
										concatId = "." + idFields.iterator().next();
									}
								}
							}							
						}
						fromQl.append(crudSelect.alias).append(".").append(crelation.getSource()).append(concatId).append(" ");
					}
					else {
						fromQl.append("?").append(parameters.size() + 1).append(" ");
						parameters.add(crelation.getValue());
					}					
					fromQl.append("and ");
				}
				// drop the trailing "and "
				fromQl.delete(fromQl.length() - 4, fromQl.length());
				//select
				if (Boolean.TRUE.equals(cjoin.getSelect())) {
					// A joined entity is selected only when select is TRUE, and its data goes into
					// the store field. The store is a root field or else a transient one, and it
					// must exist.
					FieldInfo store = crudSelect.entityInfo.getFieldInfo(cjoin.getStore());
					if (store == null) {
						store = crudSelect.entityInfo.getFieldTransient(cjoin.getStore());
					}
					Assert.notNull(store, "Unknown store field " + crudSelect.entityInfo.getEntityClass().getSimpleName() + "." + cjoin.getStore() + ", for join: " + cjoin.getName());
					// Listed join fields each add one column, while no list adds the whole joined
					// entity as one column. Either way, idxSelect keeps the column positions
					// aligned with selects.
					if (cjoin.getFields() != null && !cjoin.getFields().isEmpty()) {
						EntityNative.Select select	= EntityNative.Select.of(cEtInfo, idxSelect, store);
						for (String cfield : cjoin.getFields()) {
							selectQl.append(",").append(EntityHelper.aliasField(jalias, cfield));
							FieldInfo fieldInfo = select.getEntityInfo().getFieldInfo(cfield);
							Assert.notNull(fieldInfo, "Unknown field: " + select.getEntityInfo().getEntityClass().getSimpleName() + "." + cfield);
							select.getFields().add(fieldInfo);
							idxSelect++;
						}
						crudSelect.selects.add(select);
					}
					else {
						EntityNative.Select select = EntityNative.Select.of(cEtInfo, idxSelect, store);
						crudSelect.selects.add(select);
						selectQl.append(",").append(jalias);
						idxSelect++;
					}
				}
				// Every join is registered here, selected or not, so that filters and orders can
				// still use its alias.
				selectJoins.put(cjoin.getName(), CrudSelect0.SelectJoin.of(cEtInfo, jalias, cjoin));
				
				i++;
			}
		}		
		crudSelect.hql.setSelect(selectQl.toString()); 
		crudSelect.hql.setFrom(fromQl.toString().trim()); 
		//where
		StringBuilder whereQl	= new StringBuilder("where ");
		// A soft-delete entity gets "deletedOn is null" unless ignoring is explicitly TRUE.
		// Otherwise the clause is "1=1", so later clauses can always be added with " and ".
		Boolean isIgnoreSoftDelete	= EntitySoftDelete.isIgnore();
		boolean isSoftDelete		= EntitySoftDelete.class.isAssignableFrom(crudSelect.entityInfo.getEntityClass()) && 
									  (isIgnoreSoftDelete == null || !Boolean.TRUE.equals(isIgnoreSoftDelete));
		if (isSoftDelete) {
			whereQl.append(EntityHelper.aliasField(crudSelect.alias, "deletedOn")).append(" is null ");
		}
		else {
			whereQl.append("1=1 ");
		}
		crudSelect.hql.setWhere(whereQl.toString());
		//specifics
		if (crudRequest.getSpesifics() != null) {
			// Spesifics are built into the base where clause and its parameters, so they apply to
			// every query of this instance, unlike per-call filters.
			for (Filter filter : crudRequest.getSpesifics()) {
				CrudSelectEntity0.filter(filter, crudSelect.entityInfo, crudSelect.alias, crudSelect.hql, parameters, selectJoins);
			}
		}
		//result
		crudSelect.parameters = Collections.unmodifiableList(parameters);
		crudSelect.selectJoins = Collections.unmodifiableMap(selectJoins);
		return crudSelect;
	}
	
	@Override
	public CrudResult page() {
		// Working on copies keeps per-call filters and ids from piling up in the stored HQL and
		// parameters across calls.
		CrudRequest crudRequest = CrudRequest.copy(this.crudRequest);
		final CrudSelect0.Ql hql = CrudHelper0.copy(this.hql, CrudSelect0.Ql.class); 
		final List<Object> parameters = new ArrayList<Object>(this.parameters);
		// The start, limit and page index are derived from the request together with maxLimit. The
		// page, which is created empty when absent, reports that index and limit.
		final CrudSelect0.StartLimit startLimit = CrudSelect0.StartLimit.of(crudRequest, maxLimit);
		Page page = crudRequest.getPage();
		if (page == null) {
			page = Page.empty();
		}
		page.setIndex(startLimit.getIndex());
		page.setSize(startLimit.getLimit());
		final Boolean count = page.getCount();
		List<Filter> filters = crudRequest.getFilters();
		if (filters != null && !filters.isEmpty()) {
			for (Filter filter : filters) {
				CrudSelectEntity0.filter(filter, entityInfo, alias, hql, parameters, selectJoins);
			}
		}
		// The id restriction is appended only when inIds returns a non-empty clause.
		String inIds = CrudSelectEntity0.inIds(crudRequest.getIds(), entityInfo, alias, parameters, 1);
		if (!inIds.isEmpty()) {
			hql.setWhere(hql.getWhere() + " and " + inIds);
		}
		//order
		CrudSelectEntity0.orderOf(crudRequest.getOrders(), hql, alias, selectJoins);
		//transaction
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		Object[] data = (Object[])trxManagerInfo.transaction(new SessionCallable<Object[]>() {			
			@Override
			@SuppressWarnings({ "unchecked" })
			public Object[] call(Session session) throws Exception {
				Long records = null;
				// A count runs only when the page asks for it, reusing from, where and the same
				// parameters but no order. A count of zero returns early with null data, skipping
				// the row query. Without a count, records stays null.
				if (Boolean.TRUE.equals(count)) {
					Query query = DepreHelper.createQuery(session, "select count(1) " + hql.getFrom() + " " + hql.getWhere());
					for (int i = 0; i < parameters.size(); i++) {
						query.setParameter(i + 1, parameters.get(i));
					}
					records = Long.valueOf("" + query.getSingleResult());
					if (records == 0) {
						return new Object[] { records, null };
					}
				}
				Query query = DepreHelper.createQuery(session, hql.getSelect() + " " + hql.getFrom() + " " + hql.getWhere() + " " + hql.getOrder());
				for (int i = 0; i < parameters.size(); i++) {
					query.setParameter(i + 1, parameters.get(i));
				}
				// Start and limit become the first result and the maximum number of rows of the
				// HQL query.
				query.setFirstResult(startLimit.getStart());
				query.setMaxResults(startLimit.getLimit());
				List rows = query.getResultList();
				List list = CrudSelectEntity0.entitesOf(rows, entityInfo, selects, crudRequest.getLoads());
				return new Object[] { records, list };
			}
		});
		// data[0] holds the record count and data[1] holds the mapped entity list.
		return CrudResult.success(page.setRecords((Long)data[0]).setData((List)data[1]));
	}

	@Override
	public CrudResult list() {
		CrudRequest crudRequest = CrudRequest.copy(this.crudRequest);
		final CrudSelect0.Ql hql = CrudHelper0.copy(this.hql, CrudSelect0.Ql.class); 
		final List<Object> parameters = new ArrayList<Object>(this.parameters);
		final CrudSelect0.StartLimit startLimit = CrudSelect0.StartLimit.of(crudRequest, maxLimit);
		List<Filter> filters = crudRequest.getFilters();
		if (filters != null && !filters.isEmpty()) {
			for (Filter filter : filters) {
				CrudSelectEntity0.filter(filter, entityInfo, alias, hql, parameters, selectJoins);
			}
		}
		String inIds = CrudSelectEntity0.inIds(crudRequest.getIds(), entityInfo, alias, parameters, 1);
		if (!inIds.isEmpty()) {
			hql.setWhere(hql.getWhere() + " and " + inIds);
		}
		//order
		CrudSelectEntity0.orderOf(crudRequest.getOrders(), hql, alias, selectJoins);
		//transaction
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		// Runs the same row query as page, but without a Page or a count.
		List data = (List)trxManagerInfo.transaction(new SessionCallable<List>() {			
			@Override
			@SuppressWarnings({ "unchecked" })
			public List call(Session session) throws Exception {
				Query query = DepreHelper.createQuery(session, hql.getSelect() + " " + hql.getFrom() + " " + hql.getWhere() + " " + hql.getOrder());
				for (int i = 0; i < parameters.size(); i++) {
					query.setParameter(i + 1, parameters.get(i));
				}
				query.setFirstResult(startLimit.getStart());
				query.setMaxResults(startLimit.getLimit());
				List rows = query.getResultList();
				List list = CrudSelectEntity0.entitesOf(rows, entityInfo, selects, crudRequest.getLoads());
				return list;
			}
		});
		return CrudResult.success(data);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public CrudResult single() {
		CrudRequest crudRequest			= CrudRequest.copy(this.crudRequest);
		CrudSelect0.Ql hql 				= CrudHelper0.copy(this.hql, CrudSelect0.Ql.class); 
		List<Object> parameters			= new ArrayList<Object>(this.parameters);
		// single and unique share CrudSelectEntity0.single and differ only in the final flag,
		// which is false here and true in unique.
		Object entity 					= CrudSelectEntity0.single(entityInfo, alias, crudRequest, selects, hql, parameters, selectJoins, false);
		return CrudResult.success(entity);
	}
	
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public CrudResult unique() {
		CrudRequest crudRequest			= CrudRequest.copy(this.crudRequest);
		CrudSelect0.Ql hql 				= CrudHelper0.copy(this.hql, CrudSelect0.Ql.class); 
		List<Object> parameters			= new ArrayList<Object>(this.parameters);
		Object entity 					= CrudSelectEntity0.single(entityInfo, alias, crudRequest, selects, hql, parameters, selectJoins, true);
		return CrudResult.success(entity);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public CrudResult map() {
		// Runs list() and converts its rows with listToMap, passing the stored request rather than
		// a copy.
		List data = (List)list().getValue();
		Map map = CrudSelect0.listToMap(data, entityInfo, crudRequest);
		return CrudResult.success(map);
	}
	
}
