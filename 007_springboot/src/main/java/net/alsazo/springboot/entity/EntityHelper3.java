/*
 * Builds the where clause of a query from filters and collects its positional parameters. where
 * starts the clause with the soft-delete test or 1=1. It then passes each specific filter,
 * followed by each request filter, to prepareFilter. prepareFilter appends to the shared Where
 * object's query text and parameter list, and for select queries also to its join map, recursing
 * into filter groups. condition builds a single condition fragment on its own from the values it
 * is given.
 */
package net.alsazo.springboot.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.alsazo.springboot.crud.CrudRequest;
import net.alsazo.springboot.util.BeanUtil;

final class EntityHelper3 {
	
	private EntityHelper3() {}
	
	/**
	 * Values are converted to the field's type only when the condition asks for it. The returned
	 * array holds the query fragment, the first parameter, and the second parameter or null.
	 */
	public static Object[] condition(int index, EntityInfo entityInfo, String qlField, EntityFilter.Condition condition, EntityFilter.Logical logical, String field, Collection<String> values) {
		List<Object> lvals = new ArrayList<>();
		if (condition.isConvert()) {
			for (String value : values) {
				Object ovalue = EntityHelper.getFieldValue(entityInfo, field, value);
				lvals.add(ovalue);
			}
		} else {
			for (String value : values) {
				lvals.add(value);
			}
		}
		EntityFilter.QueryAndParams queryAndParams = condition.getQueryAndParamsGetter().getQueryAndParams(logical.name().toLowerCase(), index, qlField, lvals.toArray());
		return new Object[] { queryAndParams.getQuery(), queryAndParams.getParams().get(0), queryAndParams.getParams().size() > 1 ? queryAndParams.getParams().get(1) : null };
	}
		
	public static EntityHelper.Where where(EntityInfo entityInfo, CrudRequest request, boolean forSelect) {
		
		int count			= 0;
		String alias 		= "a" + count;
		 
		Boolean isIgnoreSoftDelete = EntitySoftDelete.isIgnore();
		// Soft-deleted rows are filtered out unless the ignore flag is TRUE. Otherwise the clause
		// starts with 1=1, so each appended filter can begin with its own and or or.
		boolean isSoftDelete = EntitySoftDelete.class.isAssignableFrom(entityInfo.getEntityClass()) && (isIgnoreSoftDelete == null || !Boolean.TRUE.equals(isIgnoreSoftDelete));
		
		StringBuilder query = new StringBuilder("where ");
		
		if (isSoftDelete) {
			query.append(alias).append(".").append("deletedOn").append(" is null ");
		} else {
			query.append("1=1 ");
		}
						
		EntityHelper.Where where = new EntityHelper.Where();
		where.setQuery(query.toString());
		
		
		// Filters from EntityFilter.Specific are applied before the request's own, all under alias
		// a0. count is passed by value, so each prepareFilter call starts from 0, and join aliases
		// stay distinct through the join map size.
		List<EntityFilter> specifics = EntityFilter.Specific.get();
		if (specifics != null && !specifics.isEmpty()) {
			for (EntityFilter filter : specifics) {
				prepareFilter(where, filter, alias, forSelect, entityInfo, count);
			}
		}
		
		List<EntityFilter> filters = request.getFilter();
		if (filters != null && !filters.isEmpty()) { 
			for (EntityFilter filter : filters) {
				prepareFilter(where, filter, alias, forSelect, entityInfo, count);
			}
		}
		
		where.setAlias(alias);
		
		return where;
	}
	
	private static void prepareFilter(EntityHelper.Where where, EntityFilter filter, String alias, boolean forSelect, EntityInfo entityInfo, int count) {
		
		String query 			= where.getQuery();
		String logic 			= " " + filter.getLogical().name().toLowerCase();
		
		StringBuilder sb 		= new StringBuilder(query);
		// Group where
		if (filter.getFilter() != null && !filter.getFilter().isEmpty()) {
			
			// The group opens with "(1=1 " for the same reason as the top-level where, or with
			// "(1=0 " when the first child is an or.
			sb.append(" ").append(logic).append(EntityFilter.Logical.OR.equals(filter.getFilter().iterator().next().getLogical()) ? " (1=0 " : " (1=1 ");
			
			// Each child appends to where.getQuery(). The builder is therefore saved into where
			// before the call and reloaded after it, which keeps the child's text and parameters
			// in order.
			for (EntityFilter child : filter.getFilter()) {
				where.setQuery(sb.toString());
				prepareFilter(where, child, alias, forSelect, entityInfo, count);
				sb = new StringBuilder(where.getQuery());
			}
			
			sb.append(") ");
			where.setQuery(sb.toString());
			
			return;
		}
		
		// Check
		if (filter.getField() == null) {
			throw BeanUtil.exception("Filter field is required");
		}
		
		IdInfo idInfo 	  = entityInfo.getIdInfo();
		String idql 	  = "";
		
		// Field
		String name 	  = filter.getField().replace(".", "__");
		// Dots are turned into __ before the check, because isFieldName rejects dots. The check
		// keeps anything other than identifier characters out of the query text.
		if (!isFieldName(name)) {
			throw BeanUtil.exception("Filter field is invalid");
		}
		String[] expname = name.split("__");
		int lenname 	  = expname.length;
		String ialias 	  = alias;
		String iname 	  = expname[lenname - 1];
		if (forSelect) {
			// Query Builder
			if (EntityIdType.EMBEDDED == idInfo.getIdType() && lenname > 1 && expname[0].equals(idInfo.getFields().iterator().next())) {
				idql = ialias + "." + expname[0] + "." + iname;
			} else if (lenname > 1) {
				// Join keys are path prefixes joined by __, and each entry stores an alias plus
				// the path it joins. Example: customer.address.city with an empty join map gives
				// customer -> [a10, a0.customer], then customer__address -> [a21, a10.address],
				// and the condition uses a21.city.
				count++;
				if (!where.getJoins().containsKey(expname[0])) {
					where.getJoins().put(expname[0], new String[] { "a" + count + where.getJoins().size(), alias + "." + expname[0]});  
				}
				for (int i = 0; i < lenname - 1; i++) {
					String altname = String.join("__", Arrays.copyOfRange(expname, 0, i + 1));
					if (where.getJoins().get(altname) == null) {
						count++;
						String prevname = String.join("__", Arrays.copyOfRange(expname, 0, i));
						if (!where.getJoins().containsKey(altname)) {
							where.getJoins().put(altname, new String[] { "a" + count + where.getJoins().size(), where.getJoins().get(prevname)[0] + "." + expname[i]});
						}
					}
				}
				String prevname = String.join("__", Arrays.copyOfRange(expname, 0, lenname - 1));
				ialias 		= where.getJoins().get(prevname)[0];
				idql 		+= ialias + "." + iname;
			} else {
				iname 		= name;
				idql 		+= ialias + "." + iname;
			}
		} else {
			// Without select there are no aliases or joins. An embedded id path becomes id.field,
			// and any other field is used as the checked name, with its dots already turned into
			// __.
			if (EntityIdType.EMBEDDED == idInfo.getIdType() && lenname > 1 && expname[0].equals(idInfo.getFields().iterator().next())) {
				idql = expname[0] + "." + iname;
			} else {
				iname 		= name;
				idql 		+= iname;
			}
		}
		// Condition
		EntityFilter.Condition condition	= filter.getCondition();
		
		List<Object> lvals = new ArrayList<>();
		if (condition.isConvert()) {
			for (String svalue : filter.getValue()) {
				Object ovalue = EntityHelper.getFieldValue(entityInfo, filter.getField(), svalue);
				lvals.add(ovalue);
			}
		} else {
			for (String svalue : filter.getValue()) {
				lvals.add(svalue);
			}
		}
		// Dapatkan query (positional parameter)
		EntityFilter.QueryAndParams queryAndParams = condition.getQueryAndParamsGetter().getQueryAndParams(logic, where.getParameters().size(), idql, lvals.toArray());
		
		sb.append(queryAndParams.getQuery());
		where.getParameters().addAll(queryAndParams.getParams());
		where.setQuery(sb.toString());
	}
	
	/**
	 * Accepts only a non-empty Java identifier. Underscores pass, so names joined with __ are
	 * allowed.
	 */
	private static boolean isFieldName(String name) {
		if (name == null || name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) {
				return false;
			}
		}
		return true;
	}
	
}
