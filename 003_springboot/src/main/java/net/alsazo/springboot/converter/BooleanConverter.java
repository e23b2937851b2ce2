/*
 * Converts values to Boolean under a loose truth rule. Helper holds the no-argument instance as a
 * prototype, and newInstance produces the converter whose convert hands non-Boolean input to
 * valueOf.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.BooleanJavaType;
import org.hibernate.type.descriptor.jdbc.BooleanJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class BooleanConverter extends Converter {
	
	private static final BasicType<Boolean> TYPE; 
	static {
		TYPE = new BasicTypeImpl<Boolean>(BooleanJavaType.INSTANCE, BooleanJdbcType.INSTANCE);
	}
	
	protected BooleanConverter() {
		// prototype used by Helper for lookup
	}
	
	private BooleanConverter(Class<?> type, Object... args) {
		super(type, args);
		isEqual(Boolean.class, type);
	}

	@Override
	protected Object valueOf(Object value) {
		String input = (value + "").trim();
		// Once trimmed, only "0" and "false" in any case give false, so " FALSE " gives false. Any
		// other non-blank text is true, so "no" and "1" both give true.
		return input.isEmpty() ? nullValue() : !("0".equals(input) || "false".equalsIgnoreCase(input));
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
	protected Converter newInstance(Class<?> type, Object... args) {
		return new BooleanConverter(type, args);
	}

}
