package net.alsazo.springboot.converter;

import java.util.Collection;

public class PrimitiveBooleanConverter extends Converter {
	
	protected PrimitiveBooleanConverter() {}
	
	public PrimitiveBooleanConverter(Class<?> type) {
		super(type);
		Converter.isEqual(boolean.class, type);
	}
	
	@Override
	public Object convert(Collection<String> args) {
		String value = super.getValue(args, true);
		// There is no null case for the primitive. A missing or empty value, "0" or "false" in any case
		// give false, and everything else is true.
		return (value != null && !value.isEmpty() && !"0".equals(value) && !"false".equalsIgnoreCase(value) ? true : false);	
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return boolean.class.isAssignableFrom(type);
	}

}
