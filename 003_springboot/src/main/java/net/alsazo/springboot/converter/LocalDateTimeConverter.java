/*
 * Converts values to LocalDateTime for entity fields of that type, and reports the Hibernate type
 * that pairs LocalDateTime with the JDBC timestamp type. newInstance creates a configured
 * converter. Its private constructor reads an optional pattern from the first parameter and builds
 * one DateTimeFormatter, which the converter then keeps. valueOf treats a java.util.Date and any
 * other value differently. A Date is shifted into a zone and round-tripped through the pattern.
 * Any other value is turned into text and parsed with the same formatter, and empty text gives
 * null through nullValue.
 */
package net.alsazo.springboot.converter;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.LocalDateTimeJavaType;
import org.hibernate.type.descriptor.jdbc.TimestampJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class LocalDateTimeConverter extends Converter {
	
	/**
	 * Shared by every instance of this class and returned as is by getHibernateType.
	 */
	private static final BasicType<LocalDateTime> TYPE = new BasicTypeImpl<LocalDateTime>(LocalDateTimeJavaType.INSTANCE, TimestampJdbcType.INSTANCE);
	
	private String pattern;
	private DateTimeFormatter formatter;
	
	protected LocalDateTimeConverter() {
		super();
	}
	
	/**
	 * Called only from newInstance. The protected no-argument constructor sets no pattern or
	 * formatter, so valueOf needs an instance built here.
	 */
	private LocalDateTimeConverter(Class<?> type, Object... params) {
		super(type, params);
		isEqual(LocalDateTime.class, type);
		pattern = "";
		if (params != null && params.length > 0 && params[0] instanceof String) {
			pattern = ((String)params[0]).trim();
		}
		// A missing, non-String or blank first parameter falls back to a pattern with six fraction
		// digits, so microseconds survive formatting.
		if (pattern.isEmpty()) {
			pattern = "yyyy-MM-dd HH:mm:ss.SSSSSS";
		}
		formatter = DateTimeFormatter.ofPattern(pattern);
		
	}
	
	@Override
	protected Object valueOf(Object value) {
		// A Date is printed and re-parsed with the same pattern, both times by DateTimeFormatter,
		// in the time zone of the SimpleDateFormat for that pattern.
		if (value instanceof Date) {
			LocalDateTime ldt = LocalDateTime.ofInstant(Instant.ofEpochMilli(((Date)value).getTime()), Helper.Formatter.getSimpleDateFormat(pattern).getTimeZone().toZoneId());
			String dts = formatter.format(ldt);
			// The round trip drops whatever the pattern cannot show. With pattern yyyy-MM-dd
			// HH:mm, a Date carrying 42 seconds comes back with 0 seconds.
			return LocalDateTime.parse(dts, formatter);
		}
		// This text is not trimmed, so it must match the pattern exactly.
		String val = "" + value;
		if (val.isEmpty()) {
			return nullValue();
		}
		return LocalDateTime.parse(val, formatter);
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return LocalDateTime.class.isAssignableFrom(type);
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
		return new LocalDateTimeConverter(type, params);
	}

}
