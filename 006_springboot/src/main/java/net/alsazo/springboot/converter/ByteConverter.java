/*
 * Converts values to Byte for the Converter base and reports Hibernate's ByteType. It parses the
 * trimmed text of any value that is not already a Byte.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.ByteType;
import org.hibernate.type.Type;

final class ByteConverter extends Converter {
	
	private static final Type TYPE = ByteType.INSTANCE;
	
	protected ByteConverter() {
		
	}
	
	private ByteConverter(Class<?> type, Object ...args) {
		super(type, args);
		isEqual(Byte.class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		String input = (value + "").trim();
		// Only decimal text from -128 to 127 parses, so "127" gives 127. Both "128" and "0x1F"
		// throw NumberFormatException.
		return !input.isEmpty() ?  Byte.valueOf(input) : nullValue();
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return Byte.class.isAssignableFrom(type);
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
		return new ByteConverter(type, args);
	}
	
}
