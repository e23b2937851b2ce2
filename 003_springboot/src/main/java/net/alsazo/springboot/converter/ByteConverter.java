/*
 * Converts values to Byte. The no-argument instance is Helper's lookup prototype, and newInstance
 * builds the working converter that convert falls back to when input is non-null and not already a
 * Byte.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.ByteJavaType;
import org.hibernate.type.descriptor.jdbc.TinyIntJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class ByteConverter extends Converter {

	private static final BasicType<Byte> TYPE; 
	static {
		TYPE = new BasicTypeImpl<Byte>(ByteJavaType.INSTANCE, TinyIntJdbcType.INSTANCE);
	}
	
	protected ByteConverter() {
		// prototype used by Helper for lookup
	}
	
	private ByteConverter(Class<?> type, Object... args) {
		super(type, args);
		isEqual(Byte.class, type);
	}

	@Override
	protected Object valueOf(Object value) {
		// Parses the trimmed string form in base ten: "-128" to "127" are accepted, "200" throws
		// NumberFormatException, and blank text gives null.
		String input = (value + "").trim();
		return input.isEmpty() ? nullValue() : Byte.valueOf(input);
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
	protected Converter newInstance(Class<?> type, Object... args) {
		return new ByteConverter(type, args);
	}

}
