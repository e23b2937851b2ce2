/*
 * Converts values to a boxed Short and reports the same Short and SMALLINT pairing as the
 * primitive short converter. Trimmed text is parsed in base ten. Blank text gives null, so the
 * field may stay empty.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.ShortJavaType;
import org.hibernate.type.descriptor.jdbc.SmallIntJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class ShortConverter extends Converter {
	
	private static final BasicType<Short> TYPE = new BasicTypeImpl<Short>(ShortJavaType.INSTANCE, SmallIntJdbcType.INSTANCE);
	
	protected ShortConverter() {
		super();
	}
	
	private ShortConverter(Class<?> type, Object... params) {
		super(type, params);
		isEqual(Short.class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		String val = ("" + value).trim();
		// Short.valueOf returns a boxed Short and reuses cached instances for -128 to 127. Unlike
		// the primitive short converter, blank text gives null here instead of zero.
		return val.isEmpty() ? nullValue() : Short.valueOf(val);
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return Short.class.isAssignableFrom(type);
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
		return new ShortConverter(type, params);
	}

}
