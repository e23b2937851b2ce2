package net.alsazo.springboot.converter;

import net.alsazo.springboot.entity.DataType;

import org.hibernate.type.Type;

/**
 * 
 * <b>CONVERTER</b> untuk <span style='font-style: italic'>data type</span> dengan class {@code boolean}.
 * 
 *
 */
final class PrimitiveBooleanConverter extends Converter {
	private static final Type TYPE = DataType.Boolean;

	protected PrimitiveBooleanConverter() {}
	
	private PrimitiveBooleanConverter(Class<?> type, Object... parameters) {
		super(type, parameters);
		isEqual(boolean.class, type);
	}

	@Override
	protected Object valueOf(Object source) {
		// After trimming, "", "0" and "false" (in any case) give false. Everything else gives
		// true: " FALSE " gives false, while "no" and "null" give true.
		String string = (source + "").trim();
		return !(string.isEmpty() || "0".equals(string) || "false".equalsIgnoreCase(string));
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return boolean.class.isAssignableFrom(type);
	}

	@Override
	public Type getHibernateType() {
		return TYPE;
	}

	@Override
	protected Object nullValue() {
		return false;
	}

	@Override
	protected Converter newInstance(Class<?> type, Object... parameters) {
		return new PrimitiveBooleanConverter(type, parameters);
	}

}
