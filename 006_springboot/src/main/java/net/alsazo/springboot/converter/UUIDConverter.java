/*
 * Converts a value to a UUID by parsing its string form with UUID.fromString; the Hibernate type
 * is DataType.Uuid.
 */
package net.alsazo.springboot.converter;

import java.util.UUID;

import net.alsazo.springboot.entity.DataType;

import org.hibernate.type.Type;

/**
 * 
 * <b>CONVERTER</b> untuk <span style='font-style: italic'>data type</span> dengan class {@link java.util.UUID UUID}.
 * 
 *
 */
final class UUIDConverter extends Converter {
	private static final Type TYPE = DataType.Uuid;	
	
	protected UUIDConverter() {}
	
	private UUIDConverter(Class<?> type, Object... parameters) {
		super(type, parameters);		
		isEqual(UUID.class, type);
	}
	
	@Override
	protected Object valueOf(Object source) {
		// There is no blank check here, unlike in the numeric converters. An empty string, or a
		// null source (which becomes "null"), throws IllegalArgumentException instead of reaching
		// nullValue().
		return UUID.fromString(source + "");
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
	protected Converter newInstance(Class<?> type, Object... parameters) {
		return new UUIDConverter(type, parameters);
	}

}
