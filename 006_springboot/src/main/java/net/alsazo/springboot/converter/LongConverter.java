/*
 * Converts a value to a boxed Long by parsing its trimmed string form, and returns null for blank
 * input.
 */
package net.alsazo.springboot.converter;

import net.alsazo.springboot.entity.DataType;

import org.hibernate.type.Type;

/**
 * 
 * <b>CONVERTER</b> untuk <span style='font-style: italic'>data type</span> dengan class {@link java.lang.Long Long}.
 * 
 *
 */
final class LongConverter extends Converter {
	private static final Type TYPE = DataType.Long;

	protected LongConverter() {}
	
	private LongConverter(Class<?> type, Object... parameters) {
		super(type, parameters);
		isEqual(Long.class, type);
	}

	@Override
	protected Object valueOf(Object source) {
		// Example: " 42 " gives 42L, while "4.2" or a number past Long.MAX_VALUE throws
		// NumberFormatException.
		String string = (source + "").trim();
		return !string.isEmpty() ? Long.parseLong(string) : nullValue();
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return Long.class.isAssignableFrom(type);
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
		return new LongConverter(type, parameters);	
	}
	
}
