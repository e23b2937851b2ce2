/*
 * Converts values to Boolean for the Converter base and reports Hibernate's BooleanType. It reads
 * the trimmed text of any value that is not already a Boolean.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.BooleanType;
import org.hibernate.type.Type;

final class BooleanConverter extends Converter {

	private static final Type TYPE = BooleanType.INSTANCE;
	
	protected BooleanConverter() {
		
	}
	
	private BooleanConverter(Class<?> type, Object ...args) {
		super(type, args);
		isEqual(Boolean.class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		String input = (value + "").trim();
		// Only "0" or "false" in any letter case yields false. Every other non-blank text is true,
		// so "no", "off" and "2" all give true.
		return !input.isEmpty() ? !(("0".equals(input) || "false".equalsIgnoreCase(input))) : nullValue();
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return Boolean.class.isAssignableFrom(type);
	}

	@Override
	public Type getHibernateType() {
		return TYPE;
	}
	
	@Override
	protected Object nullValue() {
		return null;
	}
	
	@Override
	protected Converter newInstance(Class<?> type, Object ...args) {
		return new BooleanConverter(type, args);
	}
	
}
