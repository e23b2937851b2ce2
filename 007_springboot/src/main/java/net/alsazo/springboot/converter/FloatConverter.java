/*
 * Converts the first trimmed argument to a primitive float.
 */
package net.alsazo.springboot.converter;

import java.util.Collection;

public class FloatConverter extends Converter {
	
	protected FloatConverter() {}
	
	public FloatConverter(Class<?> type) {
		super(type);
		// Only float.class itself passes, so Float fields fall through to NumberConverter in
		// Helper.
		Converter.isEqual(float.class, type);
	}
	
	@Override
	public Object convert(Collection<String> args) {
		String value = super.getValue(args, true);
		// Empty input becomes 0.0f, and unparsable text throws NumberFormatException.
		return value.isEmpty() ? 0f : Float.parseFloat(value);	
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return float.class.isAssignableFrom(type);
	}

}
