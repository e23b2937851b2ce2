/*
 * Builds the pieces of a native SQL select for a CRUD request and runs it through EntityNative.
 * The pieces are the select column list, the join clauses with their on conditions, the where
 * conditions with positional parameters, and the order by clause. The pieces are written into a
 * shared Ql holder and a shared parameter list, whose size gives the count of parameters collected
 * so far. joins registers each join in selectJoins, and orderOf and filter look dotted names up
 * there, so a join must be registered before those names can resolve against its alias. single and
 * singleWithId add id or request filters, call listOf, and then map the rows to entities.
 */
package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.crud.Condition.QueryParameters;
import net.alsazo.springboot.crud.InternalClass.ItemJoin;
import net.alsazo.springboot.crud.InternalClass.Ql;
import net.alsazo.springboot.crud.InternalClass.SelectJoins;
import net.alsazo.springboot.crud.InternalClass.StartLimit;
import net.alsazo.springboot.entity.AttributeOverrides;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityNative;
import net.alsazo.springboot.entity.EntityNative.Parameter;
import net.alsazo.springboot.entity.EntityNative.Select;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.entity.JoinColumns;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.StringSet;

import org.hibernate.Session;
import org.hibernate.type.Type;

/**
 * Static-only holder of the select-building steps; the private constructor below keeps it from
 * being instantiated.
 */
final class CrudSelectNative0 {
	
	private CrudSelectNative0() {}	
	
	/**
	 * Message templates whose "{}" placeholders are filled by StringHelper.format, plus the
	 * separator written after every join condition.
	 */
	private static class Strings {
		private static final String UNKNOWN_ORDER	= "Unknown order: {}";
		private static final String UNKNOWN_FILTER	= "Unknown filter: {}";
		private static final String AND 			= " and ";
	}
	
	/**
	 * Each order entry is a field name, with an optional leading "-" for descending and an
	 * optional dot. For example, "-name" becomes the aliased column of name followed by " desc".
	 * With null or empty orders the method returns at once and leaves sql's order untouched.
	 */
	static void orderOf(EntityInfo entityInfo, StringSet orders, Ql sql, String alias, SelectJoins selectJoins) {
		if (orders == null || orders.isEmpty()) {
			return;
		}
			
		// Every term appended by the helpers ends with a comma, and the last one is dropped before
		// the clause is stored.
		StringBuilder orderQL 	= new StringBuilder();
		for (String order : orders) {
			// fetch asc or desc
			boolean asc = true;
			// Only a single leading "-" is stripped; the remainder is taken as the field name as
			// it stands.
			if (order.startsWith("-")) {
				asc = false;
				order = order.substring(1);
			}
			// A dot means the prefix names either a registered join or a field of this entity that
			// has attribute overrides or join columns.
			int idx = order.indexOf(".");
			if (idx != -1) {
				orderWithDot(entityInfo, selectJoins, orderQL, order, asc, alias, idx);
			} else {
				orderNoDot(entityInfo, orderQL, order, asc, alias);
			}
		}
		// A field with neither join columns nor a column appends nothing, so if no term was
		// produced the order clause is never set.
		if (!StringHelper.isEmpty(orderQL)) {
			// Removes the trailing comma. For example, "a asc,b desc," becomes "a asc,b desc".
			orderQL.deleteCharAt(orderQL.length() - 1);
			sql.setOrder("order by " + orderQL.toString());
		}
	}
	
	/**
	 * Resolves an undotted name on the main entity and throws "Unknown order" if the field is
	 * absent. A join-column field yields one term per column, all with the same direction. A field
	 * with neither join columns nor a column silently adds nothing.
	 */
	private static void orderNoDot(EntityInfo entityInfo, StringBuilder orderQL, String order, boolean asc, String alias) {
		FieldInfo sfInfo = entityInfo.getFieldInfo(order);
		ErrorHelper.throwNull(
			sfInfo,
			() -> StringHelper.format(
				Strings.UNKNOWN_ORDER, 
				entityInfo.getEntityClass().getSimpleName() + "." + order
			)
		);
		if (sfInfo.hasJoinColumns()) {
			JoinColumns joinColumns = sfInfo.getJoinColumns();
			for (String column : joinColumns.getColums()) {
				// For a field joined on two columns, this produces two comma-terminated terms, for
				// example "c1 asc,c2 asc,".
				orderQL.append(EntityNative.aliasColumn(alias, column)).append(" ").append(asc ? "asc" : "desc").append(",");
			}
		} else if (sfInfo.getColumn() != null) {
			orderQL.append(EntityNative.aliasColumn(alias, sfInfo.getColumn().getName())).append(" ").append(asc ? "asc" : "desc").append(",");
		}
	}
	
	/**
	 * A registered join takes precedence: its alias and the column of the suffix field are used.
	 * Otherwise the prefix must be a field of this entity, and the suffix is matched by field name
	 * against its attribute overrides or its join columns. The direction is appended once, after
	 * whichever column was written.
	 */
	private static void orderWithDot(EntityInfo entityInfo, SelectJoins selectJoins, StringBuilder orderQL, String order, boolean asc, String alias, int idx) {
		String[] orderJoin = orderJoin(selectJoins, order, idx);
		// orderJoin returns {join alias, column name} when the prefix names a join, and an empty
		// array otherwise.
		if (orderJoin.length != 0) {
			orderQL.append(EntityNative.aliasColumn(orderJoin[0], orderJoin[1]));
		} else {
			FieldInfo sfInfo = entityInfo.getFieldInfo(order.substring(0, idx));
			ErrorHelper.throwNull(
				sfInfo,
				() -> StringHelper.format(
					Strings.UNKNOWN_ORDER, 
					entityInfo.getEntityClass().getSimpleName() + "." + order
				)
			);
			String cfield = order.substring(idx + 1);
			boolean found = false;
			// When a field has both, attribute overrides are checked and join columns are not.
			if (sfInfo.hasAttributeOverrides()) {
				found = orderWithDotWithAttributes(sfInfo, cfield, orderQL, alias);
			} else if (sfInfo.hasJoinColumns()) {						
				JoinColumns joinColumns = sfInfo.getJoinColumns();
				for (String column : joinColumns.getColums()) {
					// The suffix is compared with the name of the field mapped to each join
					// column, not with the column name itself.
					if (cfield.equals(joinColumns.getFieldInfo(column).getName())) {
						orderQL.append(EntityNative.aliasColumn(alias, column));
						found = true;
						break;
					}
				}
			}
			// This also throws when the field has neither overrides nor join columns, because
			// found stays false.
			ErrorHelper.throwIf(
				!found,
				() -> StringHelper.format(
					Strings.UNKNOWN_ORDER, 
					entityInfo.getEntityClass().getSimpleName() + "." + order
				)
			);
		}
		orderQL.append(" ").append(asc ? "asc" : "desc").append(",");
	}
	
	/**
	 * Appends the aliased column of the first override whose field name equals cfield and returns
	 * true; when nothing matches, orderQL is left unchanged and false is returned.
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
	 * Splits only at the first dot, so "x.y.z" looks up "x" in selectJoins and "y.z" as a field
	 * name of the join's entity. An unknown field on a known join throws, with the message naming
	 * the join.
	 */
	private static String[] orderJoin(SelectJoins selectJoins, String order, int idx) {
		String str = order.substring(0, idx);				
		ItemJoin itemJoin = selectJoins.getItemJoin(str);
		if (itemJoin != null) {
			String calias 	= itemJoin.getAlias();
			String cfield 	= order.substring(idx + 1);
			FieldInfo jfInfo = itemJoin.getEntityInfo().getFieldInfo(cfield);
			ErrorHelper.throwNull(
				jfInfo,
				() -> StringHelper.format(
					Strings.UNKNOWN_ORDER, 
					itemJoin.getJoin().getName() + "." + cfield
				)
			);
			return new String[] { calias, jfInfo.getColumn().getName() };
		} else {
			return new String[0];
		}
	}
	
	/**
	 * Joins select, from, where and order with single spaces and runs the result with the start
	 * and limit of startLimit. EntityNative.entitesOf then maps the raw rows to entities, using
	 * the Select entries that recorded where each entity's columns begin.
	 */
	private static List listOf(
		Session session, EntityInfo entityInfo,
		List<Select> selects,
		Ql sql, List<Parameter> parameters,
		StartLimit startLimit,
		StringSet load
	) throws Exception {
		List rows = EntityNative.queryOf(
			session, 
			sql.getSelect() + " " + sql.getFrom() + " " + sql.getWhere() + " " + sql.getOrder(), 
			parameters, 
			startLimit.getStart(), 
			startLimit.getLimit()
		).getResultList();
		return EntityNative.entitesOf(
			rows,
			session,
			entityInfo,
			selects,
			load
		);		
	}
	
	/**
	 * The id-list condition and its parameters come entirely from EntityNative.generateInIdsQuery,
	 * with startIndex passed through unchanged.
	 */
	static String inIds(
		List<Object> ids,
		EntityInfo entityInfo,
		String alias,
		List<Parameter> parameters,
		Integer startIndex
	) {
		return EntityNative.generateInIdsQuery(ids, entityInfo, alias, parameters, startIndex);
	}
	
	/**
	 * Appends one filter, or a nested group of filters, to sql's where text and adds its values to
	 * parameters. A group recurses into each child, and a leaf resolves its field to a column and
	 * lets the condition's builder produce the fragment.
	 */
	static void filter(
		Filter filter,
		EntityInfo entityInfo,
		String alias,
		Ql sql,
		List<Parameter> parameters,
		SelectJoins selectJoins
	) {
		// The lower-cased logical operator with a leading space, for example " and". It precedes
		// this filter's own fragment.
		final String logic 	= " " + filter.getLogical().name().toLowerCase();		
		// Built from the current where text; the leaf path appends to it and writes it back at the
		// end.
		StringBuilder query = new StringBuilder(sql.getWhere());
		if (filter.getFilters() != null && !filter.getFilters().isEmpty()) {
			// The group opens with the parent's logic (already space-prefixed, so a double space
			// follows). "1=1" (or "1=0" when the first child uses " or") seeds the group so that
			// each child can start with its own " and"/" or" operator.
			query.append(" ").append(logic).append(" or".equals(" " + filter.getFilters().iterator().next().getLogical().name().toLowerCase()) ? " (1=0 " : " (1=1 ");
			for (Filter child : filter.getFilters()) {
				// The where text must be written back before each child runs, because the child
				// builds its own StringBuilder from sql.getWhere(); reading it again afterwards
				// picks up what the child appended.
				sql.setWhere(query.toString());
				filter(child, entityInfo, alias, sql, parameters, selectJoins);
				query = new StringBuilder(sql.getWhere());
			}
			query.append(") ");
			sql.setWhere(query.toString());
			return;
		}
		// Only leaf filters need a field; a group with an empty or null child list also lands here
		// and therefore needs one.
		ErrorHelper.throwBlank(
			filter.getField(),
			() -> "Filter field required"
		);
		Condition condition = filter.getCondition();
		String field = filter.getField();
		int idx = field.indexOf(".");		
		Object[] infoAndQl;
		if (idx != -1) {
			infoAndQl = filterWithDot(entityInfo, field, selectJoins, alias, idx);
		} else {
			infoAndQl = filterNoDot(entityInfo, sql, parameters, query, condition, logic, field, alias);
		}
		// An empty array signals that filterNoDot has already written IS_NULL or NOT_NULL
		// conditions for every join column, so nothing remains to add.
		if (infoAndQl.length == 0) {
			return;
		}
		FieldInfo 	fieldInfo 	= (FieldInfo) infoAndQl[0];
		String 		idql 		= (String) infoAndQl[1];
		// fieldInfo is null when a dotted name matched no override or join column, for example
		// through filterWithDotWithAttributes returning {null, ""}.
		ErrorHelper.throwNull(
			fieldInfo, 
			() -> StringHelper.format(
					"Invalid filter: {}",
					CrudHelper0.writeAsString(filter)
			)
		);		
		List<Object> lvals = filterValues(filter, fieldInfo, condition);
		// set query
		try {
			// parameters.size() is passed as the count of parameters already collected. Each
			// parameter the builder returns is then added in order, typed with the field's
			// Hibernate type.
			QueryParameters queryAndParameters = condition
					.getBuilder()
					.build(
							true, 
							logic, 
							parameters.size(), 
							idql,
							lvals.toArray()
					);
			List<Object> qaParams = queryAndParameters.getParameters();
			if (qaParams != null) {
				for (Object qap : qaParams) {
					parameters.add(Parameter.of(fieldInfo.getHibernateType(), qap));
				}
			}
			query.append(queryAndParameters.getQuery());
			sql.setWhere(query.toString());
		} catch(Exception e) {
			// Any exception from building the fragment is replaced by one whose message carries
			// the filter written out by CrudHelper0.writeAsString.
			throw ErrorHelper.exception(() -> "Invalid filter: " + CrudHelper0.writeAsString(filter));
		}
	}	
	
	/**
	 * Null values give an empty list. If the condition converts and the field has a converter,
	 * each value is converted, and enum converters also pass the result through
	 * EntityNative.enumValue. In every other case the values are copied as given, in the same
	 * order.
	 */
	private static List<Object> filterValues(Filter filter, FieldInfo fieldInfo, Condition condition) {
		final List<Object> lvals 	= new ArrayList<>();
		ObjectHelper.runIf(
			filter.getValues() != null, 
			() -> 	
			ObjectHelper.runOrElse(
					(condition.isConvert() && fieldInfo.getConverter() != null), 
					() -> ObjectHelper.runOrElse(
							Converter.isEnum(fieldInfo.getConverter()), 
							() -> {
								for (Object ivalue : filter.getValues()) { 
									Object ovalue = fieldInfo.getConverter().convert(ivalue);
									ovalue = EntityNative.enumValue(fieldInfo, ovalue);
									lvals.add(ovalue);							}	
							}, 
							() -> {
								for (Object ivalue : filter.getValues()) { 
									Object ovalue = fieldInfo.getConverter().convert(ivalue);
									lvals.add(ovalue);							
								}	
							}
					), 
					() -> {
						for (Object ivalue : filter.getValues()) { 
							lvals.add(ivalue); 
						}	
					}
			)
		);
		return lvals;
	}
	
	/**
	 * A registered join is checked first, so a join whose key matches the prefix takes precedence
	 * over a field of the main entity with the same name.
	 */
	private static Object[] filterWithDot(		
		EntityInfo entityInfo,
		String field,
		SelectJoins selectJoins,
		String alias,
		int idx
	) {
		Object[] infoAndQl;
		String fnam = field.substring(0, idx);				
		ItemJoin itemJoin = selectJoins.getItemJoin(fnam);
		if (itemJoin != null) {
			infoAndQl = filterWithDotWithJoin(itemJoin, field, idx);
		} else {
			infoAndQl = filterWithDotNoJoin(entityInfo, field, idx, alias);
		}
		return infoAndQl;
	}	
	
	/**
	 * After the join prefix is removed, a further dot means "parent.field" on the join's entity,
	 * matched through its attribute overrides or its join columns; otherwise a plain field of the
	 * join's entity is used. Columns are qualified with the join's alias. A join-column search
	 * that finds no match leaves fieldInfo null, and filter then reports "Invalid filter".
	 */
	private static Object[] filterWithDotWithJoin(
		ItemJoin itemJoin,
		String field,
		int fidx
	) {
		FieldInfo 	fieldInfo 	= null;
		String 		idql 		= "";
		field = field.substring(fidx + 1);			
		int idx = field.indexOf(".");
		if (idx != -1) {
			// field is a parent, but it depends on field is a join column of a parent entity or has attribute override
			// Example: group.user.name --- group = parent, user = join column/attr override of group, name = field/column of user
			// -- get parent
			String ppField = field.substring(0, idx);
			String fullField = field;
			FieldInfo fpInfo = itemJoin.getEntityInfo().getFieldInfo(ppField);
			ErrorHelper.throwNull(
				fpInfo, 
				() -> StringHelper.format(
					Strings.UNKNOWN_FILTER,
					itemJoin.getEntityInfo().getEntityClass().getName() + "." + fullField
				)
			);
			// From here, field holds only the part after the second dot, which is compared with
			// the names of the mapped fields.
			field = field.substring(idx + 1);
			// -- search field in parent join columns
			if (fpInfo.hasAttributeOverrides()) {
				Object[] attrs = filterWithDotWithAttributes(itemJoin, fpInfo, field);
				fieldInfo	= (FieldInfo) attrs[0];
				idql		= (String) attrs[1];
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
				String childField = field;
				throw ErrorHelper.exception(
					() -> StringHelper.format(
						Strings.UNKNOWN_FILTER,
						itemJoin.getEntityInfo().getEntityClass().getName() + "." + fpInfo.getName() + "." + childField
					)
				);
			}
		} else {				
			fieldInfo = itemJoin.getEntityInfo().getFieldInfo(field);
			String plainField = field;
			ErrorHelper.throwNull(
				fieldInfo, 
				() -> StringHelper.format(
					Strings.UNKNOWN_FILTER,
					itemJoin.getEntityInfo().getEntityClass().getName() + "." + plainField
				)
			);
			// The field must have a column; the column's name is qualified with the join's alias.
			idql = EntityNative.aliasColumn(itemJoin.getAlias(), fieldInfo.getColumn().getName());
		}			
		return new Object[] {fieldInfo, idql};
	}
	
	/**
	 * Returns the first override whose field name matches, with its column qualified by the join
	 * alias, or {null, ""} so that the caller's null check reports the filter.
	 */
	private static Object[] filterWithDotWithAttributes(
		ItemJoin itemJoin,
		FieldInfo fpInfo,
		String field
	) {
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
	 * The prefix must be a field of the main entity, and columns are qualified with the main
	 * alias. For join columns, anything up to a further dot is ignored, so for "group.user.id" the
	 * prefix is "group" and "id" is matched. A field with neither overrides nor join columns
	 * throws "Unknown filter".
	 */
	private static Object[] filterWithDotNoJoin(
		EntityInfo entityInfo,
		String field,
		int fidx,
		String alias
	) {						
		FieldInfo			fieldInfo 				= null;
		String				idql 					= "";
		FieldInfo 			fpInfo 					= entityInfo.getFieldInfo(field.substring(0, fidx));
		String				fullField				= field;
		ErrorHelper.throwNull(
			fpInfo, 
			() -> StringHelper.format(
				Strings.UNKNOWN_FILTER,
				entityInfo.getEntityClass().getName() + "." + fullField
			)
		);
		field = field.substring(fidx + 1);
		if (fpInfo.hasAttributeOverrides()) {
			AttributeOverrides attributeOverrides 	= fpInfo.getAttributeOverrides();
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
			String childField = field;
			ErrorHelper.throwIf(
				true, 
				() -> StringHelper.format(
					Strings.UNKNOWN_FILTER,
					entityInfo.getEntityClass().getName() + "." + fpInfo.getName() + "." + childField
				)
			);				
		}
		return new Object[] {fieldInfo, idql};
	}
	
	/**
	 * args must carry logic, field and alias in that order, as filter passes them. A field with
	 * join columns resolves to its single join column, except for the two null checks below. Any
	 * other field uses its own column.
	 */
	private static Object[] filterNoDot(
		EntityInfo entityInfo,
		Ql sql,
		List<Parameter> parameters,
		StringBuilder query,
		Condition condition,		
		String...args
	) {
		String logic 		= 	args[0];
		String field 		= 	args[1];
		String alias 		= 	args[2];				
		String 		idql 		= "";
		FieldInfo 	fieldInfo 	= entityInfo.getFieldInfo(field);
		ErrorHelper.throwNull(
			fieldInfo, 
			() -> StringHelper.format(
				Strings.UNKNOWN_FILTER,
				entityInfo.getEntityClass().getName() + "." + field 
			)
		);
		if (fieldInfo.hasJoinColumns()) {
			JoinColumns joinColumns = fieldInfo.getJoinColumns();
			// Null checks cover every column of the key. Each column gets its own fragment,
			// prefixed with the filter's logic; with two columns and " and", both columns must be
			// null.
			if (Condition.IS_NULL.equals(condition) || Condition.NOT_NULL.equals(condition)) {
				// multiple columns, generate query for each column
				for (String column : joinColumns.getColums()) {
					idql = EntityNative.aliasColumn(alias, column);
					// No values are passed, so any parameters come only from the builder. The
					// where text is written back after each column so the next fragment is
					// appended after it.
					QueryParameters queryAndParameters = condition
							.getBuilder()
							.build(
									true, 
									logic, 
									parameters.size(), 
									idql,
									new Object[0]
							);
					List<Object> qaParams = queryAndParameters.getParameters();
					ObjectHelper.runIf(
						qaParams != null, 
						() -> {
							for (Object qap : qaParams) {
								parameters.add(Parameter.of(fieldInfo.getHibernateType(), qap));
							}
						}
					);					
					query.append(queryAndParameters.getQuery());
					sql.setWhere(query.toString());
				}
				// return empty, to indicate do nothing
				return new Object[0];
			}
			// Other conditions compare a single value, so a multi-column join key is rejected as
			// an unknown filter.
			ErrorHelper.throwIf(
				joinColumns.getColums().size() != 1,
				() -> StringHelper.format(
					Strings.UNKNOWN_FILTER,
					entityInfo.getEntityClass().getName() + "." + field 
				)
			);
			String column = joinColumns.getColums().iterator().next();
			return new Object[] { joinColumns.getFieldInfo(column), EntityNative.aliasColumn(alias, column) };
		} else {
			idql = EntityNative.aliasColumn(alias, fieldInfo.getColumn().getName());
		}
		return new Object[] { fieldInfo, idql };
	}
	
	/**
	 * args must carry selectJoins, alias and the unique flag, in that order. When ids are present
	 * only the first one is used and request orders are not applied. Otherwise orders and then
	 * each request filter are added. No rows gives null; more than one row throws
	 * MULTIPLE_DATA_RESULT only when unique is true, and otherwise the first row is returned.
	 */
	static Object single(
		Session session,
		EntityInfo entityInfo,
		CrudRequest crudRequest,
		List<Select> selects,
		Ql sql,
		List<Parameter> parameters,
		Object...args
	) throws Exception {
		SelectJoins selectJoins = (SelectJoins) args[0];
		String alias			= (String) args[1];
		boolean unique 			= (Boolean) args[2];				
		final Object entity;
		// Ids after the first are ignored.
		final Object idValue = (crudRequest.getIds() != null && !crudRequest.getIds().isEmpty() ? crudRequest.getIds().get(0) : null);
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
			// Fetches through StartLimit.of(0, 2, 2); the uniqueness check below relies on getting
			// back more than one row when more match.
			List data = listOf(
					session, 
					entityInfo,
					selects,
					sql,
					parameters,
					StartLimit.of(0, 2, 2),
					crudRequest.getLoads()
			);
			if (data == null || data.isEmpty()) {
				entity = null;
			} else {
				ErrorMessage.throwIf(
					unique && data.size() > 1,
					() -> ErrorMessage.Crud.MULTIPLE_DATA_RESULT
				);
				entity = data.get(0);
			}
		}
		return entity;
	}
	
	/**
	 * Same argument layout as single, with the id value appended at index 3. Each id part becomes
	 * an EQUAL filter joined with and. A composite id gets one filter per id field, with the value
	 * taken via fieldInfo.getValue. An id with attribute overrides gets one dotted filter per
	 * column, such as "id.part", which filterWithDotNoJoin resolves. A plain id is compared
	 * directly.
	 */
	private static Object singleWithId(
		Session session,
		EntityInfo entityInfo,
		CrudRequest crudRequest,
		List<Select> selects,
		Ql sql,
		List<Parameter> parameters,
		Object...args
	) throws Exception {
		SelectJoins selectJoins = (SelectJoins) args[0];
		String alias			= (String) args[1];
		boolean unique 			= (Boolean) args[2];
		Object idValue			= args[3];
		// single id
		try {
			
			final IdInfo idInfo = entityInfo.getIdInfo(); 
			if (EntityIdType.COMPOSITE == idInfo.getIdType()) {
				for (String name : idInfo.getFields()) {
					FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
					filter(
						Filter.and(
							fieldInfo.getName(), 
							Condition.EQUAL, 
							fieldInfo.getValue(idValue)
						),
						entityInfo,
						alias, 
						sql, 
						parameters,
						selectJoins
					);					
				}
			} else {
				String name;
				name = idInfo.getFields().iterator().next();
				FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
				if (fieldInfo.hasAttributeOverrides()) {
					AttributeOverrides attributeOverrides = fieldInfo.getAttributeOverrides();
					for (String column : attributeOverrides.getColums()) {
						FieldInfo cinfo = attributeOverrides.getFieldInfo(column);
						filter(
							Filter.and(
								fieldInfo.getName() + "." + cinfo.getName(), 
								Condition.EQUAL,
								cinfo.getValue(idValue)
							),
							entityInfo,
							alias, 
							sql, 
							parameters,
							selectJoins
						);
					}					
				} else {
					filter(
						Filter.and(
							fieldInfo.getName(), 
							Condition.EQUAL,
							idValue
						),
						entityInfo,
						alias, 
						sql, 
						parameters,
						selectJoins
					);					
				}
			}
		} catch (Exception e) {
			// Errors while building the id filters are rethrown through ErrorHelper.exception
			// before any query runs.
			throw ErrorHelper.exception(e);
		}
		List data = listOf(
				session, 
				entityInfo,
				selects,
				sql,
				parameters,
				StartLimit.of(0, 2, 2),
				crudRequest.getLoads()
		);
		// The same empty and uniqueness handling as the non-id path of single.
		if (data == null || data.isEmpty()) {
			return null;
		} else {
			ErrorMessage.throwIf(
				unique && data.size() > 1,
				() -> ErrorMessage.Crud.MULTIPLE_DATA_RESULT
			);
			return data.get(0);	
		}			
	}
	
	/**
	 * Writes "select " plus the main entity's columns into selectQl and returns the next select
	 * index. Requested fields are filtered through CrudSelect0.selectFields, and when that leaves
	 * none, every field name of the entity is used. Each column is appended with a trailing
	 * separator, and the last character is removed at the end, which assumes at least one column
	 * was appended.
	 */
	static int fields(
		int idxSelect,
		CrudSelectNative 		crudSelect,
		StringBuilder 			selectQl,
		StringSet 				fields,
		StringSet 				excludes
	) {		
		final StringSet selFields 	= CrudSelect0.selectFields(fields, crudSelect.entityInfo, excludes);
		final StringBuilder sbFields = new StringBuilder();	
		final Select select = Select.of(crudSelect.entityInfo, idxSelect, null);
		if (!selFields.isEmpty()) {
			for (String selField : selFields) {
				FieldInfo fieldInfo = select.getEntityInfo().getFieldInfo(selField);
				ErrorHelper.throwNull(
					fieldInfo, 
					() -> StringHelper.format(
						"Unknown field: {}",
						select.getEntityInfo().getEntityClass().getSimpleName() + "." + selField 
					)
				);
				// appendSelect returns the advanced index, so columns are numbered consecutively
				// across the main entity and any joined selects.
				idxSelect = EntityNative.appendSelect(fieldInfo, select, sbFields, crudSelect.alias, idxSelect, false);
			}
		} else {				
			for (String field : select.getEntityInfo().getFieldInfoNames()) {
				FieldInfo fieldInfo = select.getEntityInfo().getFieldInfo(field);
				idxSelect = EntityNative.appendSelect(fieldInfo, select, sbFields, crudSelect.alias, idxSelect, false);
			}							
		}
		// The main Select goes into crudSelect.selects here; joinSelect adds one per selected join
		// in call order.
		crudSelect.selects.add(select);
		selectQl.append("select ").append(sbFields.deleteCharAt(sbFields.length() - 1));
		return idxSelect;
	}
	
	/**
	 * For each join, writes " <match> join <table> aN on <conditions>" into fromQl, with
	 * parameters for constant relation values. It also appends the join's columns when the join is
	 * selected and registers the join in selectJoins for later order and filter lookups.
	 */
	static int joins(
		int idxSelect,
		CrudSelectNative 		crudSelect,
		StringBuilder 			selectQl,
		StringBuilder 			fromQl,
		List<Join> 				cjoins,
		List<Parameter> 		parameters
	) {
		// The main alias and a space come before the first join clause.
		fromQl.append(crudSelect.alias).append(" ");
		int i = 1;
		for (Join cjoin : cjoins) {
			final EntityInfo targetEntityInfo 	= cjoin.getEntityInfo();				
			// Aliases follow list position, so the first join is "a1" and the second "a2", whether
			// or not the join is selected.
			final String 	 joinAlias 			= "a" + i;					
			// A join without a match uses Match.EXACT; getJoin supplies the text written before "
			// join".
			final Match match 			= ObjectHelper.useOrDefault(cjoin.getMatch(), Match.EXACT);				
			// generate from query (fromQl)
			fromQl.append(match.getJoin())
				  .append(" join ")
				  .append(EntityNative.tableReplica(targetEntityInfo, cjoin.getReplica()))
				  .append(" ")
				  .append(joinAlias)
				  .append(" on ");
			// generate relations 
			relations(crudSelect, fromQl, parameters, cjoin, joinAlias);
			// Each condition ends with " and " (5 characters). Removing 4 leaves a single trailing
			// space, for example "a1.x=t.y and " becomes "a1.x=t.y ". With no relations, the 4
			// characters removed are exactly " on ".
			fromQl.delete(fromQl.length() - 4, fromQl.length());
			
			// generate fields (selectQl)
			if (Boolean.TRUE.equals(cjoin.getSelect())) {
				idxSelect = joinSelect(idxSelect, crudSelect, selectQl, cjoin, joinAlias);
			}
			// Registering here is what lets orderOf and filter resolve "join.field" names to this
			// join's alias.
			crudSelect.selectJoins.add(ItemJoin.of(targetEntityInfo, joinAlias, cjoin));
			i++;
		}
		return idxSelect;
	}	
	
	/**
	 * The store field, looked up first as a regular field and then as a transient one, must exist
	 * on the main entity, and it is passed to the join's Select. Join columns go straight into
	 * selectQl, each qualified with the join alias, starting at the current idxSelect. When no
	 * requested field survives selectFields, every field of the joined entity is selected.
	 */
	private static int joinSelect(
		int idxSelect,
		CrudSelectNative 		crudSelect,
		StringBuilder 			selectQl,
		Join 					cjoin,
		String 					joinAlias
	) {
		final EntityInfo sourceEntityInfo 	= crudSelect.entityInfo;				
		final EntityInfo targetEntityInfo 	= cjoin.getEntityInfo();
		final FieldInfo store 				= ObjectHelper.useOrDefault(
			sourceEntityInfo.getFieldInfo(cjoin.getStore()), 
			() -> sourceEntityInfo.getFieldTransient(cjoin.getStore())
		);
		ErrorHelper.throwNull(
			store, 
			() -> StringHelper.format(
				"Unknown store field: {}, for join: {}",
				sourceEntityInfo.getEntityClass().getSimpleName() + "." + cjoin.getStore(), 
				cjoin.getName()
			)
		);
		final StringSet selFields = CrudSelect0.selectFields(cjoin.getFields(), cjoin.getEntityInfo(), cjoin.getExcludes());
		if (!selFields.isEmpty()) {
			Select select = Select.of(targetEntityInfo, idxSelect, store);
			for (String cfield : selFields) {
				FieldInfo fjInfo = select.getEntityInfo().getFieldInfo(cfield);
				ErrorHelper.throwNull(
					fjInfo, 
					() -> StringHelper.format(
						"Unknown field: {}",
						select.getEntityInfo().getEntityClass().getSimpleName() + "." + cfield 
					)
				);
				idxSelect = EntityNative.appendSelect(fjInfo, select, selectQl, joinAlias, idxSelect, true);
			}
			crudSelect.selects.add(select);
		} else {
			Select select = Select.of(targetEntityInfo, idxSelect, store);
			for (String cfield : select.getEntityInfo().getFieldInfoNames()) {
				FieldInfo fjInfo = select.getEntityInfo().getFieldInfo(cfield);
				idxSelect = EntityNative.appendSelect(fjInfo, select, selectQl, joinAlias, idxSelect, true);
			}
			crudSelect.selects.add(select);
		}	
		
		return idxSelect;
	}
	
	/**
	 * An undotted source field with join relations yields one condition per relation entry: the
	 * entry's value is the join-side column and its key is the main-side column. Any other source
	 * field must have a column, which is compared with targetColumn.
	 */
	private static void notJoinedSource(
		CrudSelectNative 		crudSelect,
		Join 					cjoin,
		String 					joinAlias,
		Relation 				crelation,
		StringBuilder 			fromQl,
		String 					targetColumn
	) {
		final EntityInfo sourceEntityInfo 	= crudSelect.entityInfo;
		int idx = crelation.getSource().indexOf(".");
		if (idx != -1) {
			notJoinedSourceWithDot(
				crudSelect,
				cjoin,
				joinAlias,
				crelation,
				fromQl,
				targetColumn,
				idx
			);
		} else {
			FieldInfo cSrInfo = sourceEntityInfo.getFieldInfo(crelation.getSource());
			if (cSrInfo.hasJoinRelations()) {							
				for (Entry<String, String> entry : cSrInfo.getJoinColumns().getRelations().entrySet()) {
					appendJoinQl(fromQl, joinAlias, entry.getValue(), crudSelect.alias, entry.getKey());
				}	
			} else {
				ErrorHelper.throwNull(
					cSrInfo.getColumn(), 
					() -> StringHelper.format(
						"Invalid Join relation source, 4, name: {}, relation: {}", 
						cjoin.getName(),
						CrudHelper0.writeAsString(crelation)
					)
				);
				appendJoinQl(fromQl, joinAlias, targetColumn, crudSelect.alias, cSrInfo.getColumn().getName());
			}
		}
	}
	
	/**
	 * The prefix must be a field of the main entity. The suffix is matched against the names of
	 * its join-relation fields, using that relation's own join column, or against its attribute
	 * overrides, compared with targetColumn. If neither matches, the prefix field's type is looked
	 * up as an entity and the column of the suffix field on that entity is used, still qualified
	 * with the main alias.
	 */
	private static void notJoinedSourceWithDot(
		CrudSelectNative 		crudSelect,
		Join 					cjoin,
		String 					joinAlias,
		Relation 				crelation,
		StringBuilder 			fromQl,
		String 					targetColumn,
		int idx
	) {
		final EntityInfo sourceEntityInfo 	= crudSelect.entityInfo;
		boolean found = false;
		FieldInfo cSrInfo = sourceEntityInfo.getFieldInfo(crelation.getSource().substring(0, idx));
		ErrorHelper.throwNull(
			cSrInfo, 
			() -> StringHelper.format(
				"Invalid Join relation source, 1, name: {}, relation: {}", 
				cjoin.getName(),
				CrudHelper0.writeAsString(crelation)
			)
		);
		if (cSrInfo.hasJoinRelations()) {
			for (Entry<String, String> entry : cSrInfo.getJoinColumns().getRelations().entrySet()) {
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
					appendJoinQl(fromQl, joinAlias, targetColumn, crudSelect.alias, column);
					found = true;
					break;
				}
			}	
		}
		if (!found) {
			// Reached also when the prefix field has neither join relations nor attribute
			// overrides.
			EntityInfo eSrInfo = sourceEntityInfo.getTrxManagerInfo().getEntityInfo(cSrInfo.getType());
			FieldInfo fSrInfo = eSrInfo.getFieldInfo(crelation.getSource().substring(idx + 1));
			ErrorHelper.throwNull(
				fSrInfo, 
				() -> StringHelper.format(
					"Invalid Join relation source, 2, name: {}, relation: {}", 
					cjoin.getName(),
					CrudHelper0.writeAsString(crelation)
				)
			);
			ErrorHelper.throwNull(
				fSrInfo.getColumn(), 
				() -> StringHelper.format(
					"Invalid Join relation source, 3, name: {}, relation: {}", 
					cjoin.getName(),
					CrudHelper0.writeAsString(crelation)
				)
			);
			appendJoinQl(fromQl, joinAlias, targetColumn, crudSelect.alias, fSrInfo.getColumn().getName());
		}
	}	
	
	/**
	 * For each relation, the target side is resolved first. hasJoined means relationNoDot already
	 * wrote every condition. Otherwise a relation with a source is compared column to column. A
	 * relation without a source binds its constant value as a typed parameter. One that resolves
	 * to neither throws "Invalid Join relation".
	 */
	private static void relations(
		CrudSelectNative 		crudSelect,
		StringBuilder 			fromQl,
		List<Parameter> 		parameters,
		Join 					cjoin,
		String 					joinAlias				
	) {
		for (Relation crelation : cjoin.getRelations()) {
			Object[] arrRelation;
			int idx = crelation.getTarget().indexOf(".");
			if (idx != -1) {
				arrRelation = relationWithDot(cjoin, crelation, idx);
			} else {
				
				arrRelation  = relationNoDot(crudSelect, cjoin, joinAlias, crelation, fromQl);
			}
			
			String targetColumn 	= (String) arrRelation[0];
			Type targetType			= (Type) arrRelation[1];
			boolean hasJoined		= (boolean) arrRelation[2];
			
			if (hasJoined) {				
				continue;
			}
			if (crelation.getSource() != null) {
				// value from source entity
				notJoinedSource(
					crudSelect,
					cjoin,
					joinAlias,
					crelation,
					fromQl,
					targetColumn
				);
			} else if (targetColumn != null && targetType != null) {
				// value from class
				fromQl.append(joinAlias)
					.append(".")
					.append(targetColumn)					  
					.append("=?")
					.append(parameters.size() + 1)
					.append(Strings.AND);
				parameters.add(Parameter.of(targetType, crelation.getValue()));
			} else {
				ErrorHelper.throwIf(
					true, 
					() -> StringHelper.format(
						"Invalid Join relation, name: {}, relation: {}",
						cjoin.getName(),
						CrudHelper0.writeAsString(crelation)
					)
				);
			}
		}
	}
	
	/**
	 * Target "parent.child" is first matched against the parent field's attribute overrides on the
	 * joined entity. Failing that, the parent field's type is resolved as an entity and the child
	 * field's column and type are used. hasJoined is always false on this path.
	 */
	private static Object[] relationWithDot(
		Join 					cjoin,
		Relation 				crelation,
		int idx
	) {
		final EntityInfo targetEntityInfo 	= cjoin.getEntityInfo();
		String targetColumn 	= null;
		Type targetType			= null;
		boolean hasJoined		= false;
		boolean found = false;
		FieldInfo parentFieldInfo = targetEntityInfo.getFieldInfo(crelation.getTarget().substring(0, idx));
		if (parentFieldInfo.hasAttributeOverrides()) {
			AttributeOverrides attributeOverrides = parentFieldInfo.getAttributeOverrides();
			for (String column : attributeOverrides.getColums()) {
				FieldInfo jcInfo = attributeOverrides.getFieldInfo(column);
				if (crelation.getTarget().substring(idx + 1).equals(jcInfo.getName())) {
					targetColumn 	= jcInfo.getColumn().getName();
					targetType		= jcInfo.getHibernateType();
					found = true;
					break;
				}
			}	
		}						
		if (!found) {
			EntityInfo childEntityInfo = targetEntityInfo.getTrxManagerInfo().getEntityInfo(parentFieldInfo.getType());
			ErrorHelper.throwNull(
				childEntityInfo, 
				() -> StringHelper.format(
					"Invalid Join relation target, 1, name: {}, relation: {}", 
					cjoin.getName(),
					CrudHelper0.writeAsString(crelation)
				)
			);
			FieldInfo childFieldInfo = childEntityInfo.getFieldInfo(crelation.getTarget().substring(idx + 1));
			ErrorHelper.throwNull(
				childFieldInfo, 
				() -> StringHelper.format(
					"Invalid Join relation target, 2, name: {}, relation: {}", 
					cjoin.getName(),
					CrudHelper0.writeAsString(crelation)
				)
			);
			targetColumn 	= childFieldInfo.getColumn().getName();
			targetType		= childFieldInfo.getHibernateType();
		}
		return new Object[] { targetColumn, targetType, hasJoined };
	}
	
	/**
	 * A target field with attribute overrides needs a source. The source may be a plain field or
	 * "field.<first id field of the main entity>", and that field must have join columns. Each
	 * relation entry is written as a condition, and hasJoined is set. Any other target returns its
	 * own column and Hibernate type.
	 */
	private static Object[] relationNoDot(
		CrudSelectNative crudSelect,
		Join 					cjoin,
		String 					joinAlias,
		Relation 				crelation,
		StringBuilder 			fromQl
	) {
		final EntityInfo sourceEntityInfo 	= crudSelect.entityInfo;
		final EntityInfo targetEntityInfo 	= cjoin.getEntityInfo();
		String targetColumn 	= null;
		Type targetType			= null;
		boolean hasJoined		= false;
		FieldInfo targetFieldInfo = targetEntityInfo.getFieldInfo(crelation.getTarget());
		if (targetFieldInfo.hasAttributeOverrides()) {
			ErrorHelper.throwNull(
				crelation.getSource(), 
				() -> StringHelper.format(
					"Invalid Join relation target, 3, name: {}, relation: {}", 
					cjoin.getName(),
					CrudHelper0.writeAsString(crelation)
				)
			);
			String sourceField = crelation.getSource();
			String sourceSubField = "";
			int idx = sourceField.indexOf(".");
			if (idx != -1) {
				sourceSubField = sourceField.substring(idx + 1);
				sourceField = sourceField.substring(0, idx);
			}
			if (!sourceSubField.isEmpty()) {
				// Only the first declared id field name is accepted after the dot; any other
				// suffix throws.
				ErrorHelper.throwIf(
					!sourceSubField.equals(sourceEntityInfo.getIdInfo().getFields().iterator().next()), 
					() -> StringHelper.format(
						"Invalid Join relation target, 4, name: {}, relation: {}", 
						cjoin.getName(),
						CrudHelper0.writeAsString(crelation)
					)
				);
			}
			FieldInfo sourceFieldInfo = sourceEntityInfo.getFieldInfo(sourceField);
			ErrorHelper.throwIf(
				!sourceFieldInfo.hasJoinColumns(), 
				() -> StringHelper.format(
					"Invalid Join relation target, 5, name: {}, relation: {}", 
					cjoin.getName(),
					CrudHelper0.writeAsString(crelation)
				)
			);
			JoinColumns joinColumns = sourceFieldInfo.getJoinColumns();					
			for (Entry<String, String> entry : joinColumns.getRelations().entrySet()) {
				appendJoinQl(fromQl, joinAlias, entry.getValue(), crudSelect.alias, entry.getKey());
			}
			hasJoined = true;
		} else {
			targetColumn 	= targetFieldInfo.getColumn().getName();
			targetType		= targetFieldInfo.getHibernateType();
		}
		return new Object[] { targetColumn, targetType, hasJoined };
	}
	
	/**
	 * Writes "joinAlias.joinColumn=mainAlias.mainColumn and ", for example ("a1", "user_id", "t",
	 * "id") gives "a1.user_id=t.id and ". joins trims the trailing separator after all of a join's
	 * relations are written.
	 */
	private static void appendJoinQl(
		StringBuilder 			fromQl,
		String 					joinAlias,
		String 					joinColumn,
		String 					mainAlias,
		String 					mainColumn
	) {
		fromQl.append(joinAlias)
			  .append(".")
			  .append(joinColumn);
		fromQl.append("=")
			  .append(mainAlias)
			  .append(".")
			  .append(mainColumn)
			  .append(Strings.AND);					
	}
}
