/*
 * Turns one filter condition into a query fragment plus its positional parameters. Each constant
 * holds a Builder lambda that receives a connective (logic), an index, a field name and the
 * values, and returns a QueryParameters whose text starts with the connective. Placeholders are
 * numbered from index + 1, so a caller that passes the count of parameters already bound can
 * append fragments one after another. Of all the builders, only IN and NOT_IN read isNative; the
 * of methods map a case-insensitive name to a constant.
 */
package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.helper.ErrorHelper;

/**
 * Abstraction kondisi relasi. Contoh:
 * <li><b>equal</b>=> <tt>field1 == value1</tt> &middot; Untuk SQL: <tt>name = 'Myname' and active = 1</tt> &middot; Untuk HQL: <tt>u.name = ?1 and u.active = ?2</tt></li>
 * <li><b>between</b>=> <tt>field1 between value1 and value2</tt> &middot; Untuk SQL: <tt>id between 1 and 100</tt> &middot; Untuk HQL: <tt>u.id between ?1 and ?2</tt></li>
 *
 */

public enum Condition {
	
	/**
	 * String contains, ignore case
	 */
	ANY_LIKE(false, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + Condition.QL_LOWER + "(" + name + ") " + Condition.QL_LIKE + " ?" + (index + 1), "%" + (values[0] + "").toLowerCase() + "%")), 
	
	/**
	 * String start with, ignore case
	 */
	ANY_START(false, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + Condition.QL_LOWER + "(" + name + ") " + Condition.QL_LIKE + " ?" + (index + 1), (values[0] + "").toLowerCase() + "%")), 
	
	/**
	 * String ends with, ignore case
	 */
	ANY_END(false, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + Condition.QL_LOWER + "(" + name + ") " + Condition.QL_LIKE + " ?" + (index + 1), "%" + (values[0] + "").toLowerCase())), 
	
	/**
	 * Any string equal, ignore case
	 */
	ANY_EQUAL(false, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + Condition.QL_LOWER + "(" + name + ") = ?" + (index + 1), (values[0] + "").toLowerCase())), 
	
	/**
	 * String contains
	 */
	LIKE(false, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + name + " " + Condition.QL_LIKE + " ?" + (index + 1), "%" + values[0] + "%")), 
	
	/**
	 * String start with
	 */
	START(false, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + name + " " + Condition.QL_LIKE + " ?" + (index + 1), values[0] + "%")), 
	
	/**
	 * String ends with
	 */
	END(false, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + name + " " + Condition.QL_LIKE + " ?" + (index + 1), "%" + values[0])),
	
	/**
	 * String doesn't contains, ignore case
	 */
	NOT_ANY_LIKE(false, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + Condition.QL_LOWER + "(" + name + ") " + Condition.QL_NOT_LIKE + " ?" + (index + 1), "%" + (values[0] + "").toLowerCase() + "%")), 
	
	/**
	 * String doesn't start with, ignore case
	 */
	NOT_ANY_START(false, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + Condition.QL_LOWER + "(" + name + ") " + Condition.QL_NOT_LIKE + " ?" + (index + 1), (values[0] + "").toLowerCase() + "%")), 
	
	/**
	 * String doesn't end with, ignore case
	 */
	NOT_ANY_END(false, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + Condition.QL_LOWER + "(" + name + ") " + Condition.QL_NOT_LIKE + " ?" + (index + 1), "%" + (values[0] + "").toLowerCase())), 
	
	/**
	 * Any String not equal, ignore case
	 */
	NOT_ANY_EQUAL(false, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + Condition.QL_LOWER + "(" + name + ") != ?" + (index + 1), (values[0] + "").toLowerCase())), 
	
	/**
	 * String doesn't contain
	 */
	NOT_LIKE(false, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + name + " " + Condition.QL_NOT_LIKE + " ?" + (index + 1), "%" + values[0] + "%")), 
	
	/**
	 * String doesn't start with
	 */
	NOT_START(false, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + name + " " + Condition.QL_NOT_LIKE + " ?" + (index + 1), values[0] + "%")), 
	
	/**
	 * String doesn't end with
	 */
	NOT_END(false, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + name + " " + Condition.QL_NOT_LIKE + " ?" + (index + 1), "%" + values[0])),
	
	/**
	 * Not equal
	 */
	NOT_EQUAL(true, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + name + " != ?" + (index + 1), values[0])), 
	
	/**
	 * Between. Butuh 2 field
	 */
	BETWEEN(true, (isNative, logic, index, name, values) -> {
		// BETWEEN needs exactly two values; a null array or any other length is handed to
		// ErrorHelper.throwIf as the failing condition before values[0] and values[1] are read.
		ErrorHelper.throwIf(values == null || values.length != 2, () -> "Invalid 'BETWEEN' values");
		// Two placeholders: index 4, name u.id and logic "and" give "and u.id between ?5 and ?6",
		// with values[0] and values[1] bound in that order.
		return QueryParameters.of(logic + " " + name + " between ?" + (index + 1) + " and ?" + (index + 2), values[0], values[1]);
	}),
	
	/**
	 * Not null
	 */
	NOT_NULL(false, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + name + " is not null")), 
	
	/**
	 * Null
	 */
	IS_NULL(false, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + name + " is null")),
	
	/**
	 * Greater than
	 */
	GREATER_THAN(true, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + name + " > ?" + (index + 1), values[0])), 
		
	/**
	 * Greater than or equal
	 */
	GREATER_EQUAL(true, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + name + " >= ?" + (index + 1), values[0])), 
	
	/**
	 * Less than
	 */
	LESS_THAN(true, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + name + " < ?" + (index + 1), values[0])), 
		
	/**
	 * Less than or equal
	 */
	LESS_EQUAL(true, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + name + " <= ?" + (index + 1), values[0])), 
	
	/**
	 * In
	 */
	IN(true, (isNative, logic, index, name, values) -> {
		// With no values the loop would add no comma, so the deleteCharAt below would remove the
		// opening "(" instead; the array is therefore passed to ErrorHelper.throwEmpty first.
		ErrorHelper.throwEmpty(values, () -> "Invalid 'IN' values");
		if (isNative) {
			StringBuilder query = new StringBuilder()
				.append(logic).append(" (").append(name)
				.append(" in (");
			// One numbered placeholder per value: index 2 with three values gives ?3,?4,?5, each
			// followed by a comma.
			for (int i = 0; i < values.length; i++) {
				query.append("?").append(index + 1 + i).append(",");
			}
			// Removes the last comma, then closes the value list and the outer bracket, giving for
			// example "and (u.id in (?3,?4,?5))".
			query.deleteCharAt(query.length() - 1).append("))");
			// values goes in as the varargs array, so each element becomes its own parameter in
			// placeholder order.
			return QueryParameters.of(query.toString(), values);
		} 
		else {
			// Non-native form uses a single placeholder, bound to the whole list of values.
			return QueryParameters.of(logic + " " + name + " in (?" + (index + 1) + ")", (Object) Arrays.asList(values));
		}
	}), 

	/**
	 * Not in
	 */
	NOT_IN(true, (isNative, logic, index, name, values) -> {
		// Same check, numbering and bracketing as IN; only the operator becomes "not in".
		ErrorHelper.throwEmpty(values, () -> "Invalid 'NOT_IN' values");
		if (isNative) {
			StringBuilder query = new StringBuilder()
				.append(logic).append(" (").append(name)
				.append(" not in (");
			for (int i = 0; i < values.length; i++) {
				query.append("?").append(index + 1 + i).append(",");
			}
			query.deleteCharAt(query.length() - 1).append("))");
			return QueryParameters.of(query.toString(), values);
		} 
		else {
			// The (Object) cast selects the varargs overload, which keeps the list as one
			// parameter; without it the List overload would win and spread the values over a
			// single placeholder.
			return QueryParameters.of(logic + " " + name + " not in (?" + (index + 1) + ")", (Object) Arrays.asList(values));
		}
	}),

	/**
	 * Equal
	 */
	EQUAL(true, (isNative, logic, index, name, values) -> QueryParameters.of(logic + " " + name + "=?" + (index + 1), values[0]))
	
	;

	/**
	 * Keywords shared by the pattern builders; the ANY_ variants wrap the field in lower(...) and
	 * lower-case the value so that both sides compare in the same case.
	 */
	private static final String QL_LOWER   = "lower";
	private static final String QL_LIKE    = "like";
	private static final String QL_NOT_LIKE    = "not like";
	
	/**
	 * True for NOT_EQUAL, BETWEEN, the four comparisons, IN, NOT_IN and EQUAL, and false for the
	 * pattern and null-check constants; this enum only exposes it through isConvert.
	 */
	private final boolean convert;
	private final Builder builder;
	
	/**
	 * Upper-cases the input and looks up the exact constant name, so "greater_than" matches
	 * GREATER_THAN. A null input (NullPointerException from toUpperCase) or an unknown name
	 * (IllegalArgumentException from valueOf) returns defaultValue.
	 */
	public static Condition of(String value, Condition defaultValue) {
		try {
			return Condition.valueOf(value.toUpperCase());
		} 
		catch (Exception e) {
			return defaultValue;
		}
	}
	
	public static Condition of(String value) {
		return of(value, null);
	}

	/**
	 * IS_NULL and NOT_NULL ignore values, BETWEEN, IN and NOT_IN read several, and every other
	 * builder reads only values[0], so it needs at least one value.
	 */
	public interface Builder { QueryParameters build(boolean isNative, String logic, int index, String name, Object... values); }
	
	/**
	 * Result of a builder: the fragment text and its parameters in placeholder order.
	 */
	@Setter(AccessLevel.PUBLIC)
	@Getter(AccessLevel.PUBLIC)
	public static class QueryParameters {
		
		private String query;
		private List<Object> parameters;
		
		/**
		 * Leaves both fields null, unlike the factories, which always set them.
		 */
		protected QueryParameters() {}
		
		/**
		 * Turns a null query into "" and a null list into an empty list, and copies the given list
		 * so that later changes to the caller's list don't reach this object.
		 */
		private QueryParameters(String query, List<Object> parameters) {
			this.query = query != null ? query : "";
			this.parameters = parameters != null ? new ArrayList<Object>(parameters) : new ArrayList<Object>();
		}
		
		public static QueryParameters of(String query, List<Object> parameters) {
			return new QueryParameters(query, parameters);
		}
		
		/**
		 * Wraps the varargs in a new mutable list; a call with no parameters, as in IS_NULL, gives
		 * an empty list.
		 */
		public static QueryParameters of(String query, Object...parameters) {
			List<Object> list = parameters != null ? new ArrayList<Object>(Arrays.asList(parameters)) : new ArrayList<Object>();
			return of(query, list);
		}
		
	}
	
	private Condition(boolean convert, Builder builder) {
		this.convert = convert;
		this.builder = builder;
	}

	public boolean isConvert() {
		return convert;
	}

	public Builder getBuilder() {
		return builder;
	}
	
}
