/*
 * Builds a native SQL select for one entity from a CrudRequest and runs it as a page, list, single
 * row, unique row or map. The factory `of` assembles the select, from and where text once: the
 * chosen columns, joined tables with their `on` conditions, a soft-delete guard and the request's
 * specific filters. It also collects the positional parameters those parts need. Each query method
 * works on copies of that text and those parameters. It adds the per-call filters, id restriction
 * and ordering, then runs the query inside a session from the entity's transaction manager.
 * `EntityNative.entitesOf` turns the returned rows into entities using the recorded selects.
 */
package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.entity.AttributeOverrides;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityNative;
import net.alsazo.springboot.entity.EntitySoftDelete;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.object.Page;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.hibernate.type.Type;
import org.springframework.util.Assert;

/**
 * Instances are created only through `of`; the no-arg constructor is protected and sets nothing,
 * so a bare instance has null query state.
 */
final class CrudSelectNative implements CrudSelect {

	/**
	 * Metadata of the root entity; its columns and the where clause are resolved against it.
	 */
	private EntityInfo entityInfo;
	/**
	 * Alias of the root table: "a0" when the request has joins, otherwise empty so columns are
	 * written unqualified.
	 */
	private String alias;
	/**
	 * One select entry for the root entity, then one for each join whose select flag is true. Each
	 * entry records where its columns start in the result row.
	 */
	private List<EntityNative.Select> selects;
    /**
     * Upper bound on rows per query; 100 unless the request properties give a positive value.
     */
    private Integer maxLimit	= 100;
	
	private CrudRequest crudRequest;
	/**
	 * Select, from and where text built once in `of`; query methods copy it before appending
	 * filters and order.
	 */
	private CrudSelect0.Ql sql;
	/**
	 * Parameters bound by join literals and specific filters. Their order matches the ?1, ?2 …
	 * placeholders already in the text.
	 */
	private List<EntityNative.Parameter> parameters;
	/**
	 * Join metadata keyed by join name, passed to filter and order helpers so they can qualify
	 * columns of joined tables.
	 */
	private Map<String, CrudSelect0.SelectJoin> selectJoins;
	
	protected CrudSelectNative() {
		
	}
	
    /**
     * Drops every reference; any query method called afterwards fails on the null state.
     */
    @Override
    public void destroy() {
    	entityInfo		= null;
    	alias			= null;
    	selects			= null;
    	maxLimit		= null;
    	crudRequest		= null;
    	sql				= null;
    	parameters 		= null;
    	selectJoins		= null;
    }
    
    /**
     * Fails with IllegalArgumentException from Spring's Assert when a requested field, join
     * relation or store field cannot be resolved.
     */
    static CrudSelectNative of(CrudRequest crudRequest) {
    	CrudSelectNative crudSelect = new CrudSelectNative();
    	crudSelect.crudRequest = crudRequest;
    	crudSelect.entityInfo  = crudRequest.getProperties().getEntityInfo();
    	crudSelect.selects	   = new ArrayList<EntityNative.Select>();
    	crudSelect.sql			= new CrudSelect0.Ql();
    	List<EntityNative.Parameter> parameters	= new ArrayList<EntityNative.Parameter>();
    	
    	// A null, zero or negative limit keeps the default of 100.
    	Integer maxLimit = crudRequest.getProperties().getMaxLimit();
        if (maxLimit != null && maxLimit > 0) {
        	crudSelect.maxLimit = maxLimit;
        }
    	
    	// The from clause starts with the table name chosen for the request's replica setting.
    	StringBuilder fromQl  = new StringBuilder("from ").append(EntityNative.tableReplica(crudSelect.entityInfo, crudRequest.getReplica())).append(" ");
    	Map<String, CrudSelect0.SelectJoin> selectJoins = new HashMap<String, CrudSelect0.SelectJoin>();
    	
    	List<Join> cjoins		= crudRequest.getJoins();
    	boolean hasJoin			= cjoins != null && !cjoins.isEmpty();
    	// Aliases are numbered by position: root "a0", joins "a1", "a2" … in request order.
    	crudSelect.alias 		= hasJoin ? "a0" : "";
    	
    	int idxSelect = 0;
    	StringBuilder selectQl 	= new StringBuilder();
    	List<String> selFields  = crudRequest.getFields();
    	// With explicit fields only those columns are selected; otherwise every field name of the
    	// entity is selected.
    	if (selFields != null && !selFields.isEmpty()) {
    		EntityNative.Select select = EntityNative.Select.of(crudSelect.entityInfo, idxSelect, null);
    		
    		for (String selField : selFields) {
    			FieldInfo fieldInfo	= select.getEntityInfo().getFieldInfo(selField);
    			Assert.notNull(fieldInfo, "Unknown field: " + select.getEntityInfo().getEntityClass().getSimpleName() + "." + selField);
    				
    			// appendSelect returns the next column index, so idxSelect keeps counting across
    			// the root and joined selects and marks where each select's columns begin.
    			idxSelect = EntityNative.appendSelect(fieldInfo, select, selectQl, crudSelect.alias, idxSelect, false);
    		}
    		crudSelect.selects.add(select);
    		// Removes the last character appendSelect left behind before prefixing "select ".
    		selectQl = new StringBuilder("select ").append(selectQl.deleteCharAt(selectQl.length() - 1));
    	} else {
    		EntityNative.Select select = EntityNative.Select.of(crudSelect.entityInfo, idxSelect, null);
    		for (String field : select.getEntityInfo().getFieldInfoNames()) {
    			FieldInfo fieldInfo	= select.getEntityInfo().getFieldInfo(field);
    			idxSelect = EntityNative.appendSelect(fieldInfo, select, selectQl, crudSelect.alias, idxSelect, false);
    		}
    		crudSelect.selects.add(select);
    		selectQl = new StringBuilder("select ").append(selectQl.deleteCharAt(selectQl.length() - 1));
    	}
    	// Join relations and soft delete are always resolved against the root entity, not against
    	// earlier joins.
    	EntityInfo sourceEntityInfo	= crudSelect.entityInfo;
        if (hasJoin) {
        	fromQl.append(crudSelect.alias).append(" ");
        	int i = 1;
        	for (Join cjoin : cjoins) {
        		EntityInfo targetEntityInfo	= cjoin.getEntityInfo();
        		// Join aliases start at "a1"; for example, the third join in the list is written
        		// as "a3".
        		String joinAlias = "a" + i;
        		// The join keyword comes from the join's match setting. The `on` conditions that
        		// follow each end with " and ", which is trimmed after the relations loop.
        		fromQl.append(cjoin.getMatch().getJoin()).append(" join ").append(EntityNative.tableReplica(targetEntityInfo, cjoin.getReplica())).append(" ").append(joinAlias).append(" on ");
        		
        		List<Relation> crelations = cjoin.getRelations();
        		for (Relation crelation : crelations) {
        			String targetColumn = null;
        			Type targetType		= null;
        			boolean hasJoined	= false;
        			// A dotted target such as "parent.child" points into a field of the target
        			// entity.
        			int idx				= crelation.getTarget().indexOf(".");
        			if (idx != -1) {
        				boolean found 	= false;
        				FieldInfo parentFieldInfo = targetEntityInfo.getFieldInfo(crelation.getTarget().substring(0, idx));
        				
        				// Override names are checked first. Only when none matches is the parent
        				// field's type looked up as an entity through the transaction manager.
        				if (parentFieldInfo.hasAttributeOverrides()) {
        					AttributeOverrides attributeOverrides = parentFieldInfo.getAttributeOverrides();
        					for (String column : attributeOverrides.getColums()) {
        						FieldInfo jcInfo = attributeOverrides.getFieldInfo(column);
        						
        						if (crelation.getTarget().substring(idx + 1).equals(jcInfo.getName())) {
        							targetColumn 	= jcInfo.getColumn().getName();
        							targetType		= jcInfo.getHibernateType();
        							found 			= true;
        							break;
        						}
        					}
        				}
        				if (!found) {
                			EntityInfo childEntityInfo = targetEntityInfo.getTrxManagerInfo().getEntityInfo(parentFieldInfo.getType());
                			Assert.notNull(childEntityInfo, "Invalid Join relation target, 1, name: " + cjoin.getName() +  ", relation: " + CrudHelper0.writeAsString(crelation));
            				
                			FieldInfo childFieldInfo  = childEntityInfo.getFieldInfo(crelation.getTarget().substring(idx + 1));
                			Assert.notNull(childFieldInfo, "Invalid Join relation target, 2, name: " + cjoin.getName() +  ", relation: " + CrudHelper0.writeAsString(crelation));
                			
                			targetColumn 	= childFieldInfo.getColumn().getName();
                			targetType		= childFieldInfo.getHibernateType();
        				}
        			} else {
        				FieldInfo targetFieldInfo = targetEntityInfo.getFieldInfo(crelation.getTarget());
        				// A target that is a composite (attribute-override) field cannot be
        				// matched to one column. The source must then name a field with join
        				// columns, and each of its column pairs becomes a condition.
        				if (targetFieldInfo.hasAttributeOverrides()) {
        					Assert.isTrue(crelation.getSource() != null, "Invalid Join relation target, 3, name: " + cjoin.getName() +  ", relation: " + CrudHelper0.writeAsString(crelation));
        					
        					String name1 = crelation.getSource();
        					String name2 = "";
        					idx = name1.indexOf(".");
        					if (idx != -1) {
        						name2 = name1.substring(idx + 1);
        						name1 = name1.substring(0, idx);	
        					}
        					// A dotted source is accepted here only when its suffix equals the
        					// first id field name of the root entity.
        					if (!name2.isEmpty()) {
        						Assert.isTrue(name2.equals(sourceEntityInfo.getIdInfo().getFields().iterator().next()), "Invalid Join relation target, 4, name: " + cjoin.getName() +  ", relation: " + CrudHelper0.writeAsString(crelation));
            				}
        					FieldInfo sourceFieldInfo = sourceEntityInfo.getFieldInfo(name1);
        					Assert.isTrue(sourceFieldInfo.hasJoinColumns(), "Invalid Join relation target, 5, name: " + cjoin.getName() +  ", relation: " + CrudHelper0.writeAsString(crelation));
        					
        					// Relation values become join-side columns and keys become root-side
        					// columns, one condition per pair.
        					for (Map.Entry<String, String> entry : sourceFieldInfo.getJoinColumns().getRelations().entrySet()) {
        						appendJoinQl(fromQl, joinAlias, entry.getValue(), crudSelect.alias, entry.getKey());
        					}
        					// Marks the relation as fully written so the source handling below is
        					// skipped.
        					hasJoined = true;
        				} else {
	        				targetColumn 	= targetFieldInfo.getColumn().getName();
	        				targetType		= targetFieldInfo.getHibernateType();
        				}
        			}
        			// After the target side is resolved, the relation is completed from its
        			// source, or from a literal value when it has no source.
        			if (!hasJoined) {
	        			if (crelation.getSource() != null) {
	        				// For a dotted source, join-relation columns are tried first, then
	        				// attribute-override columns, then a lookup of the field's type as an
	        				// entity.
	        				idx = crelation.getSource().indexOf(".");
	        				if (idx != -1) {
	        					boolean found 	= false;
	        					FieldInfo cSrInfo = sourceEntityInfo.getFieldInfo(crelation.getSource().substring(0, idx));
	        					Assert.notNull(cSrInfo, "Invalid Join relation source, 1, name: " + cjoin.getName() +  ", relation: " + CrudHelper0.writeAsString(crelation));
	        					
	        					if (cSrInfo.hasJoinRelations()) {
	        						for (Map.Entry<String, String> entry : cSrInfo.getJoinColumns().getRelations().entrySet()) {
	        					
	        							FieldInfo jcInfo = cSrInfo.getJoinColumns().getFieldInfo(entry.getKey());
	        							if (crelation.getSource().substring(idx + 1).equals(jcInfo.getName())) {
	            							appendJoinQl(fromQl, joinAlias, entry.getValue(), crudSelect.alias, entry.getKey());
	            							found = true;
	            							break;
	            						}
									}
	        					} else if (cSrInfo.hasAttributeOverrides()) {
	        						AttributeOverrides attributeOverrides = cSrInfo.getAttributeOverrides();
		        					for (String column : attributeOverrides.getColums()) {
		        						FieldInfo jcInfo = attributeOverrides.getFieldInfo(column);
		        						if (crelation.getSource().substring(idx + 1).equals(jcInfo.getName())) {
		        							// With attribute overrides the join side uses the
		        							// column resolved from the target, paired with the
		        							// matched override column.
		        							appendJoinQl(fromQl, joinAlias, targetColumn, crudSelect.alias, column);
		        							found = true;
		        							break;
		        						}
									}
	        					}
	        					if (!found) {
		        					EntityInfo eSrInfo = sourceEntityInfo.getTrxManagerInfo().getEntityInfo(cSrInfo.getType());
		        					FieldInfo fSrInfo = eSrInfo.getFieldInfo(crelation.getSource().substring(idx + 1));
		        					Assert.notNull(fSrInfo, "Invalid Join relation source, 2, name: " + cjoin.getName() +  ", relation: " + CrudHelper0.writeAsString(crelation));
		        					Assert.isTrue(fSrInfo.getColumn() != null, "Invalid Join relation source, 3, name: " + cjoin.getName() +  ", relation: " + CrudHelper0.writeAsString(crelation));
		        					
		        					appendJoinQl(fromQl, joinAlias, targetColumn, crudSelect.alias, fSrInfo.getColumn().getName());
	        					}
	        				} else {
		    					// An undotted source either expands into all its join-column pairs
		    					// or compares its own column with the target column.
		    					FieldInfo cSrInfo = sourceEntityInfo.getFieldInfo(crelation.getSource());
		    					if (cSrInfo.hasJoinRelations()) {
			    					for (Map.Entry<String, String> entry : cSrInfo.getJoinColumns().getRelations().entrySet()) {
		    							appendJoinQl(fromQl, joinAlias, entry.getValue(), crudSelect.alias, entry.getKey());
									}
			    				} else {
			    					Assert.isTrue(cSrInfo.getColumn() != null, "Invalid Join relation source, 4, name: " + cjoin.getName() +  ", relation: " + CrudHelper0.writeAsString(crelation));
			    	    			appendJoinQl(fromQl, joinAlias, targetColumn, crudSelect.alias, cSrInfo.getColumn().getName());
			    				}
	        				}
	        			} else if (targetColumn != null && targetType != null){
	            			// Literal relations bind a parameter numbered from the list size plus
	            			// one. The first literal writes "a1.col=?1", the next "?2", keeping
	            			// placeholders and list order aligned.
	            			fromQl.append(joinAlias).append(".").append(targetColumn).append("=?").append(parameters.size() + 1).append(" and ");
	            			parameters.add(EntityNative.Parameter.of(targetType, crelation.getValue()));
		        		} else {
		        			// Reached when there is no source and no resolved target column or
		        			// type; isTrue(false) always throws.
		        			Assert.isTrue(false, "Invalid Join relation, name: " + cjoin.getName() +  ", relation: " + CrudHelper0.writeAsString(crelation));
		        		}
        			}
        		}
        		// drop the trailing "and "
        		fromQl.delete(fromQl.length() - 4, fromQl.length());
        		// Only joins flagged for selection add columns. Their rows are stored into the
        		// root entity's field, or transient field, named by `store`.
        		if (Boolean.TRUE.equals(cjoin.getSelect())) {
        			FieldInfo store	= sourceEntityInfo.getFieldInfo(cjoin.getStore());
        			if (store == null) {
        				store = sourceEntityInfo.getFieldTransient(cjoin.getStore());
        			}
        			Assert.notNull(store, "Unknown store field " + sourceEntityInfo.getEntityClass().getSimpleName() + "." + cjoin.getStore() + ", for join: " + cjoin.getName());
        			
        			if (cjoin.getFields() != null && !cjoin.getFields().isEmpty()) {
        				EntityNative.Select select = EntityNative.Select.of(targetEntityInfo, idxSelect, store);
	        			for (String cfield : cjoin.getFields()) {
	        				FieldInfo fjInfo	= select.getEntityInfo().getFieldInfo(cfield);
	        				Assert.notNull(fjInfo, "Unknown field: " + select.getEntityInfo().getEntityClass().getSimpleName() + "." + cfield);
	        				
	        				idxSelect = EntityNative.appendSelect(fjInfo, select, selectQl, joinAlias, idxSelect, true);
	        			}
	        			crudSelect.selects.add(select);
        			} else {
        				EntityNative.Select select = EntityNative.Select.of(targetEntityInfo, idxSelect, store);
        				for (String cfield : select.getEntityInfo().getFieldInfoNames()) {
	        				FieldInfo fjInfo = select.getEntityInfo().getFieldInfo(cfield);
	        				idxSelect = EntityNative.appendSelect(fjInfo, select, selectQl, joinAlias, idxSelect, true);
	        			}
	        			crudSelect.selects.add(select);
        			}
        		}
        		// A second join with the same name replaces the earlier entry in this map.
        		selectJoins.put(cjoin.getName(), CrudSelect0.SelectJoin.of(targetEntityInfo, joinAlias, cjoin));
        		i++;
        	}
        	
        }
        crudSelect.sql.setSelect(selectQl.toString());
        // Trimming removes the trailing space left after "and " is deleted or after the root
        // alias.
        crudSelect.sql.setFrom(fromQl.toString().trim());
        
        // The where clause always has a first condition, either the soft-delete check or "1=1", so
        // later filters can be appended with " and ".
        StringBuilder whereQl = new StringBuilder("where ");
        Boolean isIgnoreSoftDelete = EntitySoftDelete.isIgnore();
        // Deleted rows are excluded when the root entity implements EntitySoftDelete and the
        // ignore flag is not TRUE.
        boolean isSoftDelete = EntitySoftDelete.class.isAssignableFrom(sourceEntityInfo.getEntityClass()) &&
        					   (isIgnoreSoftDelete == null || !Boolean.TRUE.equals(isIgnoreSoftDelete));
        if (isSoftDelete) {
        	whereQl.append(EntityNative.aliasColumn(crudSelect.alias, "deleted_on")).append(" is null ");
        } else {
        	whereQl.append("1=1 ");
        }
        crudSelect.sql.setWhere(whereQl.toString());
    	
    	// Specific filters become part of the shared where clause and parameters for every later
    	// query on this instance.
    	if (crudRequest.getSpesifics() != null) {
        	for (Filter filter : crudRequest.getSpesifics()) {
        		CrudSelectNative0.filter(filter, sourceEntityInfo, crudSelect.alias, crudSelect.sql, parameters, selectJoins);
        	}
        }
        
        // The shared parameters and joins are frozen; query methods copy them into fresh lists
        // before adding their own.
        crudSelect.parameters	= Collections.unmodifiableList(parameters);
        crudSelect.selectJoins	= Collections.unmodifiableMap(selectJoins);
    	return crudSelect;
    }
    
    /**
     * Writes one equality "joinAlias.joinColumn=mainAlias.mainColumn and "; callers rely on the
     * trailing "and " being trimmed after the relations loop.
     */
    private static void appendJoinQl(StringBuilder fromQl, String joinAlias, String joinColumn, String mainAlias, String mainColumn) {
    	fromQl.append(joinAlias).append(".").append(joinColumn).append("=")
	   		  .append(mainAlias).append(".").append(mainColumn).append(" and ");
    	
    }
    
	/**
	 * Applies page index and size, optionally counts rows first, and returns the page with its
	 * record count and entities.
	 */
	@Override
	public CrudResult page() {
		// Copies keep per-call filters, ids and order from changing the text and parameters shared
		// by later calls.
		final CrudRequest crudRequest		= CrudRequest.copy(this.crudRequest);
		final CrudSelect0.Ql sql					= CrudHelper0.copy(this.sql, CrudSelect0.Ql.class);
		final List<EntityNative.Parameter> parameters	= new ArrayList<EntityNative.Parameter>(this.parameters);
		// Start and limit come from the request, bounded by maxLimit.
		final CrudSelect0.StartLimit startLimit		= CrudSelect0.StartLimit.of(crudRequest, maxLimit);
		
		Page page = crudRequest.getPage();
		// Without a page in the request an empty page is used, so the index, size and results
		// still have somewhere to go.
		if (page == null) {
			page = Page.empty();
		}
		page.setIndex(startLimit.getIndex());
		page.setSize(startLimit.getLimit());
		// Rows are counted only when count is TRUE; otherwise the returned record count stays
		// null.
		final Boolean count	= page.getCount();
		
		List<Filter> filters = crudRequest.getFilters();
		if (filters != null && !filters.isEmpty()) {
	    	for (Filter filter : filters) {
	    		CrudSelectNative0.filter(filter, entityInfo, alias, sql, parameters, selectJoins);
	    	}
	    }
		// The id restriction, when present, is appended to the where clause with its parameters
		// added to the copied list.
		String inIds = CrudSelectNative0.inIds(crudRequest.getIds(), entityInfo, alias, parameters, 1);
		if (!inIds.isEmpty()) {
			sql.setWhere(sql.getWhere() + " and " + inIds);
		}
    	// Ordering is applied after all filters so it ends up as the final clause.
    	CrudSelectNative0.orderOf(entityInfo, crudRequest.getOrders(), sql, alias, selectJoins);
		final TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		
		// root transaction
		Object[] data = trxManagerInfo.transaction(new SessionCallable<Object[]>() {
			@Override
			public Object[] call(Session session) throws Exception {
				Long records	= null;
				// The count query reuses the from and where text with the same parameters but
				// drops the select list and order.
				if (Boolean.TRUE.equals(count)) {
		    		Query<?> query	= EntityNative.queryOf(session, "select count(1) " + sql.getFrom() + " " + sql.getWhere(), parameters);
		    		// The count result is read through its string form, so any numeric type the
		    		// driver returns becomes a Long.
		    		records			= Long.valueOf("" + query.getSingleResult());
		    		// A zero count returns without running the row query, leaving the page data
		    		// null.
		    		if (records == 0) {
		    			return new Object[] {records, null};
		    		}
		    	}
				List rows			= EntityNative.queryOf(session, sql.getSelect() + " " + sql.getFrom() + " " + sql.getWhere() + " " + sql.getOrder(), parameters, startLimit.getStart(), startLimit.getLimit()).getResultList();
				List list			= EntityNative.entitesOf(rows, session, entityInfo, selects, crudRequest.getLoads()); 
				return new Object[] {records, list};
			}
	    });
		
		// data[0] is the count or null, and data[1] is the entity list, or null after a zero
		// count.
		return CrudResult.success(page.setRecords(((Long) data[0])).setData(((List<Object>) data[1])));
	}

	/**
	 * Same filtering, ids, ordering and limits as page, but without counting, returning only the
	 * entity list.
	 */
	@Override
	public CrudResult list() {
		final CrudRequest crudRequest					= CrudRequest.copy(this.crudRequest);
		final CrudSelect0.Ql sql						= CrudHelper0.copy(this.sql, CrudSelect0.Ql.class);
		final List<EntityNative.Parameter> parameters	= new ArrayList<EntityNative.Parameter>(this.parameters);
		final CrudSelect0.StartLimit startLimit			= CrudSelect0.StartLimit.of(crudRequest, maxLimit);

		List<Filter> filters = crudRequest.getFilters();
		if (filters != null && !filters.isEmpty()) {
	    	for (Filter filter : filters) {
	    		CrudSelectNative0.filter(filter, entityInfo, alias, sql, parameters, selectJoins);
	    	}
	    }
		String inIds = CrudSelectNative0.inIds(crudRequest.getIds(), entityInfo, alias, parameters, 1);
		if (!inIds.isEmpty()) {
			sql.setWhere(sql.getWhere() + " and " + inIds);
		}
    	CrudSelectNative0.orderOf(entityInfo, crudRequest.getOrders(), sql, alias, selectJoins);
		
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		
		// root transaction
		List list = trxManagerInfo.transaction(new SessionCallable<List>() {
			@Override
			public List call(Session session) throws Exception {
				List rows = EntityNative.queryOf(session, sql.getSelect() + " " + sql.getFrom() + " " + sql.getWhere() + " " + sql.getOrder(), parameters, startLimit.getStart(), startLimit.getLimit()).getResultList();
				return EntityNative.entitesOf(rows, session, entityInfo, selects, crudRequest.getLoads());	
			}
	    });
		
		return CrudResult.success(list);
		
	}
	
	/**
	 * Delegates to the shared single-row helper with its last flag false; unique differs only by
	 * passing true.
	 */
	@Override
	public CrudResult single() {
		final CrudRequest crudRequest					= CrudRequest.copy(this.crudRequest);
		final CrudSelect0.Ql sql						= CrudHelper0.copy(this.sql, CrudSelect0.Ql.class);
		final List<EntityNative.Parameter> parameters	= new ArrayList<EntityNative.Parameter>(this.parameters);
		
		// The copied parameters are copied once more, so the helper gets its own list.
		Object entity = CrudSelectNative0.single(entityInfo, alias, crudRequest, selects, sql, new ArrayList<EntityNative.Parameter>(parameters), selectJoins, false);
		return CrudResult.success(entity);
	}

	@Override
	public CrudResult unique() {
		final CrudRequest crudRequest					= CrudRequest.copy(this.crudRequest);
		final CrudSelect0.Ql sql						= CrudHelper0.copy(this.sql, CrudSelect0.Ql.class);
		final List<EntityNative.Parameter> parameters	= new ArrayList<EntityNative.Parameter>(this.parameters);
		
		Object entity = CrudSelectNative0.single(entityInfo, alias, crudRequest, selects, sql, new ArrayList<EntityNative.Parameter>(parameters), selectJoins, true);
		return CrudResult.success(entity);
	}
	
	/**
	 * Runs list() and converts its entities into a map using the entity metadata and the original
	 * request.
	 */
	@Override
	public CrudResult map() {
		List data = (List) list().getValue();
		Map map   = CrudSelect0.listToMap(data, entityInfo, crudRequest);
		return CrudResult.success(map);
	}

}
