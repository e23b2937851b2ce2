/*
 * Converter for EntityBase subclasses. Its value, Hibernate-type and null-value overrides return
 * null, and newInstance builds a fresh EntityConverter for the given type.
 */
package net.alsazo.springboot.converter;

import net.alsazo.springboot.entity.EntityBase;

import org.hibernate.type.Type;

public class EntityConverter extends Converter {
	
	protected EntityConverter() {}
	
	public EntityConverter(Class<?> type) {
		super(type);
		Converter.isEqual(EntityBase.class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		return null;	
	}

	@Override
	public boolean isSupported(Class<?> type) {
		// Helper reaches this check only after the Boolean, Character, Collection, Date and Double
		// converters have declined the type.
		return EntityBase.class.isAssignableFrom(type);
	}
	
	@Override
	public Type getHibernateType() {
		return null;
	}
	
	@Override
	protected Object nullValue() {
		return null;
	}
	
	@Override
	protected Converter newInstance(Class<?> type, Object... args) {
		return new EntityConverter(type);
	}

}
