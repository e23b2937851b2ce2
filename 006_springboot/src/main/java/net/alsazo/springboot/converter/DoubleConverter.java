/*
 * Converts values to Double for the Converter base and reports Hibernate's DoubleType. It parses
 * the trimmed text of any value that is not already a Double.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.DoubleType;
import org.hibernate.type.Type;

final class DoubleConverter extends Converter {

	private static final Type TYPE = DoubleType.INSTANCE;
	
	protected DoubleConverter() {
		
	}
	
	private DoubleConverter(Class<?> type, Object ...args) {
		super(type, args);
		isEqual(Double.class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		String input = (value + "").trim();
		// Decimal, exponent and special forms are accepted, so "1e3" gives 1000.0 and "NaN" gives
		// NaN. "1e309" gives Infinity rather than an error.
		return !input.isEmpty() ?  Double.valueOf(Double.parseDouble(input)) : nullValue();
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return Double.class.isAssignableFrom(type);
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
		return new DoubleConverter(type, args);
	}
	
}
