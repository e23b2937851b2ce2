/*
 * Models a tree of query conditions. Each node names a field, a Condition, a Logical connective
 * and its values, and it may hold child filters. The static factories create leaf nodes, addValue
 * and addFilter create their lists on first use, and the setters return this.
 */
package net.alsazo.springboot.crud;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

/**
 * Untuk membuat kondisi.
 */

@Getter
public class Filter implements Serializable {

	private static final long serialVersionUID = 9203166059928946700L;
	
	private String field;
	private Condition condition;
	private Logical logical;
	/**
	 * Transient, so Java serialization drops the values and a deserialized filter has null here.
	 */
	private transient List<Object> values;
	
	private List<Filter> filters;
	
	/**
	 * Returns the first value as text, or "" when values is null or empty; a null first value
	 * gives "null" through string concatenation.
	 */
	public String getStringValue() {
		return values != null && !values.isEmpty() ? values.iterator().next() + "" : "";
	}
	
	public Filter setField(String field) {
		this.field = field;
		return this;
	}

	public Filter setCondition(Condition condition) {
		this.condition = condition;
		return this;
	}

	public Filter setLogical(Logical logical) {
		this.logical = logical;
		return this;
	}

	public Filter setValues(List<Object> values) {
		this.values = values;
		return this;
	}

	public Filter addValue(Object value) {
		if (values == null) {
			values = new ArrayList<Object>();
		}
		values.add(value);
		return this;
	}

	public Filter setFilters(List<Filter> filters) {
		this.filters = filters;
		return this;
	}

	public Filter addFilter(Filter filter) {
		if (filters == null) {
			filters = new ArrayList<Filter>();
		}
		filters.add(filter);
		return this;
	}

	public static Filter of(Logical logical, String field, Condition condition, Object... values) {
		Filter filter = new Filter();
		filter.condition = condition;
		filter.logical = logical;
		filter.field = field;
		// Copies the varargs into a mutable list so that addValue can append later; a null array
		// leaves values null.
		filter.values = values != null ? new ArrayList<Object>(Arrays.asList(values)) : null;
		return filter;
	}

	public static Filter and(String field, Condition condition, Object... values) {
		return of(Logical.AND, field, condition, values);
	}
	
	public static Filter or(String field, Condition condition, Object... values) {
		return of(Logical.OR, field, condition, values);
	}
	
}
