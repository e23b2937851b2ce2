package net.alsazo.springboot.converter;

import java.util.Collection;

import net.alsazo.springboot.entity.EntityBase;

public class EntityConverter extends Converter {
	
	protected EntityConverter() {}
	
	public EntityConverter(Class<?> type) {
		super(type);
		// Only EntityBase and its subclasses are accepted. Any other type makes the constructor
		// throw.
		Converter.isEqual(EntityBase.class, type);
	}
	
	@Override
	public Object convert(Collection<String> args) {
		return null;	
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return EntityBase.class.isAssignableFrom(type);
	}

}
