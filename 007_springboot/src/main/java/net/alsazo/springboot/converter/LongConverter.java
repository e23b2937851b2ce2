/*
 * Converts the first trimmed argument to a primitive long.
 */
package net.alsazo.springboot.converter;

import java.util.Collection;

public class LongConverter extends Converter {
	
	protected LongConverter() {}
	
	public LongConverter(Class<?> type) {
		super(type);
		// Only long.class passes, so Long objects are built by NumberConverter.
		Converter.isEqual(long.class, type);
	}
	
	@Override
	public Object convert(Collection<String> args) {
		String value = super.getValue(args, true);
		// Empty input gives 0L, and a suffixed text such as "5L" throws NumberFormatException.
		return value.isEmpty() ? 0L : Long.parseLong(value);	
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return long.class.isAssignableFrom(type);
	}

}
