package net.alsazo.springboot.converter;

import java.util.Collection;

public class CollectionConverter extends Converter {
	
	protected CollectionConverter() {}
	
	/**
	 * Accepts Collection or any subtype. Any other type makes isEqual throw.
	 */
	public CollectionConverter(Class<?> type) {
		super(type);
		Converter.isEqual(Collection.class, type);
	}
	
	@Override
	public Object convert(Collection<String> args) {
		return null;	
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return Collection.class.isAssignableFrom(type);
	}

}
