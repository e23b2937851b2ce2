/*
 * Converts a value to a primitive int by parsing its trimmed string form. Blank input gives 0, so
 * the result is never null.
 */
package net.alsazo.springboot.converter;

import net.alsazo.springboot.entity.DataType;

import org.hibernate.type.Type;

/**
 * 
 * <b>CONVERTER</b> untuk <span style='font-style: italic'>data type</span> dengan class {@code int}.
 * 
 *
 */
final class PrimitiveIntegerConverter extends Converter {
	private static final Type TYPE = DataType.Integer;

	protected PrimitiveIntegerConverter() {}
	
	private PrimitiveIntegerConverter(Class<?> type, Object... parameters) {
		super(type, parameters);
		isEqual(int.class, type);
	}

	@Override
	protected Object valueOf(Object source) {
		// Values outside -2147483648 to 2147483647 throw NumberFormatException, and so do
		// decimals: "2147483648" and "1.0" both fail, while " 7 " gives 7.
		String string = (source + "").trim();
		return !string.isEmpty() ? Integer.parseInt(string) : nullValue();
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		// Only int.class matches, not Integer.class.
		return int.class.isAssignableFrom(type);
	}

	@Override
	public Type getHibernateType() {
		return TYPE;
	}

	@Override
	protected Object nullValue() {
		return 0;
	}

	@Override
	protected Converter newInstance(Class<?> type, Object... parameters) {
		return new PrimitiveIntegerConverter(type, parameters);
	}

}
