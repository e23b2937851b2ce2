/*
 * Produces a Character from the first trimmed argument, or null when there is none.
 */
package net.alsazo.springboot.converter;

import java.util.Collection;

public class CharacterConverter extends Converter {
	
	protected CharacterConverter() {}
	
	public CharacterConverter(Class<?> type) {
		super(type);
		Converter.isEqual(Character.class, type);
	}
	
	@Override
	public Object convert(Collection<String> args) {
		String value = super.getValue(args, true);
		// Only the first character counts, so " xy " becomes 'x'.
		return value.isEmpty() ? null : value.charAt(0);	
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return Character.class.isAssignableFrom(type);
	}

}
