/*
 * Converter accepted for Collection types. Its value, Hibernate-type and null-value methods return
 * null, and newInstance builds a fresh CollectionConverter.
 */
package net.alsazo.springboot.converter;

import java.util.Collection;

import org.hibernate.type.Type;

public class CollectionConverter extends Converter {
	
	protected CollectionConverter() {}
	
	public CollectionConverter(Class<?> type) {
		super(type);
		Converter.isEqual(Collection.class, type);
	}
	
	@Override
	protected Object valueOf(Object value) {
		return null;	
	}

	@Override
	public boolean isSupported(Class<?> type) {
		// Any Collection subtype matches, so Helper picks this converter for List or Set fields,
		// because Boolean and Character come before it and decline them.
		return Collection.class.isAssignableFrom(type);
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
		return new CollectionConverter(type);
	}

}
