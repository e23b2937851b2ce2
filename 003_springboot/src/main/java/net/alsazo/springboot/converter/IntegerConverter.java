/*
 * Converts values to Integer by parsing their trimmed string form. Helper's no-argument prototype
 * answers isSupported, newInstance builds the typed converter, and all instances share one INTEGER
 * mapping.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.IntegerJavaType;
import org.hibernate.type.descriptor.jdbc.IntegerJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class IntegerConverter extends Converter {
	
	private static final BasicType<Integer> TYPE; 
	static {
		TYPE = new BasicTypeImpl<Integer>(IntegerJavaType.INSTANCE, IntegerJdbcType.INSTANCE);
	}

	protected IntegerConverter() {
		// prototype used by Helper for lookup
	}
	
	private IntegerConverter(Class<?> type, Object... args) {
		super(type, args);
		isEqual(Integer.class, type);
	}

	@Override
	protected Object valueOf(Object value) {
		String input = (value + "").trim();
		// Accepts base-ten text from "-2147483648" to "2147483647". "2147483648", "1.0" and
		// non-numeric text throw NumberFormatException, and blank text gives null.
		return input.isEmpty() ? nullValue() : Integer.parseInt(input);
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return Integer.class.isAssignableFrom(type);
	}
	
	@Override
	public Type getHibernateType() {
		return TYPE;
	}

	@Override
	protected Object nullValue() {
		return null;
	}

	@Override
	protected Converter newInstance(Class<?> type, Object... args) {
		return new IntegerConverter(type, args);
	}

}
