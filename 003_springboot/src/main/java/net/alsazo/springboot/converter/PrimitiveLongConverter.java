/*
 * Converts values to primitive long and reports the same Long and BIGINT pairing that
 * LongConverter uses. The value's string form is trimmed and parsed with Long.parseLong. Empty
 * text gives zero here, because the primitive target cannot be null.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.LongJavaType;
import org.hibernate.type.descriptor.jdbc.BigIntJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class PrimitiveLongConverter extends Converter {
	
	private static final BasicType<Long> TYPE = new BasicTypeImpl<Long>(LongJavaType.INSTANCE, BigIntJdbcType.INSTANCE);
	
	protected PrimitiveLongConverter() {
		super();
	}
	
	private PrimitiveLongConverter(Class<?> type, Object... params) {
		super(type, params);
		isEqual(long.class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		String val = ("" + value).trim();
		// Unlike LongConverter, blank text gives 0 here instead of null. Numbers beyond the long
		// range still throw NumberFormatException.
		return val.isEmpty() ? nullValue() : Long.parseLong(val);
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return long.class.isAssignableFrom(type);
	}

	@Override
	public Type getHibernateType() {
		return TYPE;
	}
	
	@Override
	protected Object nullValue() {
		return (long)0;
	}

	@Override
	protected Converter newInstance(Class<?> type, Object... params) {
		return new PrimitiveLongConverter(type, params);
	}

}
