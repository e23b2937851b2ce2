/*
 * Converts any value to its string form by concatenation, without trimming, and maps it to
 * DataType.String.
 */
package net.alsazo.springboot.converter;

import net.alsazo.springboot.entity.DataType;

import org.hibernate.type.Type;

/**
 * 
 * <b>CONVERTER</b> untuk <span style='font-style: italic'>data type</span> dengan class {@link java.lang.String String}.
 * 
 *
 */
final class StringConverter extends Converter {
	private static final Type TYPE = DataType.String;

	protected StringConverter() {}
	
	private StringConverter(Class<?> type, Object... parameters) {
		super(type, parameters);
		isEqual(String.class, type);
	}

	@Override
	protected Object valueOf(Object source) {
		// Concatenation calls toString on objects and turns a null source into the text "null", so
		// this method never returns nullValue(). For example, 42 gives "42" and " a " stays " a ".
		return source + "";
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return String.class.isAssignableFrom(type);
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
		return new StringConverter(type, parameters);
	}

}
