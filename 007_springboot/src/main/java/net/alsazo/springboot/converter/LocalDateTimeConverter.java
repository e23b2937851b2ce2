/*
 * Parses the first trimmed argument into a LocalDateTime, with an optional pattern as the second
 * argument.
 */
package net.alsazo.springboot.converter;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;

public class LocalDateTimeConverter extends Converter {
	
	protected LocalDateTimeConverter() {}
	
	public LocalDateTimeConverter(Class<?> type) {
		super(type);
		Converter.isEqual(LocalDateTime.class, type);
	}
	
	@Override
	public Object convert(Collection<String> args) {
		String value = super.getValue(args, true);
		if (value.isEmpty()) {
			return null;
		}
		String[] formats = args.toArray(new String[0]);
		// The default pattern demands three fractional-second digits, so a value without
		// milliseconds fails unless a pattern is supplied.
		DateTimeFormatter format = DateTimeFormatter.ofPattern(formats.length > 1 ? formats[1] : "yyyy-MM-dd HH:mm:ss.SSS");
		// Parse and pattern errors propagate as java.time throws them, not through BeanUtil.
		return LocalDateTime.parse(value, format);
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return LocalDateTime.class.isAssignableFrom(type);
	}

}
