/*
 * Holds the ordered registry of converter prototypes and picks one for a target class.
 * getConverter walks the list in insertion order and asks the first prototype whose isSupported
 * accepts the class to build a configured instance through newInstance. The nested Formatter keeps
 * SimpleDateFormat objects per pattern in a map stored as an attribute of the current
 * RequestContext, so date converters reuse one formatter per pattern within a request.
 */
package net.alsazo.springboot.converter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.context.RequestContext;

final class Helper {

	protected static class Formatter {
		private Formatter() {}
		
		protected static SimpleDateFormat getSimpleDateFormat(final String pattern) {
			final String attr = Helper.class.getName() + "::SimpleDateFormat";
			final RequestContext ctx = RequestContext.currentContext();
			final Map<String, SimpleDateFormat> map = ctx.getAttribute(attr, new HashMap<>());
			// The map is written back to the context on every call, so a map created on first use
			// persists for later calls in the same request.
			ctx.setAttribute(attr, map);
			final SimpleDateFormat sdf = map.getOrDefault(pattern, new SimpleDateFormat(pattern));
			map.put(pattern, sdf);
			return sdf;
		}
	}
	
	/**
	 * List order decides which converter wins when several accept the same class, since
	 * getConverter returns on the first match.
	 */
	private static final List<Converter> converters = new ArrayList<>();
	static {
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
	
	private Helper() {}
	
	/**
	 * Returns null when no converter accepts the class, and also when isSupported or newInstance
	 * throws, because every exception is swallowed; callers must handle null.
	 */
	protected static Converter getConverter(Class<?> clazz, Object... args) {
		try {
			for (Converter converter :  converters) {
				if (converter.isSupported(clazz)) {
					return converter.newInstance(clazz, args);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
	
}
