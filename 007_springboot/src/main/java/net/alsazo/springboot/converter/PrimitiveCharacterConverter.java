/*
 * Produces a char from the first trimmed argument.
 */
package net.alsazo.springboot.converter;

import java.util.Collection;

public class PrimitiveCharacterConverter extends Converter {
	
	protected PrimitiveCharacterConverter() {}
	
	public PrimitiveCharacterConverter(Class<?> type) {
		super(type);
		Converter.isEqual(char.class, type);
	}
	
	@Override
	public Object convert(Collection<String> args) {
		String value = super.getValue(args, true);
		// The constant 0 beside a char makes the conditional char-typed, so empty input gives the
		// zero character boxed as Character.
		return value.isEmpty() ? 0 : value.charAt(0);	
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return char.class.isAssignableFrom(type);
	}

}
