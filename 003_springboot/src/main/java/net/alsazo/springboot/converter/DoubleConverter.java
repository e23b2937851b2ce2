/*
 * Converts values to Double by parsing their trimmed string form. Helper keeps the no-argument
 * instance as a prototype, newInstance builds the typed one, and every instance shares one DOUBLE
 * column mapping.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.DoubleJavaType;
import org.hibernate.type.descriptor.jdbc.DoubleJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class DoubleConverter extends Converter {
	
	private static final BasicType<Double> TYPE; 
	static {
		TYPE = new BasicTypeImpl<Double>(DoubleJavaType.INSTANCE, DoubleJdbcType.INSTANCE);
	}
	
	protected DoubleConverter() {
		// prototype used by Helper for lookup
	}
	
	private DoubleConverter(Class<?> type, Object... args) {
		super(type, args);
		isEqual(Double.class, type);
	}

	@Override
	protected Object valueOf(Object value) {
		String input = (value + "").trim();
		// Double.parseDouble also accepts "1e3", "NaN" and "Infinity", and "1e400" overflows to
		// Infinity. Blank text gives null, and other text throws NumberFormatException.
		return input.isEmpty() ? nullValue() : Double.parseDouble(input);
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return Double.class.isAssignableFrom(type);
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
		return new DoubleConverter(type, args);
	}

}
