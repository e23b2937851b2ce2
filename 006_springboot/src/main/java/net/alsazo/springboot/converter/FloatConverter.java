/*
 * Converts values to Float for the Converter base and reports Hibernate's FloatType. It parses the
 * trimmed text of any value that is not already a Float.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.FloatType;
import org.hibernate.type.Type;

final class FloatConverter extends Converter {

	private static final Type TYPE = FloatType.INSTANCE;
	
	protected FloatConverter() {
		
	}
	
	private FloatConverter(Class<?> type, Object ...args) {
		super(type, args);
		isEqual(Float.class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		String input = (value + "").trim();
		// Decimal, exponent and special forms are accepted, so "1e3" gives 1000.0 and "NaN" gives
		// NaN. "3.5e38" is beyond the Float range and gives Infinity rather than an error.
		return !input.isEmpty() ?  Float.valueOf(Float.parseFloat(input)) : nullValue();
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return Float.class.isAssignableFrom(type);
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
		return new FloatConverter(type, args);
	}
	
}
