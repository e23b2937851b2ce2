/*
 * Builds the pieces of a native SQL select for one entity (column list, join clauses, where
 * conditions and order by), then runs the query and maps the rows back to entities. The static
 * helpers write into shared mutable holders: an InternalClass.Ql with select/from/where/order
 * text, StringBuilders for select and from text, the parameter list, and the selects and
 * selectJoins collections of a CrudSelectNative. The size of the parameter list decides the next
 * positional placeholder number, so conditions and their parameters must be added together. A
 * dotted name resolves through a join alias only when its prefix is already registered in
 * selectJoins, which joins fills. single ties the pieces together for a one-row lookup by id or by
 * filters.
 */
package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.entity.AttributeOverrides;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityNative;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.entity.JoinColumns;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringSet;

import org.hibernate.Session;
import org.hibernate.type.Type;
import org.springframework.util.Assert;

/**
 * Holds only static helpers; the private constructor below keeps it from being instantiated.
 */
final class CrudSelectNative0 {
	
	private CrudSelectNative0() {}
	
	/**
	 * Messages for the Spring Assert failures. AND carries a space on both sides so each join
	 * condition can be appended blindly and the tail trimmed afterwards.
	 */
	private static class Strings {
		private static final String UNKNOWN_ORDER  = "Unknown order: ";
		private static final String UNKNOWN_FILTER = "Unknown filter: ";
		private static final String RELATION       = ", relation: ";
		private static final String AND            = " and ";
	}
	
	/**
	 * Turns each order entry into "column asc|desc," and sets the whole clause on sql. A leading
	 * "-" means descending. A name with a dot goes through a join alias or an embedded/join-column
	 * part, and a plain name goes through the entity's own field. For example, {"-price"} yields
	 * "order by " followed by aliasColumn(alias, price column) and " desc". A null or empty set
	 * leaves sql's order untouched, and so does a set whose entries produce no text.
	 */
	static void orderOf(EntityInfo entityInfo, StringSet orders, InternalClass.Ql sql, String alias, InternalClass.SelectJoins selectJoins) {
		if (orders == null || orders.isEmpty()) {
			return;
		}
		StringBuilder orderQL = new StringBuilder();
		for (String order : orders) {
			boolean asc = true;
			if (order.startsWith("-")) {
				asc = false;
				order = order.substring(1);
			}
			int idx = order.indexOf(".");
			if (idx != -1) {
				orderWithDot(entityInfo, selectJoins, orderQL, order, asc, alias, idx);
			} else {
				orderNoDot(entityInfo, orderQL, order, asc, alias);
			}
		}
		if (orderQL.length() != 0) {
			// Each appended piece ends with a comma, so only the last one has to be removed.
			orderQL.deleteCharAt(orderQL.length() - 1);
			sql.setOrder("order by " + orderQL.toString());
		}
	}
	
	/**
	 * An unknown name fails the Assert. A field mapped by several join columns adds one order
	 * entry per column, all in the same direction. A field with neither join columns nor a column
	 * adds nothing and raises no error.
	 */
	private static void orderNoDot(EntityInfo entityInfo, StringBuilder orderQL, String order, boolean asc, String alias) {
		FieldInfo sfInfo = entityInfo.getFieldInfo(order);
		Assert.notNull(sfInfo, Strings.UNKNOWN_ORDER + entityInfo.getEntityClass().getSimpleName()  + "." + order);
		if (sfInfo.hasJoinColumns()) {
			JoinColumns joinColumns = sfInfo.getJoinColumns();
			for (String column : joinColumns.getColums()) {
				orderQL.append(EntityNative.aliasColumn(alias, column)).append(" ").append(asc ? "asc" : "desc").append(",");
			}
		} else if (sfInfo.getColumn() != null) {
			orderQL.append(EntityNative.aliasColumn(alias, sfInfo.getColumn().getName())).append(" ").append(asc ? "asc" : "desc").append(",");
		}
	}
	
	/**
	 * The join prefix is tried first; only when no join has that name is the prefix treated as a
	 * field of this entity. For an own field, embedded attribute overrides take precedence over
	 * join columns. The suffix is compared with the field name of each override or join column,
	 * and the first match supplies the column. No match fails the Assert. The direction is
	 * appended once, after whichever column was written.
	 */
	private static void orderWithDot(EntityInfo entityInfo, InternalClass.SelectJoins selectJoins, StringBuilder orderQL, String order, boolean asc, String alias, int idx) {
		String[] orderJoin = orderJoin(selectJoins, order, idx);
		if (orderJoin.length != 0) {
			orderQL.append(EntityNative.aliasColumn(orderJoin[0], orderJoin[1]));
		} else {
			FieldInfo sfInfo = entityInfo.getFieldInfo(order.substring(0, idx));
			Assert.notNull(sfInfo, Strings.UNKNOWN_ORDER + entityInfo.getEntityClass().getSimpleName() + "." + order);
									
			String cfield = order.substring(idx + 1);
			boolean found = false;
			if (sfInfo.hasAttributeOverrides()) {
				found = orderWithDotWithAttributes(sfInfo, cfield, orderQL, alias);
			} else if (sfInfo.hasJoinColumns()) {
				JoinColumns joinColumns = sfInfo.getJoinColumns();
				for (String column : joinColumns.getColums()) {
					if (cfield.equals(joinColumns.getFieldInfo(column).getName())) {
						orderQL.append(EntityNative.aliasColumn(alias, column));
						found = true;
						break;
					}
				}
			}
			Assert.isTrue(found, Strings.UNKNOWN_ORDER + entityInfo.getEntityClass().getSimpleName() + "." + order);
		}
		orderQL.append(" ").append(asc ? "asc" : "desc").append(",");
	}
	
	/**
	 * Appends only the first override column whose field name equals cfield, and reports whether
	 * one was found so the caller can assert on it.
	 */
	private static boolean orderWithDotWithAttributes(FieldInfo sfInfo, String cfield, StringBuilder orderQL, String alias) {
		boolean found = false;
		AttributeOverrides attrOvers = sfInfo.getAttributeOverrides();
		for (String column : attrOvers.getColums()) {
			if (cfield.equals(attrOvers.getFieldInfo(column).getName())) {
				orderQL.append(EntityNative.aliasColumn(alias, column));								
				found = true;
				break;
			}
		}			
		return found;
	}
	
	/**
	 * Returns {joinAlias, column} when the text before the dot names a registered join. It returns
	 * an empty array as the "not a join" signal. A join whose entity lacks the suffix field fails
	 * the Assert instead of falling back to the entity's own fields.
	 */
	private static String[] orderJoin(InternalClass.SelectJoins selectJoins, String order, int idx) {
		String str = order.substring(0, idx);
		InternalClass.ItemJoin itemJoin = selectJoins.getItemJoin(str);
		if (itemJoin != null) {
			String calias = itemJoin.getAlias();
			String cfield = order.substring(idx + 1);
			FieldInfo jfInfo = itemJoin.getEntityInfo().getFieldInfo(cfield);
			Assert.notNull(jfInfo, Strings.UNKNOWN_ORDER + itemJoin.getJoin().getName() + "." + cfield);
			return new String[] {calias, jfInfo.getColumn().getName()};
		}
		return new String[0];
	}
	
	/**
	 * Joins the four Ql parts with single spaces, so an empty where or order only adds blank
	 * space. Paging comes from startLimit. The raw rows are turned into entities by entitesOf,
	 * which uses the selects list built by fields and joinSelect to know which columns belong to
	 * which entity.
	 */
	private static List listOf(
		Session session,
		EntityInfo entityInfo,
		final List<EntityNative.Select> selects,
		InternalClass.Ql sql,
		List<EntityNative.Parameter> parameters,
		InternalClass.StartLimit startLimit,
		StringSet load
	) throws Exception {
		List rows = EntityNative.queryOf(
			session, 
			sql.getSelect() + " " + sql.getFrom() + " " + sql.getWhere() + " " + sql.getOrder(), 
			parameters, 
			startLimit.getStart(), 
			startLimit.getLimit()
		).getResultList();
		return EntityNative.entitesOf(rows, session, entityInfo, selects, load);
	}
		
	/**
	 * Delegates the "in" clause for a list of ids, including its parameters starting at
	 * startIndex, to EntityNative.
	 */
	static String inIds(List<Object> ids, EntityInfo entityInfo, String alias, List<EntityNative.Parameter> parameters, Integer startIndex) {
		return EntityNative.generateInIdsQuery(ids, entityInfo, alias, parameters, startIndex);
	}
	
	/**
	 * Appends one filter, recursively for groups, to sql's where text. logic is the filter's
	 * Logical enum name in lower case with a leading space, so " and" or " or". Leaf conditions
	 * are written with that operator in front of them. The parameters each condition needs are
	 * added to the shared list.
	 */
	static void filter(Filter filter, EntityInfo entityInfo, String alias, InternalClass.Ql sql, List<EntityNative.Parameter> parameters, InternalClass.SelectJoins selectJoins) {
		
		String logic = " " + filter.getLogical().name().toLowerCase();
		StringBuilder query = new StringBuilder(sql.getWhere());		
		// Parent Filters
		if (filter.getFilters() != null && !filter.getFilters().isEmpty()) {						
			// Opens a group that starts with "1=1" ("1=0" when the first child is an or), so every
			// child can prefix its own " and"/" or" without leaving a dangling operator. With logic
			// " or", an empty where becomes "  or (1=1 " before the children are added.
			query.append(" ").append(logic).append(Logical.OR.equals(filter.getFilters().iterator().next().getLogical()) ? " (1=0 " : " (1=1 ");
			for (Filter child : filter.getFilters()) {
				// The child reads and rewrites sql's where, so the local buffer is pushed before
				// the call and reloaded after it; otherwise the child's text would be lost.
				sql.setWhere(query.toString());
				filter(child, entityInfo, alias, sql, parameters, selectJoins);				
				query = new StringBuilder(sql.getWhere());
			}
			query.append(") ");						
			sql.setWhere(query.toString());
			return;
		}
		
		// A filter without sub-filters is a leaf and must name a field.
		ErrorHelper.throwIf(filter.getField() == null, "Filter field required");
		
		Condition condition = filter.getCondition();
		String field = filter.getField();
				
		int idx = field.indexOf(".");
		Object[] infoAndQl;
		if (idx != -1) {
			infoAndQl = filterWithDot(entityInfo, field, selectJoins, alias, idx);
		} else {
			infoAndQl = filterNoDot(entityInfo, sql, parameters, query, condition, logic, field, alias);
		}
		
		// An empty result means filterNoDot already wrote the whole condition (null checks on join
		// columns), so nothing more is appended.
		if (infoAndQl.length == 0) {
			return;
		}
		
		FieldInfo fieldInfo = (FieldInfo) infoAndQl[0];
		String idql = (String) infoAndQl[1];
		
		Assert.notNull(fieldInfo, "Invalid filter: " + CrudHelper0.writeAsString(filter));
		
		List<Object> lvals = filterValues(filter, fieldInfo, condition);
		try {			
			// Query Parameters
			Condition.QueryParameters queryAndParameters = condition.getBuilder().build(true, logic, parameters.size(), idql, lvals.toArray());						
			List<Object> qaParams = queryAndParameters.getParameters();
			if (qaParams != null) {
				for (Object qap : qaParams) {
					parameters.add(EntityNative.Parameter.of(fieldInfo.getHibernateType(), qap));					
				}
			}
			query.append(queryAndParameters.getQuery());
			sql.setWhere(query.toString());
		} catch (Exception e) {
			// Any failure while building, including a condition that does not accept the given
			// values, surfaces as "Invalid filter" with the filter serialized.
			throw ErrorHelper.exception("Invalid filter: " + CrudHelper0.writeAsString(filter));
		}
	}
	
	/**
	 * Returns an empty list when the filter has no values. Values go through the field's converter
	 * only when the condition asks for conversion and a converter exists. An enum converter's
	 * output is further mapped by EntityNative.enumValue. In every other case the values are
	 * copied unchanged.
	 */
	private static List<Object> filterValues(Filter filter, FieldInfo fieldInfo, Condition condition) {
		List<Object> lvals = new ArrayList<>();
		ObjectHelper.runIf(filter.getValues() != null, () -> {
			ObjectHelper.runOrElse(condition.isConvert() && fieldInfo.getConverter() != null, 
				() -> {
					ObjectHelper.runOrElse(Converter.isEnum(fieldInfo.getConverter()), () -> {
						for (Object ivalue : filter.getValues()) {
							Object ovalue = fieldInfo.getConverter().convert(ivalue);
							ovalue = EntityNative.enumValue(fieldInfo, ovalue);
							lvals.add(ovalue);
						}
					}, () -> {
						for (Object ivalue : filter.getValues()) {
							Object ovalue = fieldInfo.getConverter().convert(ivalue);
							lvals.add(ovalue);
						}
					});									
					
				}, () -> {
					for (Object ivalue : filter.getValues()) {
						lvals.add(ivalue);
					}					
				}
			);
		});
		return lvals;
	}
	
	/**
	 * The text before the first dot is looked up as a join name first. If no join has that name,
	 * the text is treated as an embedded or join-column field of this entity.
	 */
	private static Object[] filterWithDot(EntityInfo entityInfo, String field, InternalClass.SelectJoins selectJoins, String alias, int idx) {
		Object[] infoAndQl;
		String fnam = field.substring(0, idx);
		InternalClass.ItemJoin itemJoin = selectJoins.getItemJoin(fnam);
		if (itemJoin != null) {
			infoAndQl = filterWithDotWithJoin(itemJoin, field, idx);
		} else {
			infoAndQl = filterWithDotNoJoin(entityInfo, field, idx, alias);
		}
		
		return infoAndQl;
	}
		
	/**
	 * Resolves "join.field" or "join.parent.part" against the joined entity, using the join's
	 * alias. For example, "customer.address.city" resolves parent "address" and part "city" on the
	 * customer join. A parent with neither overrides nor join columns fails the Assert. When no
	 * part matches, fieldInfo stays null, and the Assert in filter reports the whole filter as
	 * invalid.
	 */
	private static Object[] filterWithDotWithJoin(InternalClass.ItemJoin itemJoin, String field, int fidx) {
		FieldInfo fieldInfo = null;
		String idql = "";
		
		field = field.substring(fidx + 1);
		int idx = field.indexOf(".");
		if (idx != -1) {
			FieldInfo fpInfo = itemJoin.getEntityInfo().getFieldInfo(field.substring(0, idx));
			Assert.notNull(fpInfo, Strings.UNKNOWN_FILTER + itemJoin.getEntityInfo().getEntityClass().getName() + "." + field);
			field = field.substring(idx + 1);
			
			if (fpInfo.hasAttributeOverrides()) {
				Object[] attrs = filterWithDotWithAttributes(itemJoin, fpInfo, field);
				fieldInfo = (FieldInfo) attrs[0];
				idql = (String) attrs[1];				
			
			} else if (fpInfo.hasJoinColumns()) {
				JoinColumns joinColumns = fpInfo.getJoinColumns();
				for (String column : joinColumns.getColums()) {
					FieldInfo jcfInfo = joinColumns.getFieldInfo(column);
					if (jcfInfo.getName().equals(field)) {
						idql = EntityNative.aliasColumn(itemJoin.getAlias(), column);
						fieldInfo = jcfInfo;
						break;
					}
				}
			} else {
				Assert.isTrue(
					false, 
					Strings.UNKNOWN_FILTER + itemJoin.getEntityInfo().getEntityClass().getName() + "." + fpInfo.getName() + "." + field
				);
			}
		} else {
			fieldInfo = itemJoin.getEntityInfo().getFieldInfo(field);
			Assert.notNull(fieldInfo, Strings.UNKNOWN_FILTER + itemJoin.getEntityInfo().getEntityClass().getName() + "." + field);
			idql = EntityNative.aliasColumn(itemJoin.getAlias(), fieldInfo.getColumn().getName());					
		}
		
		return new Object[] {fieldInfo, idql};
	}
	
	/**
	 * The pair {null, ""} is the no-match result; filter's notNull Assert turns it into an error.
	 */
	private static Object[] filterWithDotWithAttributes(InternalClass.ItemJoin itemJoin, FieldInfo fpInfo, String field) {
		AttributeOverrides attributeOverrides = fpInfo.getAttributeOverrides();
		for (String column : attributeOverrides.getColums()) {
			FieldInfo atrInfo = attributeOverrides.getFieldInfo(column);
			if (atrInfo.getName().equals(field)) {
				String idql = EntityNative.aliasColumn(itemJoin.getAlias(), column);
				return new Object[] {atrInfo, idql};
			}
		}
		return new Object[] {null, ""};
	}
	
	/**
	 * Resolves "parent.part" on this entity's own embedded or join-column field, using the main
	 * alias. In the join-columns branch only the text after any further dot is compared, so
	 * "owner.id" and "owner.x.id" both look for a join column whose field is named "id".
	 */
	private static Object[] filterWithDotNoJoin(EntityInfo entityInfo, String field, int fidx, String alias) {
		FieldInfo fieldInfo = null;
		String idql = "";
		
		FieldInfo fpInfo = entityInfo.getFieldInfo(field.substring(0, fidx));
		Assert.notNull(fpInfo, Strings.UNKNOWN_FILTER + entityInfo.getEntityClass().getName() + "." + field);
		field = field.substring(fidx + 1);
						
		if (fpInfo.hasAttributeOverrides()) {				
			AttributeOverrides attributeOverrides = fpInfo.getAttributeOverrides();
			for (String column : attributeOverrides.getColums()) {
				FieldInfo atrInfo = attributeOverrides.getFieldInfo(column);
				if (atrInfo.getName().equals(field)) {
					idql = EntityNative.aliasColumn(alias, column);
					fieldInfo = atrInfo;
					break;
				}
			}
			
		} else if (fpInfo.hasJoinColumns()) {
			String jcname = field;
			int idx = jcname.indexOf(".");
			if (idx != -1) {
				jcname = jcname.substring(idx + 1);
			}
			
			JoinColumns joinColumns = fpInfo.getJoinColumns();
			for (String column : joinColumns.getColums()) {
				FieldInfo jcfInfo = joinColumns.getFieldInfo(column);
				if (jcfInfo.getName().equals(jcname)) {
					idql = EntityNative.aliasColumn(alias, column);
					fieldInfo = jcfInfo;
					break;
				}
			}
			
		} else {
			Assert.isTrue(
				false, 
				Strings.UNKNOWN_FILTER + entityInfo.getEntityClass().getName() + "." + fpInfo.getName() + "." + field
			);
		}
		
		return new Object[] {fieldInfo, idql};
	}
	
	/**
	 * args must be passed in the order logic, field, alias. For a join-column field, null checks
	 * write one condition per column, each prefixed by the filter's logic, directly into the
	 * where. Any other condition needs exactly one join column. The loop keeps the last column and
	 * counts them, so a multi-column foreign key fails the Assert.
	 */
	private static Object[] filterNoDot(EntityInfo entityInfo, InternalClass.Ql sql, List<EntityNative.Parameter> parameters, StringBuilder query, Condition condition, String... args) {
		
		String logic = args[0];
		String field = args[1];
		String alias = args[2];
		
		String idql = "";
		FieldInfo fieldInfo = entityInfo.getFieldInfo(field);
		Assert.notNull(fieldInfo, Strings.UNKNOWN_FILTER + entityInfo.getEntityClass().getName() + "." + field);
		if (fieldInfo.hasJoinColumns()) {
			JoinColumns joinColumns = fieldInfo.getJoinColumns();
									
			if (Condition.IS_NULL.equals(condition) || Condition.NOT_NULL.equals(condition)) {					
					
				for (String column : joinColumns.getColums()) {						
					idql = EntityNative.aliasColumn(alias, column);						
					Condition.QueryParameters queryAndParameters = condition.getBuilder().build(true, logic, parameters.size(), idql);
					List<Object> qaParams = queryAndParameters.getParameters();
					ObjectHelper.runIf(qaParams != null, () -> {
						for (Object qap : qaParams) {
							parameters.add(EntityNative.Parameter.of(fieldInfo.getHibernateType(), qap));					
						}
					});						
					query.append(queryAndParameters.getQuery());
					sql.setWhere(query.toString());							
				}
				// The empty array tells filter that the where text is already complete.
				return new Object[0];
			}
			
			String jcolumn = null;
			int count = 0;
			for (String column : joinColumns.getColums()) {
				jcolumn = column;
				count++;
			}
			Assert.isTrue(count == 1, Strings.UNKNOWN_FILTER + entityInfo.getEntityClass().getName() + "." + field);
			idql = EntityNative.aliasColumn(alias, jcolumn);
			return new Object[] {joinColumns.getFieldInfo(jcolumn), idql};
											
		} else {
			idql = EntityNative.aliasColumn(alias, fieldInfo.getColumn().getName());
		}
		
		return new Object[] {fieldInfo, idql};
	}
	
	/**
	 * args must be passed in the order selectJoins, alias, unique. When the request carries ids,
	 * only the first one is used and orders and filters are ignored. Otherwise orders and every
	 * top-level filter are applied. The page starts at row 0 and is small: if a second row comes
	 * back, unique turns it into MULTIPLE_DATA_RESULT, and otherwise the first row (or null) is
	 * returned.
	 */
	static Object single(Session session, EntityInfo entityInfo, CrudRequest crudRequest, List<EntityNative.Select> selects, InternalClass.Ql sql, List<EntityNative.Parameter> parameters, Object...args) throws Exception {
				
		InternalClass.SelectJoins selectJoins = (InternalClass.SelectJoins) args[0];
		String alias = (String) args[1];
		boolean unique = (boolean) args[2];
						
		Object entity = null;
		Object idValue = crudRequest.getIds() != null && !crudRequest.getIds().isEmpty() ? crudRequest.getIds().get(0) : null;
		if (idValue != null) {				
			entity = singleWithId(session, entityInfo, crudRequest, selects, sql, parameters, selectJoins, alias, unique, idValue);
			
		} else {
			orderOf(entityInfo, crudRequest.getOrders(), sql, alias, selectJoins);			
			List<Filter> filters = crudRequest.getFilters();
			if (filters != null && !filters.isEmpty()) {								
				for (Filter filter : filters) {
					filter(filter, entityInfo, alias, sql, parameters, selectJoins);											
				}
			}
			List data = listOf(session, entityInfo, selects, sql, parameters, InternalClass.StartLimit.of(0, 2, 2), crudRequest.getLoads());
			if (data != null && !data.isEmpty()) {
				ErrorMessage.throwIf(unique && data.size() > 1, ErrorMessage.Crud.MULTIPLE_DATA_RESULT);
				entity = data.get(0);
			}						
		}
		return entity;
	}

	/**
	 * Adds "and" equality filters on the id. For a composite id, there is one filter per id field,
	 * with the value read from idValue. For an embedded id with attribute overrides, there is one
	 * per component, named "id.part", which filterWithDotNoJoin resolves. For a simple id, a
	 * single equality is added. Errors while building the conditions are rethrown through
	 * ErrorHelper. The fetch and uniqueness check then match single's filter path.
	 */
	private static Object singleWithId(Session session, EntityInfo entityInfo, CrudRequest crudRequest, List<EntityNative.Select> selects, InternalClass.Ql sql, List<EntityNative.Parameter> parameters, Object...args) throws Exception {
		InternalClass.SelectJoins selectJoins = (InternalClass.SelectJoins) args[0];
		String alias = (String) args[1];
		boolean unique = (boolean) args[2];
		Object idValue = args[3];
		
		try {
			IdInfo idInfo = entityInfo.getIdInfo();
			if (EntityIdType.COMPOSITE == idInfo.getIdType()) {					
				for (String name : idInfo.getFields()) {
					FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
					filter(
						Filter.and(fieldInfo.getName(), Condition.EQUAL, fieldInfo.getValue(idValue)), 
						entityInfo, 
						alias, 
						sql, 
						parameters, 
						selectJoins
					);						
				}
				
			} else {
				FieldInfo fieldInfo = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
				
				if (fieldInfo.hasAttributeOverrides()) {
					AttributeOverrides attributeOverrides = fieldInfo.getAttributeOverrides();
					for (String column : attributeOverrides.getColums()) {
						FieldInfo cinfo = attributeOverrides.getFieldInfo(column);
						filter(
							Filter.and(fieldInfo.getName() + "." + cinfo.getName(), Condition.EQUAL, cinfo.getValue(idValue)), 
							entityInfo, 
							alias, 
							sql, 
							parameters, 
							selectJoins
						);	
					}
				} else {
					filter(
						Filter.and(fieldInfo.getName(), Condition.EQUAL, idValue), 
						entityInfo, 
						alias, 
						sql, 
						parameters, 
						selectJoins
					);					
				}
			}
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
		
		List data = listOf(session, entityInfo, selects, sql, parameters, InternalClass.StartLimit.of(0, 2, 2), crudRequest.getLoads());
		if (data != null && !data.isEmpty()) {
			ErrorMessage.throwIf(unique && data.size() > 1, ErrorMessage.Crud.MULTIPLE_DATA_RESULT);
			return data.get(0);
		}
		return null;
	}
	
	/**
	 * Builds the main entity's column list and registers its Select at the starting column index,
	 * so entitesOf can map columns back. The names come from CrudSelect0.selectFields; when that
	 * yields nothing, every field of the entity is selected. appendSelect returns the next free
	 * column index, which is returned for joins to continue from. The list is built separately,
	 * its final character is trimmed, and it is prefixed with "select ". Because joinSelect writes
	 * directly into selectQl, this must run before joins.
	 */
	static int fields(int idxSelect, CrudSelectNative crudSelect, StringBuilder selectQl, StringSet fields, StringSet excludes) {
		StringSet selFields = CrudSelect0.selectFields(fields, crudSelect.entityInfo, excludes);
		StringBuilder sbFields = new StringBuilder();
		EntityNative.Select select = EntityNative.Select.of(crudSelect.entityInfo, idxSelect, null);
		if (!selFields.isEmpty()) {
			for (String selField : selFields) {
				FieldInfo fieldInfo = select.getEntityInfo().getFieldInfo(selField);
				Assert.notNull(fieldInfo, "Unknown field: " + select.getEntityInfo().getEntityClass().getSimpleName() + "." + selField);
				idxSelect = EntityNative.appendSelect(fieldInfo, select, sbFields, crudSelect.alias, idxSelect, false);
			}
		} else {
			for (String field : select.getEntityInfo().getFieldInfoNames()) {
				FieldInfo fieldInfo = select.getEntityInfo().getFieldInfo(field);
				idxSelect = EntityNative.appendSelect(fieldInfo, select, sbFields, crudSelect.alias, idxSelect, false);
			}
		}
		crudSelect.selects.add(select);		
		selectQl.append("select ").append(sbFields.deleteCharAt(sbFields.length() - 1));
		return idxSelect;
	}
	
	/**
	 * For each join, in list order, appends "<match join> join <table> aN on <conditions>" to the
	 * from text. The aliases are a1, a2 and so on by position. A missing match defaults to EXACT.
	 * Only joins flagged select add columns. Each join is registered in selectJoins under its
	 * alias afterwards, which is what later dotted orders and filters resolve against.
	 */
	static int joins(int idxSelect, CrudSelectNative crudSelect, StringBuilder selectQl, StringBuilder fromQl, List<Join> cjoins, List<EntityNative.Parameter> parameters) {
		fromQl.append(crudSelect.alias).append(" ");
		int i = 1;
		for (Join cjoin : cjoins) {
			
			EntityInfo targetEntityInfo = cjoin.getEntityInfo();			
			String joinAlias = "a" + i;
			Match match = ObjectHelper.useOrDefault(cjoin.getMatch(), Match.EXACT);
			
			fromQl.append(match.getJoin())
			.append(" join ")
			.append(EntityNative.tableReplica(targetEntityInfo, cjoin.getReplica()))
			.append(" ")
			.append(joinAlias)
			.append(" on ");
			
			// RELATIONS
			relations(crudSelect, fromQl, parameters, cjoin, joinAlias);
			
			// Relation conditions end with " and ", so removing four characters drops "and " and
			// leaves one separating space. If no condition was written, the four characters
			// removed are " on " itself.
			fromQl.delete(fromQl.length() - 4, fromQl.length());
			
			if (Boolean.TRUE.equals(cjoin.getSelect())) {
				idxSelect = joinSelect(idxSelect, crudSelect, selectQl, cjoin, joinAlias);
			}		
			
			crudSelect.selectJoins.add(InternalClass.ItemJoin.of(targetEntityInfo, joinAlias, cjoin));
			i++;
		}
		return idxSelect;
	}

	/**
	 * Appends the joined entity's columns after the existing select list and registers a Select
	 * bound to the store field. The store field is looked up among persistent fields first, then
	 * transient ones. It is the source entity's field that receives the joined entity, and it must
	 * exist. As in fields, an empty selection falls back to all of the target's fields.
	 */
	private static int joinSelect(int idxSelect, CrudSelectNative crudSelect, StringBuilder selectQl, Join cjoin, String joinAlias) {
		EntityInfo sourceEntityInfo = crudSelect.entityInfo;			
		EntityInfo targetEntityInfo = cjoin.getEntityInfo();
		FieldInfo store = ObjectHelper.useOrDefault(
			sourceEntityInfo.getFieldInfo(cjoin.getStore()),
			() -> sourceEntityInfo.getFieldTransient(cjoin.getStore())
		);
		Assert.notNull(
			store, 
			"Unknown store field " + sourceEntityInfo.getEntityClass().getSimpleName() + "." + cjoin.getStore() + ", for join: " + cjoin.getName()
		);			
		
		StringSet selFields = CrudSelect0.selectFields(cjoin.getFields(), cjoin.getEntityInfo(), cjoin.getExcludes());
		if (!selFields.isEmpty()) {
			EntityNative.Select select = EntityNative.Select.of(targetEntityInfo, idxSelect, store);
			for (String cfield : selFields) {
				FieldInfo fjInfo = select.getEntityInfo().getFieldInfo(cfield);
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
		return idxSelect;
	}
	
	/**
	 * Writes a column-to-column condition for a relation that names a source. A plain source field
	 * with join relations adds one equality per pair, taking the target column from each map value
	 * and ignoring targetColumn. A source field without them must have a column, which is set
	 * equal to targetColumn on the join alias.
	 */
	private static void notJoinedSource(CrudSelectNative crudSelect, Join cjoin, String joinAlias, Relation crelation, StringBuilder fromQl, String targetColumn) {
		
		EntityInfo sourceEntityInfo = crudSelect.entityInfo;
		
		int idx = crelation.getSource().indexOf(".");
		
		if (idx != -1) {
			
			notJoinedSourceWithDot(crudSelect, cjoin, joinAlias, crelation, fromQl, targetColumn, idx);						
		
		} else {
			FieldInfo cSrInfo = sourceEntityInfo.getFieldInfo(crelation.getSource());
						
			if (cSrInfo.hasJoinRelations()) {
				// JoinColumns
				Map<String, String> relations = cSrInfo.getJoinColumns().getRelations();
				for (Entry<String, String> entry : relations.entrySet()) {
					appendJoinQl(fromQl, joinAlias, entry.getValue(), crudSelect.alias, entry.getKey());
				}
			} else {
				// column
				Assert.isTrue(cSrInfo.getColumn() != null, "Invalid Join relation source, 4, name: " + cjoin.getName() + Strings.RELATION + CrudHelper0.writeAsString(crelation));
				appendJoinQl(fromQl, joinAlias, targetColumn, crudSelect.alias, cSrInfo.getColumn().getName());
			}
		}
	}
	
	/**
	 * Handles a source "field.part". For a join-relation field, only the pair whose join column
	 * field is named part is used. For an embedded field, the matching override column is compared
	 * with targetColumn. If neither matches, the field's type is resolved as an entity and that
	 * entity's column for part is used, which must exist.
	 */
	private static void notJoinedSourceWithDot(CrudSelectNative crudSelect, Join cjoin, String joinAlias, Relation crelation, StringBuilder fromQl, String targetColumn, int idx) {
		
		EntityInfo sourceEntityInfo = crudSelect.entityInfo;
				
		boolean found = false;
		FieldInfo cSrInfo = sourceEntityInfo.getFieldInfo(crelation.getSource().substring(0, idx));
						
		Assert.notNull(cSrInfo, "Invalid Join relation source, 1, name: " + cjoin.getName() + Strings.RELATION + CrudHelper0.writeAsString(crelation));
		
		if (cSrInfo.hasJoinRelations()) {
			
			Map<String, String> relations = cSrInfo.getJoinColumns().getRelations();						
			for (Entry<String, String> entry : relations.entrySet()) {
				FieldInfo jcInfo = cSrInfo
					.getJoinColumns()
					.getFieldInfo(entry.getKey());
				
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
					appendJoinQl(fromQl, joinAlias, targetColumn, crudSelect.alias, column);
					found = true;
					break;
				}
			}
		}
		
		if (!found) {								
			EntityInfo eSrInfo = sourceEntityInfo.getTrxManagerInfo().getEntityInfo(cSrInfo.getType());				
			FieldInfo fSrInfo = eSrInfo.getFieldInfo(crelation.getSource().substring(idx + 1));
			Assert.notNull(fSrInfo, "Invalid Join relation source, 2, name: " + cjoin.getName() + Strings.RELATION + CrudHelper0.writeAsString(crelation));
			Assert.isTrue(fSrInfo.getColumn() != null, "Invalid Join relation source, 3, name: " + cjoin.getName() + Strings.RELATION + CrudHelper0.writeAsString(crelation));
			appendJoinQl(fromQl, joinAlias, targetColumn, crudSelect.alias, fSrInfo.getColumn().getName());
		}
	}
	
	/**
	 * Builds the on conditions of one join, one relation at a time. The target is resolved to a
	 * column and a Hibernate type, or is marked already joined when relationNoDot wrote the
	 * conditions itself. With a source, the condition compares columns. Without a source, the
	 * relation's constant value is bound as a parameter. Having neither a source nor a resolvable
	 * target fails the Assert.
	 */
	private static void relations(CrudSelectNative crudSelect, StringBuilder fromQl, List<EntityNative.Parameter> parameters, Join cjoin, String joinAlias) {
		
		for (Relation crelation : cjoin.getRelations()) {
														
			String targetColumn = null;
			Type targetType = null;
			boolean hasJoined = false;
			
			int idx = crelation.getTarget().indexOf(".");
			
			Object[] arrRelation;
			if (idx != -1) {
				// WITH DOT
				arrRelation = relationWithDot(cjoin, crelation, idx);
													
			} else {
				// NO DOT
				arrRelation = relationNoDot(crudSelect, cjoin, joinAlias, crelation, fromQl);
			}
								
			targetColumn = (String) arrRelation[0];
			targetType   = (Type) arrRelation[1];
			hasJoined    = (boolean) arrRelation[2];
											
			if (hasJoined) {
				continue;
			}
			
			if (crelation.getSource() != null) {
				notJoinedSource(crudSelect, cjoin, joinAlias, crelation, fromQl, targetColumn);
			} else if (targetColumn != null && targetType != null) {
    			
				// The placeholder number is the list size plus one, taken before the parameter is
				// added. For example, with two parameters already present, this writes "?3", and
				// the value then becomes the third parameter.
				fromQl
				.append(joinAlias)
				.append(".")
				.append(targetColumn)
				.append("=?")
				.append(parameters.size() + 1)
				.append(Strings.AND);
				
				parameters.add(EntityNative.Parameter.of(targetType, crelation.getValue()));
				
			} else {
				Assert.isTrue(false, "Invalid Join relation, name: " + cjoin.getName() + Strings.RELATION + CrudHelper0.writeAsString(crelation));
			}
		}
	}
	
	/**
	 * Resolves a target "parent.part" on the joined entity. An embedded parent's override field
	 * supplies the column and type. Otherwise the parent's type is resolved as an entity and its
	 * field named part supplies them. Both lookups must succeed. hasJoined is always false here,
	 * so relations still writes the condition.
	 */
	private static Object[] relationWithDot(Join cjoin, Relation crelation, int idx) {
				
		EntityInfo targetEntityInfo = cjoin.getEntityInfo();
		
		String targetColumn = null;
		Type targetType = null;
		boolean hasJoined = false;
		
		boolean found = false;
		FieldInfo parentFieldInfo = targetEntityInfo.getFieldInfo(crelation.getTarget().substring(0, idx));
							
		if (parentFieldInfo.hasAttributeOverrides()) {
							    						
			AttributeOverrides attributeOverrides = parentFieldInfo.getAttributeOverrides();
			for (String column : attributeOverrides.getColums()) {
				FieldInfo jcInfo = attributeOverrides.getFieldInfo(column);
				if (crelation.getTarget().substring(idx + 1).equals(jcInfo.getName())) {
					targetColumn = jcInfo.getColumn().getName();
					targetType   = jcInfo.getHibernateType();
					found = true;
					break;
				}						    								
			}
			
		}
		
		if (!found) {																
			EntityInfo childEntityInfo = targetEntityInfo.getTrxManagerInfo().getEntityInfo(parentFieldInfo.getType());
			Assert.notNull(childEntityInfo, "Invalid Join relation target, 1, name: " + cjoin.getName() + Strings.RELATION + CrudHelper0.writeAsString(crelation));
			FieldInfo childFieldInfo = childEntityInfo.getFieldInfo(crelation.getTarget().substring(idx + 1));
			Assert.notNull(childFieldInfo, "Invalid Join relation target, 2, name: " + cjoin.getName() + Strings.RELATION + CrudHelper0.writeAsString(crelation));
			targetColumn = childFieldInfo.getColumn().getName();
			targetType = childFieldInfo.getHibernateType();
		}
		
		return new Object[] {targetColumn, targetType, hasJoined};
	}
	
	/**
	 * A target that is an embedded field needs a source naming a join-column field of the main
	 * entity, optionally as "field.idName". idName must equal the main entity's first id field.
	 * All of that field's join column pairs are written here and hasJoined is set so relations
	 * skips the relation. Any other target just supplies its own column and Hibernate type.
	 */
	private static Object[] relationNoDot(CrudSelectNative crudSelect, Join cjoin, String joinAlias, Relation crelation, StringBuilder fromQl) {
		
		EntityInfo sourceEntityInfo = crudSelect.entityInfo;			
		EntityInfo targetEntityInfo = cjoin.getEntityInfo();
		
		String targetColumn = null;
		Type targetType = null;
		boolean hasJoined = false;
		
		FieldInfo targetFieldInfo = targetEntityInfo.getFieldInfo(crelation.getTarget());
							
		if (targetFieldInfo.hasAttributeOverrides()) {
							    						
			Assert.isTrue(crelation.getSource() != null, "Invalid Join relation target, 3, name: " + cjoin.getName() + Strings.RELATION + CrudHelper0.writeAsString(crelation));
			
			// SOURCE
			String name1 = crelation.getSource(), name2 = "";
			int idx = name1.indexOf(".");
			if (idx != -1) {
				name2 = name1.substring(idx + 1);
				name1 = name1.substring(0, idx);
			}
			if (!name2.isEmpty()) {
				Assert.isTrue(
					name2.equals(sourceEntityInfo.getIdInfo().getFields().iterator().next()), 
					"Invalid Join relation target, 4, name: " + cjoin.getName() + Strings.RELATION + CrudHelper0.writeAsString(crelation)
				);
			}
			FieldInfo sourceFieldInfo = sourceEntityInfo.getFieldInfo(name1);
			Assert.isTrue(sourceFieldInfo.hasJoinColumns(), "Invalid Join relation target, 5, name: " + cjoin.getName() + Strings.RELATION + CrudHelper0.writeAsString(crelation));
			
			Map<String, String> relations = sourceFieldInfo.getJoinColumns().getRelations();
			for (Entry<String, String> entry : relations.entrySet()) {
				appendJoinQl(fromQl, joinAlias, entry.getValue(), crudSelect.alias, entry.getKey());
			}
			hasJoined = true;
			
		} else {					
			targetColumn = targetFieldInfo.getColumn().getName();
			targetType   = targetFieldInfo.getHibernateType();
		}
		
		return new Object[] {targetColumn, targetType, hasJoined};
	}
	
	/**
	 * Writes "joinAlias.joinColumn=mainAlias.mainColumn and ". The trailing operator is trimmed
	 * once per join in joins.
	 */
	private static void appendJoinQl(StringBuilder fromQl, String joinAlias, String joinColumn, String mainAlias, String mainColumn) {
		fromQl
		.append(joinAlias)
		.append(".")
		.append(joinColumn)
		.append("=")
		.append(mainAlias)
		.append(".")
		.append(mainColumn)
		.append(Strings.AND);
	}
	
}
