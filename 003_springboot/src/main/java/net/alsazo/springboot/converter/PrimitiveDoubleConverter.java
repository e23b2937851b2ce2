/*
 * Converts values to primitive double and reports Hibernate's Double type paired with DOUBLE.
 * Trimmed text is parsed by Double.parseDouble. Empty text becomes 0.0, because the primitive
 * target cannot be null.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.DoubleJavaType;
import org.hibernate.type.descriptor.jdbc.DoubleJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class PrimitiveDoubleConverter extends Converter {
	
	private static final BasicType<Double> TYPE = new BasicTypeImpl<Double>(DoubleJavaType.INSTANCE, DoubleJdbcType.INSTANCE);
	
	protected PrimitiveDoubleConverter() {
		super();
	}
	
	private PrimitiveDoubleConverter(Class<?> type, Object... params) {
		super(type, params);
		isEqual(double.class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		String val = ("" + value).trim();
		// parseDouble also accepts forms such as 1e3, NaN and Infinity, and a trailing d or f as
		// in 2.5d. A comma decimal such as 2,5 throws NumberFormatException.
		return val.isEmpty() ? nullValue() : Double.parseDouble(val);
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return double.class.isAssignableFrom(type);
	}

	@Override
	public Type getHibernateType() {
		return TYPE;
	}
	
	@Override
	protected Object nullValue() {
		return 0.0d;
	}

	@Override
	protected Converter newInstance(Class<?> type, Object... params) {
		return new PrimitiveDoubleConverter(type, params);
	}

}
