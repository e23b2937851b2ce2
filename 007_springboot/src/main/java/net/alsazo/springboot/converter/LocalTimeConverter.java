/*
 * Parses the first trimmed argument into a LocalTime, taking the pattern from an optional second
 * argument.
 */
package net.alsazo.springboot.converter;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;

public class LocalTimeConverter extends Converter {
	
	protected LocalTimeConverter() {}
	
	public LocalTimeConverter(Class<?> type) {
		super(type);
		Converter.isEqual(LocalTime.class, type);
	}
	
	@Override
	public Object convert(Collection<String> args) {
		String value = super.getValue(args, true);
		if (value.isEmpty()) {
			return null;
		}
		String[] formats = args.toArray(new String[0]);
		// The default pattern needs hours, minutes, seconds and three fractional digits, so
		// "12:30" fails with DateTimeParseException.
		DateTimeFormatter format = DateTimeFormatter.ofPattern(formats.length > 1 ? formats[1] : "HH:mm:ss.SSS");
		return LocalTime.parse(value, format);
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return LocalTime.class.isAssignableFrom(type);
	}

}
