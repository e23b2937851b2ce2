/*
 * Converts values to primitive short and reports Hibernate's Short type paired with SMALLINT.
 * Trimmed text is parsed with Short.parseShort. Empty text gives zero through nullValue, because a
 * primitive short cannot be null.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.ShortJavaType;
import org.hibernate.type.descriptor.jdbc.SmallIntJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class PrimitiveShortConverter extends Converter {
	
	private static final BasicType<Short> TYPE = new BasicTypeImpl<Short>(ShortJavaType.INSTANCE, SmallIntJdbcType.INSTANCE);
	
	protected PrimitiveShortConverter() {
		super();
	}
	
	private PrimitiveShortConverter(Class<?> type, Object... params) {
		super(type, params);
		isEqual(short.class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		String val = ("" + value).trim();
		// The range is -32768 to 32767. Input such as 40000 throws NumberFormatException instead
		// of wrapping around.
		return val.isEmpty() ? nullValue() : Short.parseShort(val);
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return short.class.isAssignableFrom(type);
	}

	@Override
	public Type getHibernateType() {
		return TYPE;
	}
	
	@Override
	protected Object nullValue() {
		return (short) 0;
	}

	@Override
	protected Converter newInstance(Class<?> type, Object... params) {
		return new PrimitiveShortConverter(type, params);
	}

}
