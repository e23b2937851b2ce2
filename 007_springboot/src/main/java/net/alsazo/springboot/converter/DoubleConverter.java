/*
 * Converts the first trimmed argument to a primitive double.
 */
package net.alsazo.springboot.converter;

import java.util.Collection;

public class DoubleConverter extends Converter {
	
	protected DoubleConverter() {}
	
	public DoubleConverter(Class<?> type) {
		super(type);
		// For primitives isAssignableFrom means equality, so only double.class passes, not Double.
		Converter.isEqual(double.class, type);
	}
	
	@Override
	public Object convert(Collection<String> args) {
		String value = super.getValue(args, true);
		// Empty input yields 0.0, and malformed text throws NumberFormatException.
		return value.isEmpty() ? 0d : Double.parseDouble(value);	
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return double.class.isAssignableFrom(type);
	}

}
