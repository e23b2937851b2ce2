/*
 * Converts values for Byte[] targets by handing them to the DataMapper that all converters share.
 * Converter.isByteArray groups this class with the primitive byte[] converter.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.PrimitiveByteArrayJavaType;
import org.hibernate.type.descriptor.jdbc.BinaryJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class ByteArrayConverter extends Converter {
	
	private static final BasicType<byte[]> TYPE; 
	static {
		// The Hibernate mapping pairs the primitive byte[] Java descriptor with a binary JDBC
		// column, built once and shared by every instance of this class.
		TYPE = new BasicTypeImpl<byte[]>(PrimitiveByteArrayJavaType.INSTANCE, BinaryJdbcType.INSTANCE);
	}
	
	protected ByteArrayConverter() {
		// prototype used by Helper for lookup
	}
	
	private ByteArrayConverter(Class<?> type, Object... args) {
		super(type, args);
		isEqual(Byte[].class, type);
	}

	@Override
	protected Object valueOf(Object value) {
		return mapper.convert(value, Byte[].class);
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return Byte[].class.isAssignableFrom(type);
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
		return new ByteArrayConverter(type, args);
	}

}
