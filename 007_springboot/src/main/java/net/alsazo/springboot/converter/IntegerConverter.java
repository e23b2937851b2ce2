/*
 * Converts the first trimmed argument to a primitive int.
 */
package net.alsazo.springboot.converter;

import java.util.Collection;

public class IntegerConverter extends Converter {
	
	protected IntegerConverter() {}
	
	public IntegerConverter(Class<?> type) {
		super(type);
		// Accepts only int.class, so Integer goes to NumberConverter.
		Converter.isEqual(int.class, type);
	}
	
	@Override
	public Object convert(Collection<String> args) {
		String value = super.getValue(args, true);
		// Empty input becomes 0, and text such as "1.5" or a number beyond the int range throws
		// NumberFormatException.
		return value.isEmpty() ? 0 : Integer.parseInt(value);	
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return int.class.isAssignableFrom(type);
	}

}
