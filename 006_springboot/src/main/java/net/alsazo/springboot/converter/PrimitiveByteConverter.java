/*
 * Converts a value to a primitive byte by parsing its trimmed string form. Blank input gives
 * (byte) 0, so the result is never null.
 */
package net.alsazo.springboot.converter;

import net.alsazo.springboot.entity.DataType;

import org.hibernate.type.Type;

/**
 * 
 * <b>CONVERTER</b> untuk <span style='font-style: italic'>data type</span> dengan class {@code byte}.
 * 
 *
 */
final class PrimitiveByteConverter extends Converter {
	private static final Type TYPE = DataType.Byte;

	protected PrimitiveByteConverter() {}
	
	private PrimitiveByteConverter(Class<?> type, Object... parameters) {
		super(type, parameters);
		isEqual(byte.class, type);
	}

	@Override
	protected Object valueOf(Object source) {
		// Byte.parseByte accepts -128 to 127: "127" gives 127, while "128" throws
		// NumberFormatException.
		String string = (source + "").trim();
		return !string.isEmpty() ? Byte.parseByte(string) : nullValue();
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		// For a primitive class this holds only when type is byte.class itself, not Byte.class.
		return byte.class.isAssignableFrom(type);
	}

	@Override
	public Type getHibernateType() {
		return TYPE;
	}

	@Override
	protected Object nullValue() {
		return (byte) 0;
	}

	@Override
	protected Converter newInstance(Class<?> type, Object... parameters) {
		return new PrimitiveByteConverter(type, parameters);
	}

}
