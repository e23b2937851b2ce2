/*
 * Converts values to primitive int and reports Hibernate's Integer type paired with INTEGER. The
 * value's string form is trimmed and parsed in base ten. Empty text gives 0 through nullValue,
 * because an int field cannot hold null.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.IntegerJavaType;
import org.hibernate.type.descriptor.jdbc.IntegerJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class PrimitiveIntegerConverter extends Converter {
	
	private static final BasicType<Integer> TYPE = new BasicTypeImpl<Integer>(IntegerJavaType.INSTANCE, IntegerJdbcType.INSTANCE);
	
	protected PrimitiveIntegerConverter() {
		super();
	}
	
	private PrimitiveIntegerConverter(Class<?> type, Object... params) {
		super(type, params);
		isEqual(int.class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		String val = ("" + value).trim();
		// parseInt accepts a leading + or - but no separators or fraction. Each of 2147483648,
		// 1,000 and 3.0 throws NumberFormatException.
		return val.isEmpty() ? nullValue() : Integer.parseInt(val);
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return int.class.isAssignableFrom(type);
	}

	@Override
	public Type getHibernateType() {
		return TYPE;
	}
	
	@Override
	protected Object nullValue() {
		return 0;
	}

	@Override
	protected Converter newInstance(Class<?> type, Object... params) {
		return new PrimitiveIntegerConverter(type, params);
	}

}
