/*
 * Carries one entity field's CRUD metadata. This covers its name and type as strings, the name
 * exposed through CRUD, a format, the transien, lazy-object, lazy-collection and nullable flags,
 * and column sizing with length, scale, precision and a column definition. Every value is set once
 * in the constructor and only read afterwards through getters.
 */
package net.alsazo.springboot.crud;

public class CrudField {
	
	private final String name;
	private final String type;
	private final String crudName;
	private final String format;
	
	/**
	 * These flags are Boolean wrappers and can be null, which differs from false, so callers must
	 * check for null before unboxing.
	 */
	private final Boolean transien;
	private final Boolean lazyObject;
	private final Boolean lazyCollection;
	private final Boolean nullable;
	
	/**
	 * The sizing values are nullable Integers holding whatever the constructor received, including
	 * null, so they should not be unboxed without a check.
	 */
	private final Integer length;
	private final Integer scale;
	private final Integer precision;
	private final String columnDefinition;
	
	/**
	 * The constructor takes all twelve values in declaration order. Strings and flags are stored
	 * without validation or defaults.
	 */
	public CrudField(String name, String type, String crudName, String format, Boolean transien, 
			Boolean lazyObject, Boolean lazyCollection, Boolean nullable, Integer length,
			Integer scale, Integer precision, String columnDefinition) {
		this.name = name;
		this.type = type;
		this.crudName = crudName;
		this.format = format;
		this.transien = transien;
		this.lazyObject = lazyObject;
		this.lazyCollection = lazyCollection;
		this.nullable = nullable;
		this.length = length;
		this.scale = scale;
		this.precision = precision;
		this.columnDefinition = columnDefinition;
	}
	
	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getCrudName() {
		return crudName;
	}

	public String getFormat() {
		return format;
	}

	public Boolean getTransien() {
		return transien;
	}
	public Boolean getLazyObject() {
		return lazyObject;
	}

	public Boolean getLazyCollection() {
		return lazyCollection;
	}

	public Boolean getNullable() {
		return nullable;
	}

	public Integer getLength() {
		return length;
	}
	public Integer getScale() {
		return scale;
	}

	public Integer getPrecision() {
		return precision;
	}

	public String getColumnDefinition() {
		return columnDefinition;
	}

}
