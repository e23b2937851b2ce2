/*
 * Describes one query filter (a field, a comparison, an AND/OR connector, string values and nested
 * child filters) and the comparison kinds that turn into HQL fragments with positional parameters.
 * Each Condition carries a code used for lookup, a convert flag and a QueryAndParamsGetter. Given
 * the connector text, the number of parameters already used, the field expression and the values,
 * the getter returns the fragment text and its parameters as a QueryAndParams. Specific keeps an
 * extra list of filters per thread, which stays on the thread until clear is called.
 */
package net.alsazo.springboot.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.alsazo.springboot.util.BeanUtil;

/**
 * A plain serializable holder; the static of, and and or factories set the field, condition,
 * connector and values and leave filter null.
 */
public class EntityFilter implements Serializable {

	private String field;
	private Condition condition;
	private Logical logical;
	/**
	 * Kept as strings; getStringValue reads only the first one.
	 */
	private Collection<String> value;
	private List<EntityFilter> filter;
	
	/**
	 * Returns the first value in the collection's iteration order, or "" when value is null or
	 * empty.
	 */
	public String getStringValue() {
		return (value == null || value.isEmpty() ? "" : value.iterator().next());
	}
	
	/**
	 * Wraps the value in a fixed-size one-element list, so a null value gives a list that holds
	 * null, not an empty list.
	 */
	public static EntityFilter of(Logical logical, String field, Condition condition, String value) {
		return of(logical, field, condition, Arrays.asList(new String[] {value}));
	}
	
	public static EntityFilter of(Logical logical, String field, Condition condition, Collection<String> value) {
		EntityFilter o = new EntityFilter();
		o.condition = condition;
		o.logical   = logical;
		o.field     = field;
		// The collection is stored as given, so later changes the caller makes to it show through
		// here.
		o.value     = value;
		return o;
	}
	
	public static EntityFilter and(String field, Condition condition, Collection<String> value) {
		return of(Logical.AND, field, condition, value);
	}
	
	public static EntityFilter and(String field, Condition condition, String value) {
		return of(Logical.AND, field, condition, value);
	}
	
	public static EntityFilter or(String field, Condition condition, Collection<String> value) {
		return of(Logical.OR, field, condition, value);
	}
	
	public static EntityFilter or(String field, Condition condition, String value) {
		return of(Logical.OR, field, condition, value);
	}
	
	public void setField(final String field) {
		this.field = field;
	}
	
	public void setCondition(final Condition condition) {
		this.condition = condition;
	}
	
	public void setLogical(final Logical logical) {
		this.logical = logical;
	}
	
	public void setValue(final Collection<String> value) {
		this.value = value;
	}
	
	public void setFilter(final List<EntityFilter> filter) {
		this.filter = filter;
	}
	
	public String getField() {
		return field;
	}
	
	public Condition getCondition() {
		return condition;
	}
	
	public Logical getLogical() {
		return logical;
	}
	
	public Collection<String> getValue() {
		return value;
	}
	
	public List<EntityFilter> getFilter() {
		return filter;
	}
	
	public static enum Logical {
		AND,
		OR;
		
		/**
		 * Matches the constant name ignoring case, so 'and' and 'Or' both match; any other text,
		 * including null, returns defaultValue.
		 */
		public static Logical of(String value, Logical defaultValue) {
			for (Logical l : Logical.values()) {
				if (l.name().equalsIgnoreCase(value)) {
					return l;
				}
			}
			return defaultValue;
		}
		
		public static Logical of(String value) {
			return of(value, null);
		}
		
	}
	
	/**
	 * Each getter writes 'logic field op ?n' with n = index + 1, so index is the number of
	 * parameters already placed by the caller. Every constant emits at most one placeholder except
	 * BETWEEN, which emits two.
	 */
	public static enum Condition {
		/**
		 * The ANY_ forms lowercase both sides, which makes the match case-insensitive. For
		 * example, logic 'and', index 2, field 'a.name' and value 'Foo' give 'and lower(a.name)
		 * like ?3' with parameter '%foo%'. values[0] + "" turns null into the text 'null'.
		 */
		ANY_LIKE	    ("anylike", 	false, 
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " lower(" + field + ") like ?" + (index + 1),
						"%" + (values[0] + "").toLowerCase() + "%"
					);
				}
			}
		),
		/**
		 * Prefix match: the value followed by '%'.
		 */
		ANY_START    	("anystart", 	false, 
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " lower(" + field + ") like ?" + (index + 1),
						(values[0] + "").toLowerCase() + "%"
					);
				}
			}
		),
		/**
		 * Suffix match: '%' followed by the value.
		 */
		ANY_END 	    ("anyend", 		false, 
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " lower(" + field + ") like ?" + (index + 1),
						"%" + (values[0] + "").toLowerCase()
					);
				}
			}
		),
		ANY_EQUAL       ("anyeq", 		false, 
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " lower(" + field + ") = ?" + (index + 1),
						(values[0] + "").toLowerCase()
					);
				}
			}
		),
		/**
		 * LIKE passes the value unchanged, so any % or _ wildcards come from the caller; START and
		 * END add one % on one side and keep the case.
		 */
		LIKE 	        ("like",  		false, 
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " " + field + " like ?" + (index + 1),
						values[0]
					);
				}
			}
		),
		START	        ("start",  		false, 
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " " + field + " like ?" + (index + 1),
						values[0] + "%"
					);
				}
			}
		),
		END 	        ("end",  		false, 
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " " + field + " like ?" + (index + 1),
						"%" + values[0]
					);
				}
			}
		),
		/**
		 * The NOT_ forms mirror the ones above with 'not like' or '!='.
		 */
		NOT_ANY_LIKE	("notanylike", 	false, 
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " lower(" + field + ") not like ?" + (index + 1),
						"%" + (values[0] + "").toLowerCase() + "%"
					);
				}
			}
		),
		NOT_ANY_START   ("notanystart", false, 
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " lower(" + field + ") not like ?" + (index + 1),
						(values[0] + "").toLowerCase() + "%"
					);
				}
			}
		),
		NOT_ANY_END 	("notanyend", 	false, 
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " lower(" + field + ") not like ?" + (index + 1),
						"%" + (values[0] + "").toLowerCase()
					);
				}
			}
		),
		NOT_ANY_EQUAL 	("notanyeq", 	false, 
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " lower(" + field + ") != ?" + (index + 1),
						(values[0] + "").toLowerCase()
					);
				}
			}
		),
		NOT_LIKE 	    ("notlike", 	false, 
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " " + field + " not like ?" + (index + 1),
						values[0]
					);
				}
			}
		),
		NOT_START 	    ("notstart", 	false, 
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " " + field + " not like ?" + (index + 1),
						values[0] + "%"
					);
				}
			}
		),
		NOT_END 	    ("notend", 	    false, 
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " " + field + " not like ?" + (index + 1),
						"%" + values[0]
					);
				}
			}
		),
		NOT_EQUAL 	    ("noteq", 	    true,  
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " " + field + " != ?" + (index + 1),
						values[0]
					);
				}
			}
		),
		BETWEEN 	    ("between", 	true,  
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					// Needs exactly two values: with index 0 the fragment is 'between ?1 and ?2',
					// so the next free index is two higher.
					if (values.length != 2) {
						throw BeanUtil.exception("Invalid 'BETWEEN' value");
					}
					return QueryAndParams.of(
						logic + " " + field + " between ?" + (index + 1) + " and ?" + (index + 2),
						values[0], values[1]
					);
				}
			}
		),
		
		/**
		 * Has no placeholder and no parameters, so index and values are ignored.
		 */
		NOT_NULL 	    ("notnull", 	false,
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " " + field + " is not null"
					);
				}
			}
		),
		IS_NULL 	    ("isnull", 		false,
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " " + field + " is null"
					);
				}
			}
		),
		GREATER_THAN    ("gt", 			true,  
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " " + field + " > ?" + (index + 1),
						values[0]
					);
				}
			}
		),
		GREATER_EQUAL   ("ge", 			true,  
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " " + field + " >= ?" + (index + 1),
						values[0]
					);
				}
			}
		),
		LESS_THAN     	("lt", 			true,  
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " " + field + " < ?" + (index + 1),
						values[0]
					);
				}
			}
		),
		LESS_EQUAL      ("le", 			true,  
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " " + field + " <= ?" + (index + 1),
						values[0]
					);
				}
			}
		),
		IN 	            ("in", 			true,  
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					// An empty array is refused; otherwise the values array is spread into the
					// parameter list by the varargs of QueryAndParams.of, while the text holds the
					// single placeholder ?n.
					if (values.length == 0) {
						throw BeanUtil.exception("Invalid 'in' value");
					}
					return QueryAndParams.of(
						logic + " " + field + " in (?" + (index + 1) + ")",
						values
					);
				}
			}
		),
		NOT_IN 	        ("notin", 		true,  
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					if (values.length == 0) {
						throw BeanUtil.exception("Invalid 'notin' value");
					}
					return QueryAndParams.of(
						logic + " " + field + " not in (?" + (index + 1) + ")",
						values
					);
				}
			}
		),
		EQUAL 	        ("eq",  		true,
			new QueryAndParamsGetter() {
				public QueryAndParams getQueryAndParams(
					String logic, int index, String field, Object... values
				) {
					return QueryAndParams.of(
						logic + " " + field + "=?" + (index + 1),
						values[0]
					);
				}
			}
		);
		
		
		/**
		 * The lookup key for of, compared ignoring case.
		 */
		private final String code;
		/**
		 * True for NOT_EQUAL, BETWEEN, the four comparisons, IN, NOT_IN and EQUAL, and false for
		 * the text and null tests; in this file it is only read through isConvert.
		 */
		private final boolean convert;
		private final QueryAndParamsGetter queryAndParamsGetter;
		
		private Condition(String code, boolean convert, QueryAndParamsGetter queryAndParamsGetter) {
			this.code = code;
			this.convert = convert;
			this.queryAndParamsGetter = queryAndParamsGetter;
		}
		
		public String getCode() {
			return code;
		}
		
		public boolean isConvert() {
			return convert;
		}
		
		public QueryAndParamsGetter getQueryAndParamsGetter() {
			return queryAndParamsGetter;
		}
		
		/**
		 * Scans the constants in order, ignoring case; an unknown or null code returns
		 * defaultCondition, and of(code) returns null for it.
		 */
		public static Condition of(String code, Condition defaultCondition) {
			for (Condition c : Condition.values()) {
				if (c.code.equalsIgnoreCase(code)) {
					return c;
				}
			}
			return defaultCondition;
		}
		
		public static Condition of(String code) {
			return of(code, null);
		}
		
	}
	
	/**
	 * query starts as "" and params as an empty mutable list, so the getters return null only
	 * after a setter is given null.
	 */
	public static final class QueryAndParams {

		private String query = "";
		private List<Object> params = new ArrayList<Object>();
		
		/**
		 * A null query keeps the empty default; params are added in order, and a null varargs
		 * array adds none. A call with no params leaves the list empty.
		 */
		public static QueryAndParams of(String query, Object... params) {
			QueryAndParams queryAndParams = new QueryAndParams();
			if (query != null) {
				queryAndParams.query = query;
			}
			if (params != null) {
				for (Object param : params) {
					queryAndParams.params.add(param);
				}
			}
			return queryAndParams;
		}
		
		public void setQuery(final String query) {
			this.query = query;
		}
		
		public void setParams(final List<Object> params) {
			this.params = params;
		}
		
		public String getQuery() {
			return query;
		}
		
		public List<Object> getParams() {
			return params;
		}
		
	}
	
	public static interface QueryAndParamsGetter {
		QueryAndParams getQueryAndParams(String logic, int index, String field, Object... values);
	}
	
	public static final class Specific {

		private Specific() {}
		
		/**
		 * With InheritableThreadLocal, a thread started after set sees the parent's list
		 * reference, so adds from either thread go into the same list.
		 */
		private static final ThreadLocal<List<EntityFilter>> holder = new InheritableThreadLocal<List<EntityFilter>>();
		
		public static void set(List<EntityFilter> filters) {
			holder.set(filters);
		}
		
		/**
		 * Creates and stores the list on the first add; a list passed to set is appended to
		 * directly, so it has to accept add, and one from Arrays.asList would throw.
		 */
		public static void add(EntityFilter filter) {
			List<EntityFilter> filters = holder.get();
			if (filters == null) {
				filters = new ArrayList<EntityFilter>();
				holder.set(filters);
			}
			filters.add(filter);
		}
		
		public static List<EntityFilter> get() {
			return holder.get();
		}
		
		/**
		 * Calls remove rather than set(null), so the thread's value is dropped; without this the
		 * filters stay on the thread for its next task.
		 */
		public static void clear() {
			holder.remove();
		}
		
	}
	

}
