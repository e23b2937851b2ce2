/*
 * Turns the first trimmed string argument into a Boolean wrapper, and keeps null when the value is
 * empty or missing.
 */
package net.alsazo.springboot.converter;

import java.util.Collection;

public class BooleanConverter extends Converter {
	
	protected BooleanConverter() {}
	
	public BooleanConverter(Class<?> type) {
		super(type);
		Converter.isEqual(Boolean.class, type);
	}
	
	@Override
	public Object convert(Collection<String> args) {
		String value = super.getValue(args, true);
		// "0" and "false" in any letter case give false, and every other text, such as "no", gives
		// true.
		return value.isEmpty() ? null : (!"0".equals(value) && !"false".equalsIgnoreCase(value) ? true : false);	
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return Boolean.class.isAssignableFrom(type);
	}

}
