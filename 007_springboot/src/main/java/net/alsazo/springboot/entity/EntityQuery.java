/*
 * Assembles and runs a paged HQL query: the caller appends base query text with setQuery and
 * registers select fields, groups, default orders, text replacements and join replacements, then
 * execute appends the request's filter tree as positional-parameter conditions, builds the select,
 * group by and order by clauses, and runs them in a transaction from TrxManagerInfo. Inside that
 * transaction execute0 can first issue a count query, then fetches one page and either maps each
 * row through PopulateSelect or loads the requested lazy fields on the entities. execute appends
 * to the query builder and parameter list, so each instance serves one execution. When the request
 * has filters, the base text must already end where an "and" condition can follow.
 */
package net.alsazo.springboot.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.alsazo.springboot.crud.CrudRequest;
import net.alsazo.springboot.object.Page;

import org.hibernate.Session;
import org.hibernate.query.Query;

public class EntityQuery<T> {

	private final TrxManagerInfo trxManagerInfo;
	private final CrudRequest crudRequest;
	/**
	 * Field names to load beyond the base query; seeded from the request's load list, extended by
	 * addLoadField, then handed to PopulateSelect or EntityInfo.loadLazy.
	 */
	private final Set<String> loadFields; // lazy field
	private final String alias;
	
	/**
	 * Appended to by setQuery and by the filter pass in execute; never reset.
	 */
	private StringBuilder query = new StringBuilder();
	/**
	 * Values for positional parameters ?1, ?2, ... in the order their conditions were appended;
	 * execute0 binds element i to position i+1 in both the count and the data query.
	 */
	private List<Object> parameters = new ArrayList<>();
	
	/**
	 * Plain text substitutions applied with String.replace to group by, order by and non-join
	 * filter fields, in ascending key order because of the TreeMap; select fields are not
	 * rewritten.
	 */
	private Map<String, String> replace = new TreeMap<>();
	
	private List<String> defaultOrders = new ArrayList<>();
	private List<String> groups = new ArrayList<>();
	
	/**
	 * Keyed by the first path segment; a path whose first segment is registered is rewritten to
	 * the join alias and, for filters, resolved against that class's EntityInfo.
	 */
	private Map<String, FieldReplace> replaceFields = new HashMap<>();
	private List<String> selectFields;
	
	/**
	 * When true, rows that PopulateSelect maps to null are dropped instead of being added as null.
	 */
	private Boolean ignorePopulateNull = false;
	private PopulateSelect<T> populateSelect; 
	
	
	public EntityQuery(TrxManagerInfo trxManagerInfo, CrudRequest crudRequest, String alias) {
		this.loadFields = new HashSet<>();
		this.trxManagerInfo = trxManagerInfo;
		this.crudRequest = crudRequest;
		if (crudRequest.getLoad() != null) {
			this.loadFields.addAll(crudRequest.getLoad());
		}
		this.alias = alias;
	}
	
	public List<Object> getParameters() {
		return parameters;
	}
	
	/**
	 * Appends rather than replaces, so repeated calls concatenate.
	 */
	public EntityQuery<T> setQuery(String query) {
		this.query.append(query);
		return this;
	}
	
	
	public EntityQuery<T> setDefaultOrders(List<String> defaultOrders) {
		this.defaultOrders = defaultOrders;
		return this;
	}
	
	public EntityQuery<T> addDefaultOrder(String defaultOrder) {
		if (defaultOrder != null) {
			if (defaultOrders == null) {
				defaultOrders = new ArrayList<>();
			}
			defaultOrders.add(defaultOrder);
		}
		return this;
	}
	
	public EntityQuery<T> setGroups(List<String> groups) {
		this.groups = groups;
		return this;
	}
	
	public EntityQuery<T> addGroup(String group) {
		if (group != null) {
			if (groups == null) {
				groups = new ArrayList<>();
			}
			groups.add(group);
		}
		return this;
	}
	
	public EntityQuery<T> addReplace(String field, String alias) {
		replace.put(field, alias);
		return this;
	}
	
	public EntityQuery<T> setSelectFields(List<String> selectFields) {
		this.selectFields = selectFields;
		return this;
	}
	
	public EntityQuery<T> addSelectField(String selectField) {
		if (selectField != null) {
			if (selectFields == null) {
				selectFields = new ArrayList<>();
			}
			selectFields.add(selectField);
		}
		return this;
	}
	
	/**
	 * Example: addFieldReplace("customer", Customer.class, "c") later turns the order
	 * "-customer.name" into "c.name desc".
	 */
	public EntityQuery<T> addFieldReplace(String field, Class<?> clazz, String alias) {
		replaceFields.put(field, new FieldReplace(field, clazz, alias));
		return this;
	}
	
	public EntityQuery<T> addLoadField(String field) {
		this.loadFields.add(field);
		return this;
	}
	
	public EntityQuery<T> setIgnorePopulateNull(Boolean ignorePopulateNull) {
		this.ignorePopulateNull = ignorePopulateNull;
		return this;
	}
	
	public EntityQuery<T> setPopulateSelect(PopulateSelect<T> populateSelect) {
		this.populateSelect = populateSelect;
		return this;
	}
	
	public Page<T> execute() {
		if (crudRequest.getFilter() != null && !crudRequest.getFilter().isEmpty()) {
			EntityInfo entityInfo = trxManagerInfo.getEntityInfo(crudRequest.getType());
			// The leading 1=1 (1=0 when the first filter is an or) lets every filter condition start
			// with its own and/or keyword.
			query.append(EntityFilter.Logical.OR.equals(crudRequest.getFilter().iterator().next().getLogical()) ? "and (1=0 " : "and (1=1 ");
			for (EntityFilter filter : crudRequest.getFilter()) {
				prepareFilter(filter, entityInfo);
			}
			query.append(") ");
		}
		
		StringBuilder fields = new StringBuilder();
		// With no select fields the root alias itself is selected, so rows are whole entities;
		// otherwise a list such as "e.id,e.name" is built and its trailing comma removed.
		if (selectFields == null || selectFields.isEmpty()) {
			fields.append(alias);
		} else {
			for (String subalias : selectFields) {
				fields.append(subalias).append(",");
			}
			fields.deleteCharAt(fields.length()-1);
		}
		
		String groupBy = "";
		if (!groups.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (String group : groups) {
				// A group whose first segment has a FieldReplace gets that segment swapped for the
				// join alias; any other group is prefixed with the root alias, e.g. alias "e" and
				// group "status" give "e.status".
				int dotidx = group.indexOf(".");
				if (dotidx != -1) {
					FieldReplace fieldReplace = replaceFields.get(group.substring(0, dotidx));
					if (fieldReplace != null) {
						sb.append(group.replace(fieldReplace.field + ".", fieldReplace.alias + ".")).append(",");
						continue;
					}
				} 
				sb.append(alias).append(".").append(group).append(",");
			}
			if (sb.length() != 0) {
				sb.deleteCharAt(sb.length()-1);
				groupBy = sb.toString();
				for (Map.Entry<String, String> entry : replace.entrySet()) {
					groupBy = groupBy.replace(entry.getKey(), entry.getValue());
				}
				groupBy = "group by " + groupBy;
			}
		}
		
		// order field
		List<String> orders = crudRequest.getOrder();
		// Request orders come from the caller and are checked with isFieldPath; default orders are
		// set in code and are used unchecked, only when the request has none.
		boolean requestOrders = true;
		if (orders == null || orders.isEmpty()) {
			orders = defaultOrders;
			requestOrders = false;
		}
		String orderBy = "";
		if (!orders.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (String order : orders) {
				boolean asc = true;
				// A leading minus means descending: "-createdOn" becomes "createdOn" with asc
				// false and is emitted as "e.createdOn desc" for alias "e".
				if (order.startsWith("-")) {
					asc = false;
					order = order.substring(1);
				}
				if (requestOrders && !isFieldPath(order)) {
					throw new IllegalArgumentException("Invalid order field: " + order);
				}
				int dotidx = order.indexOf(".");
				if (dotidx != -1) {
					FieldReplace fieldReplace = replaceFields.get(order.substring(0, dotidx));
					if (fieldReplace != null) {
						sb.append(order.replace(fieldReplace.field + ".", fieldReplace.alias + ".")).append(asc ? " asc" : " desc").append(",");
						continue;
					} 
				}
				sb.append(alias).append(".").append(order).append(asc ? " asc" : " desc").append(",");
			}
			if (sb.length() != 0) {
				sb.deleteCharAt(sb.length()-1);
				orderBy = sb.toString();
				for (Map.Entry<String, String> entry : replace.entrySet()) {
					orderBy = orderBy.replace(entry.getKey(), entry.getValue());
				}
				orderBy = "order by " + orderBy;
			} 
		}
		
		// The anonymous callback can only capture effectively final locals.
		final String fFields = fields.toString();
		final String fGroupBy = groupBy.toString();
		final String fOrderBy = orderBy.toString();
		
		// The count and the fetch run in one transaction opened by TrxManagerInfo, using the
		// Session it supplies.
		return trxManagerInfo.transaction(new SessionCallable<Page<T>>() {

			@Override
			public Page<T> call(Session session) throws Exception {
				return EntityQuery.this.execute0(session, fFields, fGroupBy, fOrderBy);
			}
			
		});
		
	}
	
	@SuppressWarnings("unchecked")
	private Page<T> execute0(Session session, String fields, String groupBy, String orderBy) {
		Page<T> page = null;
		if (crudRequest.getPage() != null) {
			page = Page.of(crudRequest.getPage().getIndex(), crudRequest.getPage().getSize());
			page.setCount(crudRequest.getPage().getCount());
		} else {
			page = Page.empty();
		}
		
		String hql = query.toString();
		// The count query reuses the same text and parameters, with count(alias) as its select and
		// no order by.
		if (Boolean.TRUE.equals(page.getCount())) {
			Query hquery = session.createQuery("select count(" + alias + ") " + hql + " " + groupBy);
			for (int i=0; i<parameters.size(); i++) {
				hquery.setParameter(i+1, parameters.get(i));
			}
			
			Long records;
			if (groupBy.isEmpty()) {
				records = (Long) hquery.getSingleResult();
			} else {
				// One row per group, so the number of rows is the total.
				records = (long) hquery.getResultList().size();
			}
			page.setRecords(records);
			// A zero count returns the page without running the data query, so no data is set on
			// it.
			if (records == 0) {
				return page;
			}
		}
		
		Query hquery = session.createQuery("select " + fields + " " + hql + " " + groupBy + " " + orderBy);
		for (int i=0; i<parameters.size(); i++) {
			hquery.setParameter(i+1, parameters.get(i));
		}
		// Page index is 1-based: index 3 with size 20 skips 40 rows and returns up to 20.
		hquery.setFirstResult((page.getIndex()-1)*page.getSize());
		hquery.setMaxResults(page.getSize());
		if (populateSelect != null) {
			List<T> data = new ArrayList<>();
			List<Object[]> items = hquery.getResultList();
			if (items != null) {
				// Rows are taken from the head of the list one at a time and passed to
				// PopulateSelect together with the load fields.
				while (!items.isEmpty()) {
					Object[] item = items.remove(0);
					T t = populateSelect.onItems(item, loadFields);
					if (t == null && Boolean.TRUE.equals(ignorePopulateNull)) {
						continue;
					}
					data.add(t);
				}
			}
			page.setData(data);
		} else {
			List<T> data = hquery.getResultList();
			page.setData(data);
			// Entity results get their requested lazy fields loaded through the request type's
			// EntityInfo while the session is still open.
			trxManagerInfo.getEntityInfo(crudRequest.getType()).loadLazy(page, new ArrayList<>(loadFields));
		}
		return page;
	}
	
	/**
	 * A filter with children emits its logical keyword and a nested "(1=1 ...)" group ("1=0" when
	 * the first child is an or) and recurses. A leaf emits one condition. An invalid field path
	 * throws IllegalArgumentException.
	 */
	private void prepareFilter(EntityFilter filter, EntityInfo entityInfo) {
		if (filter.getFilter() != null && !filter.getFilter().isEmpty()) {
			query.append(" ").append(filter.getLogical().name().toLowerCase()).append(EntityFilter.Logical.OR.equals(filter.getFilter().iterator().next().getLogical()) ? " (1=0" : " (1=1");
			for (EntityFilter child : filter.getFilter()) {
				prepareFilter(child, entityInfo);
			}
			query.append(")");
		} else {
			if (!isFieldPath(filter.getField())) {
				throw new IllegalArgumentException("Invalid filter field: " + filter.getField());
			}
			// Dotted paths whose first segment has a FieldReplace are built against the join alias
			// and the joined entity's EntityInfo: "customer.name" with alias "c" yields qlField
			// "c.name" and field "name".
			int dotidx = filter.getField().indexOf(".");
			if (dotidx != -1) {
				FieldReplace fieldReplace = replaceFields.get(filter.getField().substring(0, dotidx));
				if (fieldReplace != null) {
					String qlField = fieldReplace.alias + filter.getField().substring(dotidx);
					String field = filter.getField().substring(dotidx+1);
					// parameters.size()+1 is the position the next bound value will take;
					// conditions[0] is the text, and conditions[1] and [2] hold up to two values,
					// the second added only when the first is present.
					Object[] conditions = EntityHelper.condition(parameters.size()+1, fieldReplace.entityInfo, qlField, filter.getCondition(), filter.getLogical(), field, filter.getValue());
					query.append(conditions[0]);
					if (conditions[1] != null) {
						parameters.add(conditions[1]);
						if (conditions[2] != null) {
							parameters.add(conditions[2]);
						}
					}
					return;
				} 
			}	
			// Plain or unregistered paths are prefixed with the root alias, then the replace map
			// is applied to the result.
			String qlField = alias + "." + filter.getField();
			for (Map.Entry<String, String> entry : replace.entrySet()) {
				qlField = qlField.replace(entry.getKey(), entry.getValue());
			}
			String field = filter.getField();
			Object[] conditions = EntityHelper.condition(parameters.size()+1, entityInfo, qlField, filter.getCondition(), filter.getLogical(), field, filter.getValue());
			query.append(conditions[0]);
			if (conditions[1] != null) {
				parameters.add(conditions[1]);
				if (conditions[2] != null) {
					parameters.add(conditions[2]);
				}
			}
		} 
	}
	
	/**
	 * Accepts only dot-separated Java identifiers such as "customer.name"; split with limit -1
	 * keeps empty parts, so "name.", ".name" and "a..b" are rejected, as are spaces, operators and
	 * a leading digit.
	 */
	private static boolean isFieldPath(String path) {
		if (path == null || path.isEmpty()) {
			return false;
		}
		for (String part : path.split("\\.", -1)) {
			if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
				return false;
			}
			for (int i = 0; i < part.length(); i++) {
				char c = part.charAt(i);
				if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Inner class so its constructor can use the enclosing trxManagerInfo to look up the joined
	 * class's EntityInfo once, at registration.
	 */
	private final class FieldReplace {
		
		private final String alias;
		private final String field;
		private final EntityInfo entityInfo;
		
		private FieldReplace(String field, Class<?> clazz, String alias) {
			this.field = field;
			this.entityInfo = trxManagerInfo.getEntityInfo(clazz);
			this.alias = alias;
		}
	}
	
	/**
	 * Maps one selected row, holding the select fields in order, to a result item; a null result
	 * is kept or dropped depending on ignorePopulateNull.
	 */
	public interface PopulateSelect<T> {
		
		T onItems(Object[] items, Collection<String> loadFields);
	}
	
}
