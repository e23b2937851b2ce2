/*
 * Converts between date-time strings, epoch milliseconds, zoned date-times and zone offsets with
 * java.time. The string-to-millis overloads build a DateTimeFormatter and/or ZoneOffset and end in
 * the (String, DateTimeFormatter, ZoneOffset) version. The formatting overloads go from epoch
 * millis to a ZonedDateTime and then to a pattern string. No state is shared, so calls are
 * independent.
 */
package net.alsazo.springboot.helper;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

/**
 * Common helper functions to convert time
 */
public final class TimeHelper {

	private TimeHelper() { }
	
	public static Long toEpochMillis(
		final String 			date,
		final DateTimeFormatter formatter,
		final ZoneOffset 		zoneOffset
	) {
		// The text must parse to a full LocalDateTime, with both date and time fields. The offset
		// then fixes the instant: with +01:00 (3600 seconds) the same wall-clock reading gives
		// 3,600,000 fewer millis than at UTC.
		OffsetDateTime offsetDateTime = LocalDateTime
			.parse(date, formatter)
			.atOffset(zoneOffset);	
		return offsetDateTime.toInstant().toEpochMilli();
	}
	
	public static Long toEpochMillis(
		final String 			date,
		final DateTimeFormatter formatter,
		final Integer 			offsetTotalSeconds
	) {
		// A null Integer fails on unboxing, and ZoneOffset rejects totals beyond ±18 hours (±64800
		// seconds).
		ZoneOffset zoneOffset = ZoneOffset.ofTotalSeconds(offsetTotalSeconds);
		return toEpochMillis(date, formatter, zoneOffset);
	}
	
	public static Long toEpochMillis(
		final String 			date,
		final DateTimeFormatter formatter,
		final String 			offsetId
	) {
		ZoneOffset zoneOffset = ZoneOffset.of(offsetId);
		return toEpochMillis(date, formatter, zoneOffset);
	}
	
	public static Long toEpochMillis(
		final String 			date,
		final String 			formatPattern,
		final ZoneOffset 		zoneOffset
	) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formatPattern);
		return toEpochMillis(date, formatter, zoneOffset);
	}
	
	public static Long toEpochMillis(
		final String 			date,
		final String 			formatPattern,
		final Integer 			offsetTotalSeconds
	) {
		ZoneOffset zoneOffset = ZoneOffset.ofTotalSeconds(offsetTotalSeconds);
		return toEpochMillis(date, formatPattern, zoneOffset);
	}
	
	public static Long toEpochMillis(
		final String 			date,
		final String 			formatPattern,
		final String 			offsetId
	) {
		ZoneOffset zoneOffset = ZoneOffset.of(offsetId);
		return toEpochMillis(date, formatPattern, zoneOffset);
	}
	
	public static ZonedDateTime toZonedDateTime(
		final Long 				epochMillis,
		final ZoneId 			zoneId
	) {
		// A null epochMillis fails on unboxing to the long that Instant.ofEpochMilli takes.
		return ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), zoneId);
	}
	
	public static ZonedDateTime toZonedDateTime(
		final Long 				epochMillis,
		final Integer 			offsetTotalSeconds
	) {
		ZoneOffset zoneOffset = ZoneOffset.ofTotalSeconds(offsetTotalSeconds);
		return ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), zoneOffset);
	}
	
	public static ZonedDateTime toZonedDateTime(
		final Long 				epochMillis,
		final String 			offsetId
	) {
		ZoneOffset zoneOffset = ZoneOffset.of(offsetId);
		return ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), zoneOffset);
	}
	
	public static String toStringFormat(
		final Long 				epochMillis,
		final Integer 			totalSeconds,
		final String 			format
	) {
		// totalSeconds is the offset in seconds, e.g. 19800 gives +05:30.
		ZoneOffset zoneOffset = ZoneOffset.ofTotalSeconds(totalSeconds);
		return toStringFormat(epochMillis, zoneOffset, format);
	}	
	
	public static String toStringFormat(
		final Long 				epochMillis,
		final ZoneId 			zoneId,
		final String 			format
	) {
		ZonedDateTime zonedDateTime = toZonedDateTime(epochMillis, zoneId);
		return toStringFormat(zonedDateTime, format);
	}
	
	public static String toStringFormat(
		final TemporalAccessor 	temporal,
		final String 			format
	) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
		// Patterns with zone or offset letters work here because ZonedDateTime carries those
		// fields.
		return formatter.format(temporal);	
	}
	
	public static Long currentEpochMillis() {
		return Instant.now().toEpochMilli();
	}
	
	public static ZoneOffset zoneOffsetOf(final String inStr) {
		// Null input is treated like blank input, and both return null.
		String str = ObjectHelper.useOrDefault(inStr, "").trim();
		if (!str.isEmpty()) {
			try {
				// Integer text is read as seconds first, so "3600" means +01:00 and "+5" means
				// five seconds. Other text falls through to ZoneOffset.of, e.g. "+05:30".
				return ZoneOffset.ofTotalSeconds(Integer.parseInt(str));
			} catch (Exception e) {
				try {
					return ZoneOffset.of(str);
				} catch (Exception ex) {
					// If both parses fail, one error reports the trimmed input.
					throw ErrorHelper.exception(() -> StringHelper.format("Invalid zone offset: {}", str));
				}
			}
		}
		return null;
	}
	
}
