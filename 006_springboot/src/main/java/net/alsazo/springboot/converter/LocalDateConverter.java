/*
 * Converts values to LocalDate using a pattern taken from the first constructor argument, with
 * yyyy-MM-dd as the fallback, and reports Hibernate's LocalDateType.
 */
package net.alsazo.springboot.converter;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.hibernate.type.LocalDateType;
import org.hibernate.type.Type;

final class LocalDateConverter extends Converter {
	
	private static final Type TYPE = LocalDateType.INSTANCE;
	
	private String pattern;
	private DateTimeFormatter formatter;
	
	protected LocalDateConverter() {
		super();
	}
	
	private LocalDateConverter(Class<?> clazz, Object... args) {
		super(clazz, args);
		isEqual(LocalDate.class, clazz);
		this.pattern = "";
		if (args != null && args.length > 0 && args[0] instanceof String) {
			this.pattern = ((String)args[0]).trim();
		}
		// A missing, non-String or blank first argument leaves the default; the same pattern feeds
		// both DateTimeFormatter and SimpleDateFormat, so it must be valid in both syntaxes.
		if (pattern.isEmpty()){
			this.pattern = "yyyy-MM-dd";
		}
		this.formatter = DateTimeFormatter.ofPattern(pattern);
	}

	@Override
	protected Object valueOf(Object value) {
		// A Date is formatted with the request-cached SimpleDateFormat and parsed back, so any
		// time-of-day part the pattern omits is dropped.
		if (value instanceof Date) {
			String str = Helper.Formatter.getSimpleDateFormat(pattern).format((Date)value);
			return LocalDate.parse(str, formatter);
		}
		// Other values are not trimmed; only an exactly empty string maps to null.
		String str = value + "";
		return str.isEmpty() ? nullValue() : LocalDate.parse(str, formatter);
	}

	protected boolean isSupported(Class<?> clazz) {
		return LocalDate.class.isAssignableFrom(clazz);
	}

	public Type getHibernateType() {
		return TYPE;
	}

	protected Object nullValue() {
		return null;
	}

	protected Converter newInstance(Class<?> clazz, Object... args) {
		return new LocalDateConverter(clazz, args);
	}

}
