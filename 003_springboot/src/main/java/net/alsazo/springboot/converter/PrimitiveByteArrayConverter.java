/*
 * Maps values to byte[] and reports Hibernate's primitive byte array type paired with the JDBC
 * binary type. The conversion itself goes to the mapper inherited from Converter, with byte[] as
 * the target class. How strings, other arrays or absent input are handled is therefore decided
 * there. nullValue is null, because an array reference may be absent.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.PrimitiveByteArrayJavaType;
import org.hibernate.type.descriptor.jdbc.BinaryJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class PrimitiveByteArrayConverter extends Converter {
	
	private static final BasicType<byte[]> TYPE = new BasicTypeImpl<byte[]>(PrimitiveByteArrayJavaType.INSTANCE, BinaryJdbcType.INSTANCE);
	
	protected PrimitiveByteArrayConverter() {
		super();
	}
	
	private PrimitiveByteArrayConverter(Class<?> type, Object... params) {
		super(type, params);
		isEqual(byte[].class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		return mapper.convert(value, byte[].class);
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return byte[].class.isAssignableFrom(type);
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
		return new PrimitiveByteArrayConverter(type, params);
	}

}
