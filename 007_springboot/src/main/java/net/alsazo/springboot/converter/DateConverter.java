/*
 * Parses the first trimmed argument into a java.util.Date, taking the pattern from the second
 * argument when one is given.
 */
package net.alsazo.springboot.converter;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import net.alsazo.springboot.util.BeanUtil;

public class DateConverter extends Converter {
	
	protected DateConverter() {}
	
	public DateConverter(Class<?> type) {
		super(type);
		Converter.isEqual(Date.class, type);
	}
	
	@Override
	public Object convert(Collection<String> args) {
		String value = super.getValue(args, true);
		if (value.isEmpty()) {
			return null;
		}
		// The pattern is the element at index 1 in iteration order, and the pattern itself is not
		// trimmed.
		String[] formats = args.toArray(new String[0]);
		SimpleDateFormat format = new SimpleDateFormat(formats.length > 1 ? formats[1] : "yyyy-MM-dd HH:mm:ss.SSS");
		try {
			// Parse errors are wrapped by BeanUtil.exception. A default SimpleDateFormat is
			// lenient and may ignore trailing text.
			return format.parse(value);
		} catch (Exception e) {
			throw BeanUtil.exception(e);
		}
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return Date.class.isAssignableFrom(type);
	}

}
