/*
 * Converts values to UUID and reports Hibernate's UUID type paired with the JDBC UUID type. The
 * value's string form goes straight to UUID.fromString, without the trimming or empty-text check
 * the numeric converters apply.
 */
package net.alsazo.springboot.converter;

import java.util.UUID;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.UUIDJavaType;
import org.hibernate.type.descriptor.jdbc.UUIDJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class UUIDConverter extends Converter {
	
	private static final BasicType<UUID> TYPE = new BasicTypeImpl<UUID>(UUIDJavaType.INSTANCE, UUIDJdbcType.INSTANCE);
	
	protected UUIDConverter() {
		super();
	}
	
	private UUIDConverter(Class<?> type, Object... params) {
		super(type, params);
		isEqual(UUID.class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		// fromString expects five groups of hex digits separated by hyphens. Empty text has no
		// special case here and throws IllegalArgumentException, so this method never reaches
		// nullValue.
		return UUID.fromString("" + value);
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return UUID.class.isAssignableFrom(type);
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
		return new UUIDConverter(type, params);
	}

}
