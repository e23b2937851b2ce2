/*
 * Converts values to primitive byte and reports Hibernate's Byte type paired with TINYINT. The
 * trimmed string form is parsed with Byte.parseByte. Empty text gives nullValue, which is zero
 * because a primitive field cannot hold null.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.ByteJavaType;
import org.hibernate.type.descriptor.jdbc.TinyIntJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class PrimitiveByteConverter extends Converter {
	
	private static final BasicType<Byte> TYPE = new BasicTypeImpl<Byte>(ByteJavaType.INSTANCE, TinyIntJdbcType.INSTANCE);
	
	protected PrimitiveByteConverter() {
		super();
	}
	
	private PrimitiveByteConverter(Class<?> type, Object... params) {
		super(type, params);
		isEqual(byte.class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		String val = ("" + value).trim();
		// Only -128 to 127 parse. Input such as 200 or 1e2 throws NumberFormatException, and no
		// value is clipped to the range.
		return val.isEmpty() ? nullValue() : Byte.parseByte(val);
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return byte.class.isAssignableFrom(type);
	}

	@Override
	public Type getHibernateType() {
		return TYPE;
	}
	
	@Override
	protected Object nullValue() {
		return (byte) 0;
	}

	@Override
	protected Converter newInstance(Class<?> type, Object... params) {
		return new PrimitiveByteConverter(type, params);
	}

}
