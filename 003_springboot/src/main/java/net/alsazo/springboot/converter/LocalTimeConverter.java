/*
 * Turns values into LocalTime and reports Hibernate's LocalTime type paired with the JDBC time
 * type. newInstance builds the configured converter. Its constructor takes an optional pattern
 * from the first parameter, defaults to HH:mm:ss, and compiles the pattern once into a
 * DateTimeFormatter. valueOf writes a java.util.Date as text with a SimpleDateFormat for the same
 * pattern and parses that text back. Any other value is parsed from its string form, and empty
 * text gives null.
 */
package net.alsazo.springboot.converter;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.LocalTimeJavaType;
import org.hibernate.type.descriptor.jdbc.TimeJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class LocalTimeConverter extends Converter {
	
	private static final BasicType<LocalTime> TYPE = new BasicTypeImpl<LocalTime>(LocalTimeJavaType.INSTANCE, TimeJdbcType.INSTANCE);
	
	private String pattern;
	private DateTimeFormatter formatter;
	
	protected LocalTimeConverter() {
		super();
	}
	
	private LocalTimeConverter(Class<?> type, Object... params) {
		super(type, params);
		isEqual(LocalTime.class, type);
		pattern = "";
		if (params != null && params.length > 0 && params[0] instanceof String) {
			pattern = ((String)params[0]).trim();
		}
		if (pattern.isEmpty()) {
			pattern = "HH:mm:ss";
		}
		formatter = DateTimeFormatter.ofPattern(pattern);
		
	}
	
	@Override
	protected Object valueOf(Object value) {
		if (value instanceof Date) {
			// The pattern must mean the same thing to SimpleDateFormat and to DateTimeFormatter,
			// because one writes the text the other reads. With the default pattern, a Date at
			// 13:05:09.750 becomes 13:05:09.
			String dts = Helper.Formatter.getSimpleDateFormat(pattern).format((Date)value);
			return LocalTime.parse(dts, formatter);
		}
		// Unlike the numeric converters, this text is not trimmed before it is parsed.
		String val = "" + value;
		if (val.isEmpty()) {
			return nullValue();
		}
		return LocalTime.parse(val, formatter);
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return LocalTime.class.isAssignableFrom(type);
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
	protected Converter newInstance(Class<?> type, Object... params) {
		return new LocalTimeConverter(type, params);
	}

}
