package net.alsazo.springboot.converter;

import net.alsazo.springboot.entity.DataType;

import org.hibernate.type.Type;

/**
 * 
 * <b>CONVERTER</b> untuk <span style='font-style: italic'>data type</span> dengan class {@code char}.
 * 
 *
 */
final class PrimitiveCharacterConverter extends Converter {
	private static final Type TYPE = DataType.Character;

	protected PrimitiveCharacterConverter() {}
	
	private PrimitiveCharacterConverter(Class<?> type, Object... parameters) {
		super(type, parameters);
		isEqual(char.class, type);
	}

	@Override
	protected Object valueOf(Object source) {
		String string = (source + "").trim();
		return !string.isEmpty() ? string.charAt(0) : nullValue();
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
		return '\u0000';
	}

	@Override
	protected Converter newInstance(Class<?> type, Object... parameters) {
		return new PrimitiveCharacterConverter(type, parameters);
	}

}
