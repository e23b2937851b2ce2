/*
 * Returns the first argument unchanged as a String.
 */
package net.alsazo.springboot.converter;

import java.util.Collection;

public class StringConverter extends Converter {
	
	protected StringConverter() {}
	
	public StringConverter(Class<?> type) {
		super(type);
		Converter.isEqual(String.class, type);
	}
	
	@Override
	public Object convert(Collection<String> args) {
		// Unlike the other converters, nothing is trimmed, and an empty string stays empty instead
		// of becoming null.
		return args == null || args.isEmpty() ? null : args.iterator().next();
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return String.class.isAssignableFrom(type);
	}

}
