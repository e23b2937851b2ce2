/*
 * Converts values to BigInteger. The no-argument instance is Helper's lookup prototype,
 * newInstance builds the converter that checks its type, and getHibernateType returns one shared
 * mapping to a BIGINT column.
 */
package net.alsazo.springboot.converter;

import java.math.BigInteger;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.BigIntegerJavaType;
import org.hibernate.type.descriptor.jdbc.BigIntJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class BigIntegerConverter extends Converter {

	private static final BasicType<BigInteger> TYPE; 
	static {
		TYPE = new BasicTypeImpl<BigInteger>(BigIntegerJavaType.INSTANCE, BigIntJdbcType.INSTANCE);
	}
	
	protected BigIntegerConverter() {
		// prototype used by Helper for lookup
	}
	
	private BigIntegerConverter(Class<?> type, Object... args) {
		super(type, args);
		isEqual(BigInteger.class, type);
	}

	@Override
	protected Object valueOf(Object value) {
		// The trimmed string form must be a whole number, so " 42 " gives 42 and blank text gives
		// null. Fractions such as "1.5" throw NumberFormatException.
		String input = (value + "").trim();
		return input.isEmpty() ? nullValue() : new BigInteger(input);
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
	protected Converter newInstance(Class<?> type, Object... args) {
		return new BigIntegerConverter(type, args);
	}

}
