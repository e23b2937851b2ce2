/*
 * Converts values to primitive float and reports Hibernate's Float type paired with FLOAT. Trimmed
 * text is parsed by Float.parseFloat. Empty text becomes 0.0f, because the primitive target cannot
 * be null.
 */
package net.alsazo.springboot.converter;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.FloatJavaType;
import org.hibernate.type.descriptor.jdbc.FloatJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class PrimitiveFloatConverter extends Converter {
	
	private static final BasicType<Float> TYPE = new BasicTypeImpl<Float>(FloatJavaType.INSTANCE, FloatJdbcType.INSTANCE);
	
	protected PrimitiveFloatConverter() {
		super();
	}
	
	private PrimitiveFloatConverter(Class<?> type, Object... params) {
		super(type, params);
		isEqual(float.class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		String val = ("" + value).trim();
		// Digits beyond float precision are rounded. For example, 0.1 is stored as the nearest
		// float, which widens to 0.10000000149011612 as a double. Values above about 3.4e38 parse
		// to Infinity instead of failing.
		return val.isEmpty() ? nullValue() : Float.parseFloat(val);
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return float.class.isAssignableFrom(type);
	}

	@Override
	public Type getHibernateType() {
		return TYPE;
	}
	
	@Override
	protected Object nullValue() {
		return 0.0f;
	}

	@Override
	protected Converter newInstance(Class<?> type, Object... params) {
		return new PrimitiveFloatConverter(type, params);
	}

}
