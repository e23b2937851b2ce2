/*
 * Converts values to String by string concatenation and reports Hibernate's String type paired
 * with VARCHAR. No trimming or empty check is applied, so text with surrounding spaces, and empty
 * text, is kept as given.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.StringJavaType;
import org.hibernate.type.descriptor.jdbc.VarcharJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class StringConverter extends Converter {
	
	private static final BasicType<String> TYPE = new BasicTypeImpl<String>(StringJavaType.INSTANCE, VarcharJdbcType.INSTANCE);
	
	protected StringConverter() {
		super();
	}
	
	private StringConverter(Class<?> type, Object... params) {
		super(type, params);
		isEqual(String.class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		// Concatenation calls the value's toString, so the number 5 becomes "5" and a Date gives
		// its toString form in the JVM's default time zone.
		return "" + value;
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return String.class.isAssignableFrom(type);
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
	protected Converter newInstance(Class<?> type, Object... params) {
		return new StringConverter(type, params);
	}

}
