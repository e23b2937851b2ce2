/*
 * Converts values to Float by parsing their trimmed string form. Helper keeps a no-argument
 * prototype, newInstance creates the typed converter, and all instances share one FLOAT column
 * mapping.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.FloatJavaType;
import org.hibernate.type.descriptor.jdbc.FloatJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class FloatConverter extends Converter {

	private static final BasicType<Float> TYPE; 
	static {
		TYPE = new BasicTypeImpl<Float>(FloatJavaType.INSTANCE, FloatJdbcType.INSTANCE);
	}
	
	protected FloatConverter() {
		// prototype used by Helper for lookup
	}
	
	private FloatConverter(Class<?> type, Object... args) {
		super(type, args);
		isEqual(Float.class, type);
	}

	@Override
	protected Object valueOf(Object value) {
		String input = (value + "").trim();
		// Text is rounded to float precision, so "0.1" becomes the nearest float and not the
		// nearest double. "1e39" overflows to Infinity, and blank text gives null.
		return input.isEmpty() ? nullValue() : Float.parseFloat(input);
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
	protected Converter newInstance(Class<?> type, Object... args) {
		return new FloatConverter(type, args);
	}

}
