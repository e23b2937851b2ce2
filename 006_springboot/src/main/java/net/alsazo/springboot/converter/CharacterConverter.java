/*
 * Converts values to a single Character for the Converter base and reports Hibernate's
 * CharacterType. It keeps only the first character of the value's text.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.CharacterType;
import org.hibernate.type.Type;

final class CharacterConverter extends Converter {

	private static final Type TYPE = CharacterType.INSTANCE;
	
	protected CharacterConverter() {
		
	}
	
	private CharacterConverter(Class<?> type, Object ...args) {
		super(type, args);
		isEqual(Character.class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		// Unlike the numeric converters, this text is not trimmed. So " a" yields a space, a blank
		// " " yields a space rather than null, and "abc" keeps only 'a'.
		String input = (value + "");
		return !input.isEmpty() ? Character.valueOf(input.charAt(0)) : nullValue();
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
	protected Converter newInstance(Class<?> type, Object ...args) {
		return new CharacterConverter(type, args);
	}
	
}
