/*
 * Converts between formatted local date-time strings, epoch milliseconds and zoned date-times,
 * with the zone given as a fixed offset in seconds or as a ZoneId. The string-pattern overloads
 * build a DateTimeFormatter and delegate to the formatter overloads. The offset overloads build a
 * ZoneOffset and delegate where a ZoneId version exists.
 */
package net.alsazo.springboot.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

public final class TimeUtil {

	private TimeUtil() {}

	/**
	 * Parses as LocalDateTime, so the formatter must yield both date and time fields, then applies
	 * the fixed offset. For example, "2021-05-04 00:00:00" with 32400 seconds (+09:00) is
	 * 2021-05-03T15:00Z, or 1620054000000. Offsets beyond ±18 hours throw DateTimeException, and a
	 * null offset fails on unboxing.
	 */
	public static Long toEpochMillis(String date, Integer totalSeconds, DateTimeFormatter formatter) {
		ZoneOffset zoneOffset = ZoneOffset.ofTotalSeconds(totalSeconds);
		OffsetDateTime offsetDateTime = LocalDateTime.parse(date, formatter).atOffset(zoneOffset);
		return offsetDateTime.toInstant().toEpochMilli();
	}
	
	public static Long toEpochMillis(String date, Integer totalSeconds, String format) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
		return toEpochMillis(date, totalSeconds, formatter);
	}
	
	public static Long toEpochMillis(String date, ZoneId zoneId, DateTimeFormatter formatter) {
		// atZone applies the zone's rules: a time in a daylight-saving gap moves forward by the
		// gap's length, and an ambiguous time in an overlap takes the earlier offset.
		ZonedDateTime zonedDateTime = LocalDateTime.parse(date, formatter).atZone(zoneId);
		return zonedDateTime.toInstant().toEpochMilli();
	}
	
	public static Long toEpochMillis(String date, ZoneId zoneId, String format) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
		return toEpochMillis(date, zoneId, formatter);
	}
	
	public static ZonedDateTime toZonedDateTime(Long epochMillis, ZoneId zoneId) {
		return ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), zoneId);
	}
	
	public static ZonedDateTime toZonedDateTime(Long epochMillis, Integer totalSeconds) {
		ZoneOffset zoneOffset = ZoneOffset.ofTotalSeconds(totalSeconds);
		return ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), zoneOffset);
	}
	
	public static String toStringFormat(Long epochMillis, Integer totalSeconds, String format) {
		ZoneOffset zoneOffset = ZoneOffset.ofTotalSeconds(totalSeconds);
		// ZoneOffset is a ZoneId, so this reuses the ZoneId overload.
		return toStringFormat(epochMillis, zoneOffset, format);
	}
	
	public static String toStringFormat(Long epochMillis, ZoneId zoneId, String format) {
		ZonedDateTime zonedDateTime = toZonedDateTime(epochMillis, zoneId);
		return toStringFormat(zonedDateTime, format);
	}
	
	/**
	 * Every field in the pattern must be available from the temporal; for example, formatting a
	 * LocalDate with "HH" throws.
	 */
	public static String toStringFormat(TemporalAccessor temporal, String format) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
		return formatter.format(temporal);
	}
	
	public static Long currentEpochMillis() {
		return Instant.now().toEpochMilli();
	}
	
	/**
	 * Convert a date string to a number by removing the dashes,
	 * e.g. 2021-05-04 => 20210504. Returns null if shorter than 6 characters.
	 * 
	 * @param date
	 * @return {@link java.lang.Long}
	 */
	public static Long dateAsLong(String date) {
		// Null becomes empty and so returns null. The length check counts the dashes, so "2021-5"
		// passes and gives 20215. Letters or other separators left after the dashes are removed
		// make Long.valueOf throw NumberFormatException.
		date = date != null ? date.trim() : "";
		if (date.length() < 6) {
			return null;
		}
		return Long.valueOf(date.replace("-", ""));
	}
	
}
