/*
 * Converts values to primitive boolean with a loose rule under which only a few spellings mean
 * false, and reports Hibernate's Boolean type. Empty text is one of those spellings, so the
 * primitive never gets null. nullValue likewise returns false.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.BooleanJavaType;
import org.hibernate.type.descriptor.jdbc.BooleanJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class PrimitiveBooleanConverter extends Converter {
	
	private static final BasicType<Boolean> TYPE = new BasicTypeImpl<Boolean>(BooleanJavaType.INSTANCE, BooleanJdbcType.INSTANCE);
	
	protected PrimitiveBooleanConverter() {
		super();
	}
	
	private PrimitiveBooleanConverter(Class<?> type, Object... params) {
		super(type, params);
		isEqual(boolean.class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		// Trimming first means " 0 " also counts as false. "00" or "off" count as true, because
		// they match neither spelling.
		String val = ("" + value).trim();
		// Empty text, "0" or "false" in any case gives false after trimming; "no" and "yes" give
		// true.
		return !(val.isEmpty() || "0".equals(val) || "false".equalsIgnoreCase(val));
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return boolean.class.isAssignableFrom(type);
	}

	@Override
	public Type getHibernateType() {
		return TYPE;
	}
	
	@Override
	protected Object nullValue() {
		// False rather than null, because a primitive boolean cannot hold null.
		return false;
	}

	@Override
	protected Converter newInstance(Class<?> type, Object... params) {
		return new PrimitiveBooleanConverter(type, params);
	}

}
