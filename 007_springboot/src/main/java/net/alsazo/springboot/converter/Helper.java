/*
 * Picks a converter for a class by asking a fixed list of prototype converters in order. It then
 * builds a new instance of the first one that supports the class, through its public Class
 * constructor.
 */
package net.alsazo.springboot.converter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import net.alsazo.springboot.util.BeanUtil;

final class Helper {
	
	private Helper() {}
	
	/**
	 * Prototypes built with the no-argument constructors have a null type, so they only serve the
	 * isSupported checks.
	 */
	private static final List<Converter> converters;
	
	static {
		converters = new ArrayList<>();
		converters.add(new BooleanConverter());
		converters.add(new CharacterConverter());
		converters.add(new CollectionConverter());
		converters.add(new DateConverter());
		converters.add(new DoubleConverter());
		converters.add(new EntityConverter());
		converters.add(new FloatConverter());
		converters.add(new IntegerConverter());
		converters.add(new LocalDateConverter());
		converters.add(new LocalDateTimeConverter());
		converters.add(new LocalTimeConverter());
		converters.add(new LongConverter());
		converters.add(new NumberConverter());
		converters.add(new PrimitiveBooleanConverter());
		converters.add(new PrimitiveCharacterConverter());
		converters.add(new StringConverter());
	}
	
	/**
	 * List order decides which converter wins. For example, Integer.class fails IntegerConverter,
	 * which matches only int.class, and lands on NumberConverter. No match, or any reflective
	 * failure including an isEqual rejection in the constructor, yields null.
	 */
	public static Converter getConverter(Class<?> type) {
		try {
			for (Converter converter : converters) {
				if (converter.isSupported(type)) {
					Constructor<?> constructor = converter.getClass().getConstructor(Class.class);
					return (Converter)constructor.newInstance(type);
				}
			}
		} catch (Exception ignored) {
			BeanUtil.nothing();
		}
		return null;
	}

}
