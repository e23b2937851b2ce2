/*
 * Converts arbitrary values to Integer by parsing their trimmed string form, and reports
 * Hibernate's IntegerType for the column.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.IntegerType;
import org.hibernate.type.Type;

final class IntegerConverter extends Converter {
	
	private static final Type TYPE = IntegerType.INSTANCE;

	protected IntegerConverter() {
		super();
	}
	
	private IntegerConverter(Class<?> clazz, Object... args) {
		super(clazz, args);
		isEqual(Integer.class, clazz);
	}

	protected Object valueOf(Object value) {
		final String str = (value + "").trim();
		// For example " 42 " yields 42 and a blank string yields nullValue(); a null value becomes
		// the text "null", which parseInt rejects with NumberFormatException.
		return !str.isEmpty() ? Integer.valueOf(Integer.parseInt(str)) : nullValue();
	}

	protected boolean isSupported(Class<?> clazz) {
		return Integer.class.isAssignableFrom(clazz);
	}
	
	public Type getHibernateType() {
		return TYPE;
	}

	protected Object nullValue() {
		return null;
	}

	protected Converter newInstance(Class<?> clazz, Object... args) {
		return new IntegerConverter(clazz, args);
	}
	
}
