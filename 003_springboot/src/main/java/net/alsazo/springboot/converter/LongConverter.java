/*
 * Converts values to a boxed Long and reports Hibernate's Long type paired with BIGINT. The
 * value's string form is trimmed and parsed in base ten. Empty text gives null, so blank input
 * leaves the field empty instead of failing. newInstance is the only caller of the private
 * constructor that binds the converter to the requested type.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.LongJavaType;
import org.hibernate.type.descriptor.jdbc.BigIntJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class LongConverter extends Converter {
	
	private static final BasicType<Long> TYPE = new BasicTypeImpl<Long>(LongJavaType.INSTANCE, BigIntJdbcType.INSTANCE);
	
	protected LongConverter() {
		super();
	}
	
	private LongConverter(Class<?> type, Object... params) {
		super(type, params);
		isEqual(Long.class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		String val = ("" + value).trim();
		// Text outside the long range, or text with a fraction such as 1.5, makes parseLong throw
		// NumberFormatException.
		return val.isEmpty() ? nullValue() : Long.parseLong(val);
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return Long.class.isAssignableFrom(type);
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
	protected Converter newInstance(Class<?> type, Object... params) {
		return new LongConverter(type, params);
	}

}
