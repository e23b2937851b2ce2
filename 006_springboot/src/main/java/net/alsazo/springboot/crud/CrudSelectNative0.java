/*
 * Builds the parts of a native SQL select for the CRUD layer and runs it. orderOf turns sort names
 * into an order-by clause, and filter turns a filter tree into where text plus positional
 * parameters. fields and joins write the select list and join clauses, recording each Select and
 * ItemJoin on the CrudSelectNative, and single runs the assembled query to return one entity or
 * null. The Ql object is the shared state: each step reads and rewrites its select, from, where or
 * order part, and listOf concatenates them. The parameters list grows in the same order as
 * placeholders are written, so its size serves as the next index. A dotted name resolves to a join
 * only after joins has recorded that join in selectJoins.
 */
package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
final class CrudSelectNative0 {

	private CrudSelectNative0() {}
	
	/**
	 * Message templates whose {} placeholders are filled by ErrorHelper, plus the separator used
	 * between join conditions.
	 */
	private static class Strings {
	 
		private static final String UNKNOWN_ORDER = "Unknown order: {}";
		private static final String UNKNOWN_FILTER = "Unknown filter: {}";
		/**
		 * Five characters long; joins removes only the last four of them ("and ") after a join's
		 * conditions, which leaves a single space behind.
		 */
		private static final String AND = " and ";
		
	}
	
	/**
	 * Each entry may start with "-" for descending order. A dotted entry names either a recorded
	 * join or an embedded or join-column field of the main entity. Every piece appended to orderQL
	 * ends with a comma, and the last comma is cut before the clause is stored. For {"name",
	 * "-total"} the buffer gets the name column with " asc," and the total column with " desc,",
	 * giving "order by <name col> asc,<total col> desc". A null or empty set leaves sql's order
	 * untouched.
	 */
	static void orderOf(EntityInfo entityInfo, StringSet orders, Ql sql, String alias, SelectJoins selectJoins) {
		if (orders == null || orders.isEmpty()) {
			return;
		}
		
		StringBuilder orderQL = new StringBuilder();
		
		for (String order : orders) {
			boolean asc = true;
			// Strip the sign before the dot search so that "-x.y" is split on its real field path.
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
		// Stays empty only when every entry resolved to a field with neither join columns nor a
		// column, because unknown names throw before this point.
		if (!StringHelper.isEmpty(orderQL)) {
			orderQL.deleteCharAt(orderQL.length() - 1);
			sql.setOrder("order by " + orderQL.toString());
		}
	}
	
	
	/**
	 * A relation field backed by join columns sorts by every one of those columns in the same
	 * direction. A plain field sorts by its single column. A field with neither adds nothing and
	 * raises no error.
	 */
	private static void orderNoDot(EntityInfo entityInfo, StringBuilder orderQL, String order, boolean asc, String alias) {
		final FieldInfo sfInfo = entityInfo.getFieldInfo(order);
		ErrorHelper.throwNull(
			sfInfo, 
			Strings.UNKNOWN_ORDER,
			entityInfo.getEntityClass().getSimpleName() + "." + order
		);
		if (sfInfo.hasJoinColumns()) {
			final JoinColumns joinColumns = sfInfo.getJoinColumns();
			for (String column : joinColumns.getColums()) {
				orderQL.append(EntityNative.aliasColumn(alias, column)).append(" ").append(asc ? "asc" : "desc").append(",");
			}
		} else if (sfInfo.getColumn() != null) {
			orderQL.append(EntityNative.aliasColumn(alias, sfInfo.getColumn().getName())).append(" ").append(asc ? "asc" : "desc").append(",");
		}
	}
	
	/**
	 * Tries the part before the dot as a join first. Otherwise that part must be a main-entity
	 * field that is embedded (attribute overrides) or has join columns, and the part after the dot
	 * must match one of its sub-field names. Any other case throws Unknown order. The direction is
	 * appended once, after whichever column was written.
	 */
	private static void orderWithDot(EntityInfo entityInfo, SelectJoins selectJoins, StringBuilder orderQL, String order, boolean asc, String alias, int idx) {
		String[] orderJoin = orderJoin(selectJoins, order, idx);
		if (orderJoin.length != 0) {
			orderQL.append(EntityNative.aliasColumn(orderJoin[0], orderJoin[1]));
		} else {
			FieldInfo sfInfo = entityInfo.getFieldInfo(order.substring(0, idx));
			ErrorHelper.throwNull(
				sfInfo, 
				Strings.UNKNOWN_ORDER,
				entityInfo.getEntityClass().getSimpleName() + "." + order
			);
			String cfield = order.substring(idx + 1);
			boolean found = false;
			// Attribute overrides take precedence; a field with both is never checked against its
			// join columns.
			if (sfInfo.hasAttributeOverrides()) {
				found = orderWithDotWithAttributes(sfInfo, cfield, orderQL, alias);
			} else if (sfInfo.hasJoinColumns()) {
				JoinColumns joinColumns = sfInfo.getJoinColumns();
				for (String column : joinColumns.getColums()) {
					// The match is on the sub-field name, not the column name; the column is what
					// gets written.
					if (cfield.equals(joinColumns.getFieldInfo(column).getName())) {									
						orderQL.append(EntityNative.aliasColumn(alias, column));
						found = true;
						break;
					} 
				}
			}										
			ErrorHelper.throwIf(
				!found,
				Strings.UNKNOWN_ORDER,
				entityInfo.getEntityClass().getSimpleName() + "." + order
			);
		}
	  											
		orderQL.append(" ").append(asc ? "asc" : "desc").append(",");
	}
	 
	
	/**
	 * Returns true after appending the first override column whose field name equals cfield, and
	 * false with nothing appended otherwise.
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
	 * Returns an empty array when the text before the dot names no recorded join, which tells the
	 * caller to fall back to main-entity fields. Otherwise it returns a pair of join alias and
	 * column. For "customer.name", with a join recorded under "customer", this gives {alias of
	 * that join, column of its "name" field}. An unknown field on the joined entity throws rather
	 * than falling back.
	 */
	private static String[] orderJoin(SelectJoins selectJoins, String order, int idx) {
		String str = order.substring(0, idx);
		ItemJoin itemJoin = selectJoins.getItemJoin(str);
		if (itemJoin != null) {
        	String calias = itemJoin.getAlias();
    		String cfield = order.substring(idx + 1);
        	final FieldInfo jfInfo = itemJoin.getEntityInfo().getFieldInfo(cfield);
    		ErrorHelper.throwNull(
    			jfInfo, 
    			Strings.UNKNOWN_ORDER,
    			itemJoin.getJoin().getName() + "." + cfield
    		);
    		return new String[] {
    			calias, jfInfo.getColumn().getName()
    		};	
        }
		return new String[] {};
	}
	 	
	/**
	 * Joins the four Ql parts in select, from, where, order order, separated by single spaces. It
	 * runs them as a native query with the given parameters and paging, then maps the raw rows
	 * into entities using the recorded selects and the requested loads.
	 */
	@SuppressWarnings("rawtypes")
	private static List listOf(Session session, EntityInfo entityInfo, List<Select> selects, Ql sql, List<Parameter> parameters, StartLimit startLimit, StringSet load) throws Exception {
		List rows = EntityNative.queryOf(
			session, 
        	sql.getSelect() + " " +
        	sql.getFrom()   + " " + 
        	sql.getWhere()  + " " +
        	sql.getOrder(), 
        	parameters,
        	startLimit.getStart(),
        	startLimit.getLimit()
        ).getResultList();
        return EntityNative.entitesOf(rows, session, entityInfo, selects, load);
	}
	
	/**
	 * Delegates to EntityNative, passing startIndex so the caller controls where the id parameters
	 * begin in the numbering.
	 */
	static String inIds(List<Object> ids, EntityInfo entityInfo, String alias, List<Parameter> parameters, Integer startIndex) {
		return EntityNative.generateInIdsQuery(ids, entityInfo, alias, parameters, startIndex);
	}

	
	/**
	 * Recursive. A filter with children opens a group "logic (1=1 " ("1=0" when the first child is
	 * an or), so every child can prefix its own logic, and closes it with ")". Nesting depth
	 * follows the filter tree. sql.where is written back before each child because the child reads
	 * it and appends to it.
	 */
	static void filter(Filter filter, EntityInfo entityInfo, String alias, Ql sql, List<Parameter> parameters, SelectJoins selectJoins) {
		// Lower-cased name of the Logical value with a leading space, placed before this filter's
		// own condition or group.
		final String logic = " " + filter.getLogical().name().toLowerCase();
		
		// Starts from whatever where text earlier filters left, so each call appends rather than
		// replaces.
		StringBuilder query = new StringBuilder(sql.getWhere());
		if (filter.getFilters() != null && !filter.getFilters().isEmpty()) {
			query.append(" ").append(logic).append(Logical.OR.equals(filter.getFilters().iterator().next().getLogical()) ? " (1=0 " : " (1=1 ");
			for (Filter child : filter.getFilters()) {
				sql.setWhere(query.toString());
				filter(child, entityInfo, alias, sql, parameters, selectJoins);
				// Reloads the buffer because the child wrote its condition into sql.where rather
				// than into this local buffer.
				query = new StringBuilder(sql.getWhere());
			}
			query.append(") ");
			sql.setWhere(query.toString());
			return;
		}
		
		// Only leaf filters reach here, and a leaf with a blank field cannot be placed in the
		// query.
		ErrorHelper.throwBlank(
			filter.getField(), 
			"Filter field required"
		);
		
		final Condition condition = filter.getCondition();		
		final String field = filter.getField();
		
		Object[] infoAndQl;
		int idx = field.indexOf(".");		
		if (idx != -1) {
			// With a dot the prefix is tried as a join name before being treated as a main-entity
			// field path.
			infoAndQl = filterWithDot(entityInfo, field, selectJoins, alias, idx);
		} else {				
			infoAndQl = filterNoDot(entityInfo, sql, parameters, query, condition, logic, field, alias);
		}
		// An empty result means filterNoDot already wrote a null check for every join column into
		// sql.where, so there is nothing left to add.
		if (infoAndQl.length == 0) {
			return;
		}

		final FieldInfo fieldInfo = (FieldInfo) infoAndQl[0]; 
		final String idql = (String) infoAndQl[1];
		// A dotted path whose last part matched no sub-field comes back with a null FieldInfo and
		// lands here.
		ErrorHelper.throwNull(
			fieldInfo, 
			() -> ErrorHelper.exception("Invalid filter: {}", CrudHelper0.writeAsString(filter))
		);
		 
		List<Object> lvals = filterValues(filter, fieldInfo, condition);

		try {
			// Passes the count of parameters already collected. Each parameter the builder returns
			// is then added with the field's Hibernate type, in the order given, so list order
			// follows the order in which placeholders enter the query text.
			QueryParameters queryAndParameters = condition.getBuilder().build(true, logic, parameters.size(), idql, lvals.toArray());
			List<Object> qaParams = queryAndParameters.getParameters();
			if (qaParams != null) {
				for (Object qap : qaParams) {
					parameters.add(Parameter.of(fieldInfo.getHibernateType(), qap));
				}
			}

			query.append(queryAndParameters.getQuery());
			sql.setWhere(query.toString());
		} catch (Exception e) {
			throw ErrorHelper.exception("Invalid filter: " + CrudHelper0.writeAsString(filter));
		}
	}
	
	/**
	 * No values give an empty list. When the condition allows conversion and the field has a
	 * converter, each value is converted, and enum converters also pass through enumValue.
	 * Otherwise values are copied as given. The result keeps the input order because the builder
	 * binds values positionally.
	 */
	private static List<Object> filterValues(Filter filter, FieldInfo fieldInfo, Condition condition) {
		final List<Object> lvals = new ArrayList<>();
		ObjectHelper.runIf(
			filter.getValues() != null, 
			() -> ObjectHelper.runOrElse(
				condition.isConvert() && fieldInfo.getConverter() != null, 
				() -> ObjectHelper.runOrElse(
					Converter.isEnum(fieldInfo.getConverter()), 
					() -> {
						for (Object ivalue : filter.getValues()) {
							Object ovalue = fieldInfo.getConverter().convert(ivalue);
							ovalue = EntityNative.enumValue(fieldInfo, ovalue);
							lvals.add(ovalue);
						}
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
	 * Routes on the text before the first dot. A recorded join is searched on the joined entity
	 * under that join's alias. Anything else is resolved against the main entity under the main
	 * alias.
	 */
	private static Object[] filterWithDot(EntityInfo entityInfo, String field, SelectJoins selectJoins, String alias, int idx) {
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
	 * Drops the join name and resolves the rest on the joined entity. For "customer.address.city"
	 * the remainder is "address.city", and "address" must be embedded or have join columns, with
	 * "city" matched by sub-field name. A single remaining name is looked up directly and uses its
	 * own column. An unmatched sub-field returns a null FieldInfo with empty column text.
	 */
	private static Object[] filterWithDotWithJoin(ItemJoin itemJoin, String field, int fidx) {
		FieldInfo fieldInfo = null;
		String idql = "";
		field = field.substring(fidx + 1);
		int idx = field.indexOf(".");
		
		if (idx != -1) {
			final FieldInfo fpInfo = itemJoin.getEntityInfo().getFieldInfo(field.substring(0, idx));
			ErrorHelper.throwNull(
				fpInfo, 
				Strings.UNKNOWN_FILTER,
				itemJoin.getEntityInfo().getEntityClass().getName() + "." + field
			);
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
				// A dotted path through a field that is neither embedded nor backed by join
				// columns has nothing to resolve against, so this always throws.
				ErrorHelper.throwIf(
					true, 
					Strings.UNKNOWN_FILTER,
					itemJoin.getEntityInfo().getEntityClass().getName() + "." + fpInfo.getName() + "." + field
				);
			}
		} else {
			fieldInfo = itemJoin.getEntityInfo().getFieldInfo(field);
			ErrorHelper.throwNull(
				fieldInfo, 
				Strings.UNKNOWN_FILTER,
				itemJoin.getEntityInfo().getEntityClass().getName() + "." + field
			);
			idql = EntityNative.aliasColumn(itemJoin.getAlias(), fieldInfo.getColumn().getName());
		}
		
		return new Object[] {
			 fieldInfo, idql
		};
	}
	
	/**
	 * Returns the first override whose field name matches, paired with its column under the join
	 * alias. Returns {null, ""} when none match, which filter then reports as an invalid filter.
	 */
	private static Object[] filterWithDotWithAttributes(ItemJoin itemJoin, FieldInfo fpInfo, String field) {
		AttributeOverrides attributeOverrides = fpInfo.getAttributeOverrides();
		for (String column : attributeOverrides.getColums()) {
			FieldInfo atrInfo = attributeOverrides.getFieldInfo(column);
			if (atrInfo.getName().equals(field)) {
				final String idql = EntityNative.aliasColumn(itemJoin.getAlias(), column);
				return new Object[] {
					atrInfo, idql
				};
			}
		}
		return new Object[] {
			null, ""
		};
	}
	
	/**
	 * The part before the dot must be a main-entity field, which throws when unknown. An embedded
	 * field matches the remainder against its override names. A join-column field matches the text
	 * after one further dot when present, so "owner.account.id" compares "id", while "owner.id"
	 * compares "id" as well. With no match the pair is {null, ""}.
	 */
	private static Object[] filterWithDotNoJoin(EntityInfo entityInfo, String field, int fidx, String alias) {
		FieldInfo fieldInfo = null;
		String idql = "";

		final FieldInfo fpInfo = entityInfo.getFieldInfo(field.substring(0, fidx));
		ErrorHelper.throwNull(
			fpInfo, 
			Strings.UNKNOWN_FILTER,
			entityInfo.getEntityClass().getName() + "." + field
		);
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
			ErrorHelper.throwIf(
				true, 
				Strings.UNKNOWN_FILTER,
				entityInfo.getEntityClass().getName() + "." + fpInfo.getName() + "." + field
			);
		}	
		
		return new Object[] {
			fieldInfo, idql
		};
	}
	
	/**
	 * The varargs carry logic, field and alias in that order. A plain field resolves to its own
	 * aliased column. A join-column field either writes its null checks here and returns an empty
	 * array, or must have exactly one column to be compared against values.
	 */
	private static Object[] filterNoDot(EntityInfo entityInfo, Ql sql, List<Parameter> parameters, StringBuilder query, Condition condition, String... args) {
		String logic = args[0];
		String field = args[1];
		String alias = args[2];
		String idql = "";

		FieldInfo fieldInfo = entityInfo.getFieldInfo(field);
	    ErrorHelper.throwNull(
			fieldInfo, 
			Strings.UNKNOWN_FILTER,
			entityInfo.getEntityClass().getName() + "." + field
	    );

	    if (fieldInfo.hasJoinColumns()) {
	    
			JoinColumns joinColumns = fieldInfo.getJoinColumns();
	            			
			// Null checks take no values, so a composite foreign key can still be tested. Each
			// column gets its own condition, each prefixed with the filter's logic, and every
			// condition is written straight into the where text.
			if (Condition.IS_NULL.equals(condition) || Condition.NOT_NULL.equals(condition)) {
				for (String column : joinColumns.getColums()) {
					idql = EntityNative.aliasColumn(alias, column);
					QueryParameters queryAndParameters = condition.getBuilder().build(true, logic, parameters.size(), idql);
					List<Object> qaParams = queryAndParameters.getParameters();
					ObjectHelper.runIf(qaParams != null, () -> {
						for (Object qap : qaParams) {
							parameters.add(Parameter.of(fieldInfo.getHibernateType(), qap));
						}
					});
					query.append(queryAndParameters.getQuery());
					sql.setWhere(query.toString());
				}
				return new Object[] {};
			}
			// Comparisons against values need a single column; a multi-column key raises Unknown
			// filter here.
			ErrorHelper.throwIf(
				joinColumns.getColums().size() != 1,
				Strings.UNKNOWN_FILTER,
				entityInfo.getEntityClass().getName() + "." + field
			);
			String column = joinColumns.getColums().iterator().next();
			return new Object[] {
				joinColumns.getFieldInfo(column), EntityNative.aliasColumn(alias, column)
			};
			
		} else {
			idql = EntityNative.aliasColumn(alias, fieldInfo.getColumn().getName());
		}

		return new Object[] {
			fieldInfo, idql
		};
	}
		
	/**
	 * The varargs are selectJoins, alias and unique, in that order. When the request carries ids,
	 * only the first one is used and the request's orders and filters are not applied. Otherwise
	 * orders and filters are added to sql before the query runs. The result is the first row or
	 * null. When unique is set, a second row raises MULTIPLE_DATA_RESULT.
	 */
	static Object single(Session session, EntityInfo entityInfo, CrudRequest crudRequest, List<Select> selects, Ql sql, List<Parameter> parameters, Object...args) throws Exception {
		final SelectJoins selectJoins = (SelectJoins) args[0];
		final String alias = (String) args[1];
		final boolean unique = (boolean) args[2];
		
		Object entity = null;
		
		final Object idValue = crudRequest.getIds() != null && !crudRequest.getIds().isEmpty() ? crudRequest.getIds().get(0) : null;
		if (idValue != null) {
			entity = singleWithId(session, entityInfo, crudRequest, selects, sql, parameters, selectJoins, alias, unique, idValue);
		} else {
			
			// Orders and filters write into the shared Ql and parameters before listOf reads them.
			orderOf(entityInfo, crudRequest.getOrders(), sql, alias, selectJoins);
	        List<Filter> filters = crudRequest.getFilters();
	        if (filters != null && !filters.isEmpty()) {
	            for (Filter filter : filters) {
                	filter(filter, entityInfo, alias, sql, parameters, selectJoins);
	            }
	        }

			@SuppressWarnings("rawtypes")
			List data = listOf(
				session, 
				entityInfo, 
				selects,
				sql, 
				parameters, 
				StartLimit.of(0, 2, 2), // for check unique
				crudRequest.getLoads()
			);
			// An empty or null result returns null instead of raising an error.
			if (data != null && !data.isEmpty()) { 
				ErrorMessage.throwIf(
					unique && data.size() > 1, 
					ErrorMessage.Crud.MULTIPLE_DATA_RESULT
				);
				entity = data.get(0);
			}
		}
		return entity;
	}

	/**
	 * Turns the id into and-filters with EQUAL, passed through filter so conversion and parameters
	 * follow the usual path. A composite id gets one filter per id field, each value read from
	 * idValue. An embedded id gets one filter per overridden column, named "idField.part". A
	 * simple id gets one filter comparing it to idValue. Any failure in building them is rethrown
	 * through ErrorHelper.
	 */
	private static Object singleWithId(Session session, EntityInfo entityInfo, CrudRequest crudRequest, List<Select> selects, Ql sql, List<Parameter> parameters, Object...args) throws Exception {
		final SelectJoins selectJoins = (SelectJoins) args[0];
		final String alias = (String) args[1];
		final boolean unique = (boolean) args[2];
		final Object idValue = args[3];
		
		try {
			IdInfo idInfo = entityInfo.getIdInfo();
				
			if (EntityIdType.COMPOSITE == idInfo.getIdType()) {
				for (String name : idInfo.getFields()) {
					FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
					Filter filter = Filter.and(
						fieldInfo.getName(), 
						Condition.EQUAL, 
						new Object[] {
							fieldInfo.getValue(idValue)
						}
					);
					filter(filter, entityInfo, alias, sql, parameters, selectJoins);
				}
			} else {
				// A non-composite id is assumed to list its single field first.
				String name = idInfo.getFields().iterator().next();
				FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
				if (fieldInfo.hasAttributeOverrides()) {
					AttributeOverrides attributeOverrides = fieldInfo.getAttributeOverrides();
					for (String column : attributeOverrides.getColums()) {
						FieldInfo cinfo = attributeOverrides.getFieldInfo(column);
						Filter filter = Filter.and(
							fieldInfo.getName() + "." + cinfo.getName(), 
							Condition.EQUAL, 
							new Object[] {
								cinfo.getValue(idValue)
							}
						);
						filter(filter, entityInfo, alias, sql, parameters, selectJoins);
					}
				} else {
					Filter filter = Filter.and(
						fieldInfo.getName(), 
						Condition.EQUAL, 
						new Object[] {
							idValue
						}
					);
					filter(filter, entityInfo, alias, sql, parameters, selectJoins);	
				}	
			}
		} catch (Exception e) {
			// Wraps the original exception, so the cause is kept with it.
			throw ErrorHelper.exception(e);
		}
		
		@SuppressWarnings("rawtypes")
		List data = listOf(
			session, 
			entityInfo, 
			selects,
			sql, 
			parameters, 
			StartLimit.of(0, 2, 2), // for check unique
			crudRequest.getLoads()
		);

		if (data != null &&!  data.isEmpty()) {
			ErrorMessage.throwIf(
				unique && data.size() > 1, 
				ErrorMessage.Crud.MULTIPLE_DATA_RESULT
			);
			return data.get(0);
			
		}

		return null;
	}
	
	/**
	 * Writes "select " plus the main entity's columns into selectQl, using the chosen fields minus
	 * the excludes, or every field when that selection is empty. idxSelect is the running position
	 * of result columns. appendSelect returns it advanced, and the caller gets back the next free
	 * position. The Select is added to crudSelect.selects so rows can later be mapped back to this
	 * entity.
	 */
	static int fields(int idxSelect, CrudSelectNative crudSelect, StringBuilder selectQl, StringSet fields, StringSet excludes) {
		final StringSet selFields = CrudSelect0.selectFields(fields, crudSelect.entityInfo, excludes);	
		
		StringBuilder sbFields = new StringBuilder();
		Select select = Select.of(crudSelect.entityInfo, idxSelect, null);
               
		if (!selFields.isEmpty()) {
			for (String selField : selFields) {
        		FieldInfo fieldInfo = select.getEntityInfo().getFieldInfo(selField);
        		ErrorHelper.throwNull(
        			fieldInfo, 
        			"Unknown field: {}", 
        			select.getEntityInfo().getEntityClass().getSimpleName() + "." + selField
        		);
        		idxSelect = EntityNative.appendSelect(fieldInfo, select, sbFields, crudSelect.alias, idxSelect, false);
		  	}
		} else {
			// Unlike the chosen-field branch, names here come from the entity itself, so no
			// unknown-field check is needed.
			for (String field : select.getEntityInfo().getFieldInfoNames()) {
              	FieldInfo fieldInfo = select.getEntityInfo().getFieldInfo(field);
              	idxSelect = EntityNative.appendSelect(fieldInfo, select, sbFields, crudSelect.alias, idxSelect, false);
			}
		}
        crudSelect.selects.add(select);	
        // Drops the last character, the separator left by the final appendSelect, before the list
        // is added after "select ".
        selectQl.append("select ").append(sbFields.deleteCharAt(sbFields.length() - 1));
        return idxSelect;
	} 
	

	/**
	 * Each join gets the alias "a1", "a2" and so on in list order and a missing match defaults to
	 * EXACT. The relations become the on-conditions, and its ItemJoin is recorded so later orders
	 * and filters can name it. A join marked for selection also adds its columns to selectQl and
	 * advances idxSelect. The running index is returned so the caller's next select keeps
	 * counting.
	 */
	static int joins(int idxSelect, CrudSelectNative crudSelect, StringBuilder selectQl, StringBuilder fromQl, List<Join> cjoins, List<Parameter> parameters) {
		// The from text is expected to end with the main table, so the main alias is written first
		// and each join follows it.
		fromQl.append(crudSelect.alias).append(" ");
		int i = 1;
		for (Join cjoin : cjoins) { 
			final EntityInfo targetEntityInfo = cjoin.getEntityInfo();
			final String joinAlias = "a" + (i);
			
			Match match = ObjectHelper.useOrDefault(cjoin.getMatch(), Match.EXACT);
			fromQl.append(match.getJoin()).append(" join ").append(EntityNative.tableReplica(targetEntityInfo, cjoin.getReplica())).append(" ").append(joinAlias).append(" on ");
			
			relations(crudSelect, fromQl, parameters, cjoin, joinAlias);
			
			// Each relation condition ends with " and ". Removing the last four characters turns
			// "a1.x=t.y and " into "a1.x=t.y ".
			fromQl.delete(fromQl.length() - 4, fromQl.length());
			
			if (Boolean.TRUE.equals(cjoin.getSelect())) {
				idxSelect = joinSelect(idxSelect, crudSelect, selectQl, cjoin, joinAlias);
			}
			crudSelect.selectJoins.add(ItemJoin.of(targetEntityInfo, joinAlias, cjoin));
			i++;
		}
		return idxSelect;
    }
	
	/**
	 * The store field on the main entity, persistent or transient, is where the joined entity's
	 * values are placed when rows are mapped. Its Select records that field and the current
	 * idxSelect. Columns are appended directly after the main select list, so they follow the main
	 * entity's columns in the row. Both branches differ only in whether field names come from the
	 * join's selection or from the whole target entity.
	 */
	private static int joinSelect(int idxSelect, CrudSelectNative crudSelect, StringBuilder selectQl, Join cjoin, String joinAlias) {
		final EntityInfo sourceEntityInfo = crudSelect.entityInfo;
		final EntityInfo targetEntityInfo = cjoin.getEntityInfo();
		
		final FieldInfo store = ObjectHelper.useOrDefault(
			sourceEntityInfo.getFieldInfo(cjoin.getStore()),
			() -> sourceEntityInfo.getFieldTransient(cjoin.getStore())
		);
		
		ErrorHelper.throwNull(
			store, 
			"Unknown store field: {}, for join: {}",
			sourceEntityInfo.getEntityClass().getSimpleName() + "." + cjoin.getStore(), 
			cjoin.getName()
		);
		
		StringSet selFields = CrudSelect0.selectFields(cjoin.getFields(), cjoin.getEntityInfo(), cjoin.getExcludes());
		if (!selFields.isEmpty()) {
			final Select select = Select.of(targetEntityInfo, idxSelect, store);
			for (String cfield : selFields) {
				final FieldInfo fjInfo = select.getEntityInfo().getFieldInfo(cfield);
            	ErrorHelper.throwNull(
            		fjInfo, 
            		"Unknown field: {}", 
            		select.getEntityInfo().getEntityClass().getSimpleName() + "." + cfield
            	);
				idxSelect = EntityNative.appendSelect(fjInfo, select, selectQl, joinAlias, idxSelect, true);
			}
			crudSelect.selects.add(select);
		} else {
			final Select select = Select.of(targetEntityInfo, idxSelect, store);
			for (String cfield : select.getEntityInfo().getFieldInfoNames()) {
				final FieldInfo fjInfo = select.getEntityInfo().getFieldInfo(cfield);
				idxSelect = EntityNative.appendSelect(fjInfo, select, selectQl, joinAlias, idxSelect, true);
			}
			crudSelect.selects.add(select);
		}	
		return idxSelect;
	}
		
	/**
	 * Compares the join's target column with the main entity's column named by the relation
	 * source. A source backed by join relations writes one equality per mapped pair and ignores
	 * targetColumn, while a plain source uses its single column.
	 */
	private static void notJoinedSource(CrudSelectNative crudSelect, Join cjoin, String joinAlias, Relation crelation, StringBuilder fromQl, String targetColumn) {
		final EntityInfo sourceEntityInfo = crudSelect.entityInfo;
		int idx = crelation.getSource().indexOf(".");
		
		if (idx != -1) {
			notJoinedSourceWithDot(crudSelect, cjoin, joinAlias, crelation, fromQl, targetColumn, idx);
		} else {
			
			FieldInfo cSrInfo = sourceEntityInfo.getFieldInfo(crelation.getSource());
			ErrorHelper.throwNull(
				cSrInfo, 
				() -> ErrorHelper.exception("Invalid Join relation source, 4, name: {}, relation: {}", cjoin.getName(), CrudHelper0.writeAsString(crelation))
			);
			if (cSrInfo.hasJoinRelations()) {
				// In each entry the key is the main-side column and the value is the joined-side
				// column, as passed to appendJoinQl.
				for (Map.Entry<String, String> entry : cSrInfo.getJoinColumns().getRelations().entrySet()) {
					appendJoinQl(fromQl, joinAlias, entry.getValue(), crudSelect.alias, entry.getKey());
				}
			} else {
				ErrorHelper.throwNull(
					cSrInfo.getColumn(), 
					() -> ErrorHelper.exception("Invalid Join relation source, 4, name: {}, relation: {}", cjoin.getName(), CrudHelper0.writeAsString(crelation))
				);
				appendJoinQl(fromQl, joinAlias, targetColumn, crudSelect.alias, cSrInfo.getColumn().getName());
			}
			
		}
	}
	
	/**
	 * Handles a source such as "customer.id". The prefix must be a main-entity field. The suffix
	 * is matched against its join-column names, then its override names. When nothing matches, the
	 * prefix field's type is looked up as an entity, and that entity's suffix field supplies the
	 * column, which is still qualified with the main alias.
	 */
	private static void notJoinedSourceWithDot(CrudSelectNative crudSelect, Join cjoin, String joinAlias, Relation crelation, StringBuilder fromQl, String targetColumn, int idx) {
		final EntityInfo sourceEntityInfo = crudSelect.entityInfo;
		boolean found = false;
		
		FieldInfo cSrInfo = sourceEntityInfo.getFieldInfo(crelation.getSource().substring(0, idx));
		ErrorHelper.throwNull(
			cSrInfo, 
			() -> ErrorHelper.exception("Invalid Join relation source, 1, name: {}, relation: {}", cjoin.getName(), CrudHelper0.writeAsString(crelation))
		);

		if (cSrInfo.hasJoinRelations()) {
			for (Map.Entry<String, String> entry : cSrInfo.getJoinColumns().getRelations().entrySet()) {
				final FieldInfo jcInfo = cSrInfo.getJoinColumns().getFieldInfo(entry.getKey());
				// Joins on the mapped column pair for the matching join column only, not on every
				// column of the relation.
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
			// Reached also for a field that is neither a join relation nor embedded, so a
			// reference typed as another entity still resolves.
			final EntityInfo eSrInfo = sourceEntityInfo.getTrxManagerInfo().getEntityInfo(cSrInfo.getType());
			FieldInfo fSrInfo = eSrInfo.getFieldInfo(crelation.getSource().substring(idx + 1));
			ErrorHelper.throwNull(
				fSrInfo, 
				() -> ErrorHelper.exception("Invalid Join relation source, 2, name: {}, relation: {}", cjoin.getName(), CrudHelper0.writeAsString(crelation))
			);
			ErrorHelper.throwNull(
				fSrInfo.getColumn(), 
				() -> ErrorHelper.exception("Invalid Join relation source, 3, name: {}, relation: {}", cjoin.getName(), CrudHelper0.writeAsString(crelation))
			);
			appendJoinQl(fromQl, joinAlias, targetColumn, crudSelect.alias, fSrInfo.getColumn().getName());
		} 
	}
	
	/**
	 * Each relation adds one or more on-conditions. The target side comes back as {column, type,
	 * already written}. When nothing is written yet, a source links the two tables column to
	 * column. Without a source, a constant value is bound instead, and without either the relation
	 * is rejected.
	 */
	private static void relations(CrudSelectNative crudSelect, StringBuilder fromQl, List<Parameter> parameters, Join cjoin, String joinAlias) {
		for (Relation crelation : cjoin.getRelations()) {
			int idx = crelation.getTarget().indexOf(".");
			Object[] arrRelation;
			if (idx != -1) {
				arrRelation = relationWithDot(cjoin, crelation, idx);
			} else {
				arrRelation = relationNoDot(crudSelect, cjoin, joinAlias, crelation, fromQl);
			}
			String targetColumn = (String) arrRelation[0];
			Type targetType = (Type) arrRelation[1];
			boolean hasJoined = (Boolean) arrRelation[2];

			if (!hasJoined) {
				if (crelation.getSource() != null) {
					notJoinedSource(crudSelect, cjoin, joinAlias, crelation, fromQl, targetColumn);
				} else if (targetColumn != null && targetType != null) {
					// The placeholder number is one past the parameters already collected, so with
					// two bound earlier this writes "?3". The value is then added, keeping the
					// list in step with the numbering.
					fromQl.append(joinAlias).append(".").append(targetColumn).append("=?").append(parameters.size() + 1).append(Strings.AND);
					parameters.add(Parameter.of(targetType, crelation.getValue()));
				} else {
					ErrorHelper.throwIf(
						true, 
						() -> ErrorHelper.exception("Invalid Join relation, name: {}, relation: {}", cjoin.getName(), CrudHelper0.writeAsString(crelation))
					);
				}
			}
		}
	}
	
	/**
	 * The target is "part.sub" on the joined entity. An embedded part matches sub by override name
	 * and uses that field's own column and type. Otherwise part's type is looked up as an entity
	 * and sub becomes its field. Nothing is written to the from text here, so the third element is
	 * always false.
	 */
	private static Object[] relationWithDot(Join cjoin, Relation crelation, int idx) {
		final EntityInfo targetEntityInfo = cjoin.getEntityInfo();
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
					targetType = jcInfo.getHibernateType();
					found = true;
					break;
				}
			}							
		}
		if (!found) {
			// Reached for any non-embedded part, and also for an embedded one whose overrides have
			// no matching name.
			final EntityInfo childEntityInfo = targetEntityInfo.getTrxManagerInfo().getEntityInfo(parentFieldInfo.getType());
			ErrorHelper.throwNull(
				childEntityInfo, 
				() -> ErrorHelper.exception("Invalid Join relation target, 1, name: {}, relation: {}", cjoin.getName(), CrudHelper0.writeAsString(crelation))
			);
		
			final FieldInfo childFieldInfo = childEntityInfo.getFieldInfo(crelation.getTarget().substring(idx + 1));
			ErrorHelper.throwNull(
				childFieldInfo, 
				() -> ErrorHelper.exception("Invalid Join relation target, 2, name: {}, relation: {}", cjoin.getName(), CrudHelper0.writeAsString(crelation))
			);
        	
			targetColumn = childFieldInfo.getColumn().getName();
			targetType = childFieldInfo.getHibernateType();
		}
		return new Object[] {
			targetColumn, targetType, hasJoined
		};
	}
	
	/**
	 * A plain target field returns its column and type for the caller to compare. An embedded
	 * target has several columns, so a source is required here. That source may carry a suffix
	 * only when it equals the main entity's first id field name, and it must have join columns.
	 * One equality per mapped column pair is written now, and true is returned so the caller adds
	 * nothing more.
	 */
	private static Object[] relationNoDot(CrudSelectNative crudSelect, Join cjoin, String joinAlias, Relation crelation, StringBuilder fromQl) {
		final EntityInfo sourceEntityInfo = crudSelect.entityInfo;
		final EntityInfo targetEntityInfo = cjoin.getEntityInfo();
		
		String targetColumn = null;
		Type targetType = null;
		boolean hasJoined = false;
		
    	FieldInfo targetFieldInfo = targetEntityInfo.getFieldInfo(crelation.getTarget());
		ErrorHelper.throwNull(
			targetFieldInfo, 
			() -> ErrorHelper.exception("Invalid Join relation target, name: {}, relation: {}", cjoin.getName(), CrudHelper0.writeAsString(crelation))
		);
		if (targetFieldInfo.hasAttributeOverrides()) {
            
    		ErrorHelper.throwNull(
				crelation.getSource(),
				() -> ErrorHelper.exception("Invalid Join relation target, 3, name: {}, relation: {}", cjoin.getName(), CrudHelper0.writeAsString(crelation))
			);
    		
			String name1 = crelation.getSource();
			String name2 = "";
			
			final int idx = name1.indexOf(".");
			if (idx != -1) {
				name2 = name1.substring(idx + 1);
				name1 = name1.substring(0, idx);
			}
			// For "customer.id", name1 becomes "customer" and name2 "id"; with no dot name2 stays
			// empty and the check is skipped.
			if (!name2.isEmpty()) {
				ErrorHelper.throwIf(
					!name2.equals(sourceEntityInfo.getIdInfo().getFields().iterator().next()),
					() -> ErrorHelper.exception("Invalid Join relation target, 4, name: {}, relation: {}", cjoin.getName(), CrudHelper0.writeAsString(crelation))
				);
			
			}
			
			final FieldInfo sourceFieldInfo = sourceEntityInfo.getFieldInfo(name1);	
			ErrorHelper.throwIf(
				!sourceFieldInfo.hasJoinColumns(),
				() -> ErrorHelper.exception("Invalid Join relation target, 5, name: {}, relation: {}", cjoin.getName(), CrudHelper0.writeAsString(crelation))
			);
			
            for (Map.Entry<String, String> entry : sourceFieldInfo.getJoinColumns().getRelations().entrySet()) {
            	appendJoinQl(fromQl, joinAlias, entry.getValue(), crudSelect.alias, entry.getKey());
            }
            hasJoined = true;
		} else {
			targetColumn = targetFieldInfo.getColumn().getName();
			targetType = targetFieldInfo.getHibernateType();
		}
		return new Object[] {
			targetColumn, targetType, hasJoined
		};
	}
	
	/**
	 * Writes one equality plus the trailing separator, e.g. "a1.customer_id=t.id and ", which
	 * joins later trims after the last condition.
	 */
	private static void appendJoinQl(StringBuilder fromQl, String joinAlias, String joinColumn, String mainAlias, String mainColumn) {
		fromQl.append(joinAlias).append(".").append(joinColumn).append("=").append(mainAlias).append(".").append(mainColumn).append(Strings.AND);	
	}
	
	
}
