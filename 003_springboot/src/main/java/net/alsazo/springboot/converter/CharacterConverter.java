/*
 * Converts values to Character by keeping the first character of their string form. The
 * no-argument instance serves as Helper's prototype, and newInstance builds the typed converter.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.CharacterJavaType;
import org.hibernate.type.descriptor.jdbc.CharJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class CharacterConverter extends Converter {

	private static final BasicType<Character> TYPE; 
	static {
		TYPE = new BasicTypeImpl<Character>(CharacterJavaType.INSTANCE, CharJdbcType.INSTANCE);
	}
	
	protected CharacterConverter() {
		// prototype used by Helper for lookup
	}
	
	private CharacterConverter(Class<?> type, Object... args) {
		super(type, args);
		isEqual(Character.class, type);
	}

	@Override
	protected Object valueOf(Object value) {
		// Unlike the numeric converters, this text is not trimmed, so " x" gives a space and "abc"
		// gives 'a'. Only the empty string gives null.
		String input = value + "";
		return input.isEmpty() ? nullValue() : input.charAt(0);
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return Character.class.isAssignableFrom(type);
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
		return new CharacterConverter(type, args);
	}

}
