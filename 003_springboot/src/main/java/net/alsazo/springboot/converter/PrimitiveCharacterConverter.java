/*
 * Converts values to primitive char and reports Hibernate's Character type paired with CHAR. The
 * value's string form is trimmed and cut down to its first character. Empty text gives the zero
 * char through nullValue.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.CharacterJavaType;
import org.hibernate.type.descriptor.jdbc.CharJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class PrimitiveCharacterConverter extends Converter {
	
	private static final BasicType<Character> TYPE = new BasicTypeImpl<Character>(CharacterJavaType.INSTANCE, CharJdbcType.INSTANCE);
	
	protected PrimitiveCharacterConverter() {
		super();
	}
	
	private PrimitiveCharacterConverter(Class<?> type, Object... params) {
		super(type, params);
		isEqual(char.class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		String val = ("" + value).trim();
		// Everything after the first character is dropped without error, so " yes" becomes 'y' and
		// 42 becomes '4'.
		return val.isEmpty() ? nullValue() : val.charAt(0);
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return char.class.isAssignableFrom(type);
	}

	@Override
	public Type getHibernateType() {
		return TYPE;
	}
	
	@Override
	protected Object nullValue() {
		return (char)0;
	}

	@Override
	protected Converter newInstance(Class<?> type, Object... params) {
		return new PrimitiveCharacterConverter(type, params);
	}

}
