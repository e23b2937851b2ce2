/*
 * Converts values to LocalDate using a pattern taken from the first argument, defaulting to
 * yyyy-MM-dd when it is missing or blank. Text is parsed directly with a DateTimeFormatter built
 * once per instance. A java.util.Date is first formatted to text with the same pattern through
 * Helper's per-context SimpleDateFormat.
 */
package net.alsazo.springboot.converter;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.LocalDateJavaType;
import org.hibernate.type.descriptor.jdbc.DateJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class LocalDateConverter extends Converter {
	
	private static final BasicType<LocalDate> TYPE; 
	static {
		TYPE = new BasicTypeImpl<LocalDate>(LocalDateJavaType.INSTANCE, DateJdbcType.INSTANCE);
	}
	
	private String pattern;
	private DateTimeFormatter formatter;
	
	protected LocalDateConverter() {
		// prototype used by Helper for lookup
	}
	
	private LocalDateConverter(Class<?> type, Object... args) {
		super(type, args);
		isEqual(LocalDate.class, type);
		pattern = ""; 
		if (args != null && args.length > 0 && args[0] instanceof String) {
			pattern = ((String)args[0]).trim();
		}
		if (pattern.isEmpty()) {
			pattern = "yyyy-MM-dd";
		}
		formatter = DateTimeFormatter.ofPattern(pattern);
	}

	@Override
	protected Object valueOf(Object value) {
		if (value instanceof Date) {
			Date d = (Date)value;
			// The same pattern must mean the same fields to both SimpleDateFormat and
			// DateTimeFormatter. The Date's day is read in the JVM default time zone.
			String dtf = Helper.Formatter.getSimpleDateFormat(pattern).format(d);
			return LocalDate.parse(dtf, formatter);
		} else {
			// Text must match the pattern exactly, with no trimming. A mismatch throws
			// DateTimeParseException, and empty text gives null.
			String input = value + "";
			return input.isEmpty() ? nullValue() : LocalDate.parse(input, formatter);
		}
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return LocalDate.class.isAssignableFrom(type);
	}
	
	@Override
	public Type getHibernateType() {
		return TYPE;
	}

	@Override
	protected Object nullValue() {
		return null;
	}

	@Override
	protected Converter newInstance(Class<?> type, Object... args) {
		return new LocalDateConverter(type, args);
	}

}
