/*
 * Converts values to a boxed Byte[] array by handing them to the DataMapper that Converter shares.
 * It reports Hibernate's BinaryType for the result.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.BinaryType;
import org.hibernate.type.Type;

final class ByteArrayConverter extends Converter {

	private static final Type TYPE = BinaryType.INSTANCE;
	
	protected ByteArrayConverter() {
		
	}
	
	private ByteArrayConverter(Class<?> type, Object ...args) {
		super(type, args);
		// The check is against the boxed Byte[] class, so a primitive byte[] type throws here.
		// Converter.isByteArray counts this converter together with PrimitiveByteArrayConverter.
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
	protected Converter newInstance(Class<?> type, Object ...args) {
		return new ByteArrayConverter(type, args);
	}
	
}
