/*
 * Finds and builds converters: a static list holds one prototype of each converter class.
 * getConverter asks each prototype, in list order, whether it supports the requested class and
 * returns a new instance from the first that does. Formatter hands out SimpleDateFormat objects
 * cached per pattern in the current RequestContext.
 */
package net.alsazo.springboot.converter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.context.RequestContext;

final class Helper {
	
	/**
	 * Order settles overlaps because isSupported tests assignability; a java.sql.Timestamp
	 * request, for example, matches DateConverter. A class that no prototype accepts falls through
	 * to null.
	 */
	private static final List<Converter> converters;
	static {
		converters = new ArrayList<>();
		converters.add(new BigDecimalConverter());
		converters.add(new BigIntegerConverter());
		converters.add(new BooleanConverter());
		converters.add(new ByteArrayConverter());
		converters.add(new ByteConverter());
		converters.add(new CharacterConverter());
		converters.add(new CollectionConverter());
		converters.add(new DateConverter());
		converters.add(new DoubleConverter());
		converters.add(new EntityConverter());
		converters.add(new EnumConverter());
		converters.add(new FloatConverter());
		converters.add(new IntegerConverter());
		converters.add(new LocalDateConverter());
		converters.add(new LocalDateTimeConverter());
		converters.add(new LocalTimeConverter());
		converters.add(new LongConverter());
		converters.add(new PrimitiveBooleanConverter());
		converters.add(new PrimitiveByteArrayConverter());
		converters.add(new PrimitiveByteConverter());
		converters.add(new PrimitiveCharacterConverter());
		converters.add(new PrimitiveDoubleConverter());
		converters.add(new PrimitiveFloatConverter());
		converters.add(new PrimitiveIntegerConverter());
		converters.add(new PrimitiveLongConverter());
		converters.add(new PrimitiveShortConverter());
		converters.add(new ShortConverter());
		converters.add(new StringConverter());
		converters.add(new UUIDConverter());
	}
	
	private Helper() {
		// non instatiable
	}
	
	static class Formatter {
		
		private Formatter() {
			// non instantiable
		}

		static SimpleDateFormat getSimpleDateFormat(String pattern) {
			String name = Helper.class.getName() + "::SimpleDateFormat";
			RequestContext context = RequestContext.currentContext();
			@SuppressWarnings("unchecked")
			Map<String, SimpleDateFormat> map = (Map<String, SimpleDateFormat>)context.getAttribute(name, new HashMap<String, SimpleDateFormat>());
			context.setAttribute(name, map);
			SimpleDateFormat formatter = map.getOrDefault(pattern, new SimpleDateFormat(pattern));
			map.put(pattern, formatter);
			return formatter;
		}
	}
	
	static Converter getConverter(Class<?> type, Object... args) {
		try {
			for (Converter converter : converters) {
				if (converter.isSupported(type)) {
					return converter.newInstance(type, args);
				}
			}
		} catch (Exception e) {
			// do nothing
		}
		// Null means either that no prototype matched or that newInstance threw, for example for
		// an enum whose constants could not be read. Callers cannot tell these cases apart.
		return null;
	}
	
}
