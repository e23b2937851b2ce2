/*
 * Base for converters that turn a list of strings into a typed value. Converter.of hands the class
 * to Helper, and each subclass checks its own type in its constructor through isEqual.
 */
package net.alsazo.springboot.converter;

import java.util.Collection;

import net.alsazo.springboot.util.BeanUtil;

public abstract class Converter {
	
	private final Class<?> type;
	
	protected Converter() {
		type = null;
	}
	
	protected Converter(Class<?> type) {
		this.type = type;
	}
	
	protected String getValue(Collection<String> args, boolean trim) {
		// Only the first element is read here. Later elements are left to subclasses, which use
		// the second one as a format pattern.
		String value = args == null || args.isEmpty() ? "" : args.iterator().next();
		return trim ? value.trim() : value;
	}
	
	protected Class<?> getType() {
		return type;
	}
	
	public abstract Object convert(Collection<String> args);
	
	public abstract boolean isSupported(Class<?> type);
	
	public static Converter of(Class<?> type) {
		return Helper.getConverter(type);
	}
	
	/**
	 * Throws when either class is null or type is not assignable to base. For primitives this
	 * means only the exact class passes.
	 */
	protected static void isEqual(Class<?> base, Class<?> type) {
		boolean equal = base != null && type != null && base.isAssignableFrom(type);
		if (!equal) {
			throw BeanUtil.exception("Invalid type");
		}
	}
	
}
