/*
 * Converts a value to a primitive float by parsing its trimmed string form; blank input gives 0f
 * instead of null.
 */
package net.alsazo.springboot.converter;

import net.alsazo.springboot.entity.DataType;

import org.hibernate.type.Type;

/**
 * 
 * <b>CONVERTER</b> untuk <span style='font-style: italic'>data type</span> dengan class {@code float}.
 * 
 *
 */
final class PrimitiveFloatConverter extends Converter {
	private static final Type TYPE = DataType.Float;

	protected PrimitiveFloatConverter() {}
	
	private PrimitiveFloatConverter(Class<?> type, Object... parameters) {
		super(type, parameters);
		isEqual(float.class, type);
	}

	@Override
	protected Object valueOf(Object source) {
		// Out-of-range text rounds instead of throwing: "1e39" gives Infinity and "0.1" gives the
		// nearest float. Non-numeric text throws NumberFormatException.
		String string = (source + "").trim();
		return !string.isEmpty() ? Float.parseFloat(string) : nullValue();
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		// Only float.class matches, not Float.class.
		return float.class.isAssignableFrom(type);
	}

	@Override
	public Type getHibernateType() {
		return TYPE;
	}

	@Override
	protected Object nullValue() {
		return 0f;
	}

	@Override
	protected Converter newInstance(Class<?> type, Object... parameters) {
		return new PrimitiveFloatConverter(type, parameters);
	}

}
