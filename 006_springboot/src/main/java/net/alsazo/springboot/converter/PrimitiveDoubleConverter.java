/*
 * Converts a value to a primitive double by parsing its trimmed string form; blank input gives 0d
 * instead of null.
 */
package net.alsazo.springboot.converter;

import net.alsazo.springboot.entity.DataType;

import org.hibernate.type.Type;

/**
 * 
 * <b>CONVERTER</b> untuk <span style='font-style: italic'>data type</span> dengan class {@code double}. 
 * 
 *
 */
final class PrimitiveDoubleConverter extends Converter {
	private static final Type TYPE = DataType.Double;

	protected PrimitiveDoubleConverter() {}
	
	private PrimitiveDoubleConverter(Class<?> type, Object... parameters) {
		super(type, parameters);
		isEqual(double.class, type);
	}

	@Override
	protected Object valueOf(Object source) {
		// Double.parseDouble also takes exponents and special words: "1e3" gives 1000.0 and "NaN"
		// gives NaN, while "abc" throws NumberFormatException.
		String string = (source + "").trim();
		return !string.isEmpty() ? Double.parseDouble(string) : nullValue();
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		// Holds only for double.class itself, not for Double.class.
		return double.class.isAssignableFrom(type);
	}

	@Override
	public Type getHibernateType() {
		return TYPE;
	}

	@Override
	protected Object nullValue() {
		return 0d;
	}

	@Override
	protected Converter newInstance(Class<?> type, Object... parameters) {
		return new PrimitiveDoubleConverter(type, parameters);
	}

}
