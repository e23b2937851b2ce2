/*
 * Converts a value to a primitive long by parsing its trimmed string form. It shares DataType.Long
 * with LongConverter, but blank input gives 0L where that class gives null.
 */
package net.alsazo.springboot.converter;

import net.alsazo.springboot.entity.DataType;

import org.hibernate.type.Type;

/**
 * 
 * <b>CONVERTER</b> untuk <span style='font-style: italic'>data type</span> dengan class {@code long}.
 * 
 *
 */
final class PrimitiveLongConverter extends Converter {
	private static final Type TYPE = DataType.Long;

	protected PrimitiveLongConverter() {}
	
	private PrimitiveLongConverter(Class<?> type, Object... parameters) {
		super(type, parameters);
		isEqual(long.class, type);
	}

	@Override
	protected Object valueOf(Object source) {
		// Example: "-7" gives -7L, while decimals or values past the long range throw
		// NumberFormatException.
		String string = (source + "").trim();
		return !string.isEmpty() ? Long.parseLong(string) : nullValue();
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		// Only long.class matches, not Long.class.
		return long.class.isAssignableFrom(type);
	}

	@Override
	public Type getHibernateType() {
		return TYPE;
	}

	@Override
	protected Object nullValue() {
		return 0L;
	}

	@Override
	protected Converter newInstance(Class<?> type, Object... parameters) {
		return new PrimitiveLongConverter(type, parameters);
	}

}
