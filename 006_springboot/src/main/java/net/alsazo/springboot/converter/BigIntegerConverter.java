/*
 * Converts values to BigInteger for the Converter base and reports Hibernate's BigIntegerType.
 * Convert sends each non-null value that is not exactly a BigInteger to valueOf, which parses the
 * value's trimmed text.
 */
package net.alsazo.springboot.converter;

import java.math.BigInteger;

import org.hibernate.type.BigIntegerType;
import org.hibernate.type.Type;

final class BigIntegerConverter extends Converter {

	private static final Type TYPE = BigIntegerType.INSTANCE;
	
	protected BigIntegerConverter() {
		
	}
	
	private BigIntegerConverter(Class<?> type, Object ...args) {
		super(type, args);
		isEqual(BigInteger.class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		// Only whole numbers with an optional sign parse, so " -42 " gives -42. "4.0" throws
		// NumberFormatException, and blank text gives null.
		String input = (value + "").trim();
		return !input.isEmpty() ? new BigInteger(input) : nullValue();
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return BigInteger.class.isAssignableFrom(type);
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
		return new BigIntegerConverter(type, args);
	}
		
}
