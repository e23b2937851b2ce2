/*
 * Converts a value to a boxed Short by parsing its trimmed string form, and returns null for blank
 * input. It shares DataType.Short with PrimitiveShortConverter.
 */
package net.alsazo.springboot.converter;

import net.alsazo.springboot.entity.DataType;

import org.hibernate.type.Type;

/**
 * 
 * <b>CONVERTER</b> untuk <span style='font-style: italic'>data type</span> dengan class {@link java.lang.Short Short}.
 * 
 *
 */
final class ShortConverter extends Converter {
	private static final Type TYPE = DataType.Short;

	protected ShortConverter() {}
	
	private ShortConverter(Class<?> type, Object... parameters) {
		super(type, parameters);
		isEqual(Short.class, type);
	}

	@Override
	protected Object valueOf(Object source) {
		String string = (source + "").trim();
		// Short.valueOf parses like Short.parseShort, so "40000" throws NumberFormatException, but
		// it returns a Short object: " 12 " gives 12.
		return !string.isEmpty() ? Short.valueOf(string) : nullValue();
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return Short.class.isAssignableFrom(type);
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
	protected Converter newInstance(Class<?> type, Object... parameters) {
		return new ShortConverter(type, parameters);
	}

}
