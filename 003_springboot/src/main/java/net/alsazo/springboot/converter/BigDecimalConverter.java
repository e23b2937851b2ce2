/*
 * Converts values to BigDecimal for Converter.convert, which calls valueOf only for non-null input
 * not already a BigDecimal. Helper keeps the no-argument instance as a lookup prototype and calls
 * newInstance to build working ones.
 */
package net.alsazo.springboot.converter;

import java.math.BigDecimal;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.BigDecimalJavaType;
import org.hibernate.type.descriptor.jdbc.NumericJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class BigDecimalConverter extends Converter {
	
	private static final BasicType<BigDecimal> TYPE; 
	static {
		TYPE = new BasicTypeImpl<BigDecimal>(BigDecimalJavaType.INSTANCE, NumericJdbcType.INSTANCE);
	}
	
	protected BigDecimalConverter() {
		// prototype used by Helper for lookup
	}
	
	private BigDecimalConverter(Class<?> type, Object... args) {
		super(type, args);
		isEqual(BigDecimal.class, type);
	}

	@Override
	protected Object valueOf(Object value) {
		// Reads any value through its trimmed string form, so a Double 0.1 gives exactly 0.1,
		// "1.50" keeps scale 2, blank text gives null, and non-numeric text throws
		// NumberFormatException.
		String input = (value + "").trim();
		return input.isEmpty() ? nullValue() : new BigDecimal(input);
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
	protected Converter newInstance(Class<?> type, Object... args) {
		return new BigDecimalConverter(type, args);
	}

}
