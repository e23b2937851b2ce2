/*
 * Converts values to BigDecimal for the Converter base and reports Hibernate's BigDecimalType.
 * Convert sends each non-null value that is not exactly a BigDecimal to valueOf, which parses the
 * value's trimmed text.
 */
package net.alsazo.springboot.converter;

import java.math.BigDecimal;

import org.hibernate.type.BigDecimalType;
import org.hibernate.type.Type;

final class BigDecimalConverter extends Converter {

	private static final Type TYPE = BigDecimalType.INSTANCE;
	
	protected BigDecimalConverter() {
		
	}
	
	private BigDecimalConverter(Class<?> type, Object ...args) {
		super(type, args);
		isEqual(BigDecimal.class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		// The parsed text keeps its scale, so " 12.30 " gives 12.30. Blank text gives null, and
		// malformed text throws NumberFormatException.
		String input = (value + "").trim();
		return !input.isEmpty() ? new BigDecimal(input) : nullValue();
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return BigDecimal.class.isAssignableFrom(type);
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
		return new BigDecimalConverter(type, args);
	}
	
}
