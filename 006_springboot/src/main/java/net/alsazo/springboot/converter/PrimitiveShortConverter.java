/*
 * Converts a value to a primitive short by parsing its trimmed string form. Blank input gives
 * (short) 0, so the result is never null.
 */
package net.alsazo.springboot.converter;

import net.alsazo.springboot.entity.DataType;

import org.hibernate.type.Type;

/**
 * 
 * <b>CONVERTER</b> untuk <span style='font-style: italic'>data type</span> dengan class {@code short}.
 * 
 *
 */
final class PrimitiveShortConverter extends Converter {
	private static final Type TYPE = DataType.Short;

	protected PrimitiveShortConverter() {}
	
	private PrimitiveShortConverter(Class<?> type, Object... parameters) {
		super(type, parameters);
		isEqual(short.class, type);
	}

	@Override
	protected Object valueOf(Object source) {
		// Short.parseShort accepts -32768 to 32767: "32767" parses, while "40000" throws
		// NumberFormatException.
		String string = (source + "").trim();
		return !string.isEmpty() ? Short.parseShort(string) : nullValue();
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		// Only short.class matches, not Short.class; ShortConverter accepts the boxed type.
		return short.class.isAssignableFrom(type);
	}

	@Override
	public Type getHibernateType() {
		return TYPE;
	}

	@Override
	protected Object nullValue() {
		return (short) 0;
	}

	@Override
	protected Converter newInstance(Class<?> type, Object... parameters) {
		return new PrimitiveShortConverter(type, parameters);
	}

}
