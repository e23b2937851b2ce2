/*
 * Parses the first trimmed argument into a LocalDate, using the second argument as the pattern or
 * year-month-day by default.
 */
package net.alsazo.springboot.converter;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collection;

public class LocalDateConverter extends Converter {
	
	protected LocalDateConverter() {}
	
	public LocalDateConverter(Class<?> type) {
		super(type);
		Converter.isEqual(LocalDate.class, type);
	}
	
	@Override
	public Object convert(Collection<String> args) {
		String value = super.getValue(args, true);
		if (value.isEmpty()) {
			return null;
		}
		String[] formats = args.toArray(new String[0]);
		// An invalid pattern raises IllegalArgumentException and unmatched text raises
		// DateTimeParseException. Unlike DateConverter, neither is wrapped.
		DateTimeFormatter format = DateTimeFormatter.ofPattern(formats.length > 1 ? formats[1] : "yyyy-MM-dd");
		return LocalDate.parse(value, format);
	}

	@Override
	public boolean isSupported(Class<?> type) {
		return LocalDate.class.isAssignableFrom(type);
	}

}
