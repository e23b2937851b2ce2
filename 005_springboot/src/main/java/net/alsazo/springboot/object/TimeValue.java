/*
 * Represents an amount of time as a TimeUnit plus a Long value, built only through static
 * factories because the constructor is private. of(unit, value) and the ofX shortcuts pass through
 * setters that reject null. of(String) parses the "UNIT:value" form that toString writes. The toX
 * conversions delegate to TimeUnit, which saturates at Long.MIN_VALUE or Long.MAX_VALUE on
 * overflow.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

import net.alsazo.springboot.helper.ErrorHelper;

public class TimeValue implements Serializable {

	private static final long serialVersionUID = -1379011253353778660L;

	@Getter private TimeUnit unit;
	@Getter private Long value;
	
	private TimeValue() { }
	
	public TimeValue setUnit(TimeUnit unit) {
		ErrorHelper.throwNull(unit, () -> "unit must not be null");
		this.unit = unit;
		return this;
	}
	
	public TimeValue setValue(Long value) {
		ErrorHelper.throwNull(value, () -> "value must not be null");
		this.value = value;
		return this;
	}
	
	public TimeValue setValue(TimeUnit fromUnit, Long fromValue) {
		// Converts into this object's current unit, so the unit must already be set. With unit
		// SECONDS, (MILLISECONDS, 2500L) stores 2, because TimeUnit.convert truncates. This
		// overload skips the null check on the value.
		this.value = convert(fromUnit, fromValue);
		return this;
	}
	
	public Long toDays() { return unit.toDays(value); }
	public Long toHours() { return unit.toHours(value); }
	public Long toMinutes() { return unit.toMinutes(value); }
	public Long toSeconds() { return unit.toSeconds(value); }
	public Long toMillis() { return unit.toMillis(value); }
	public Long toMicros() { return unit.toMicros(value); }
	public Long toNanos() { return unit.toNanos(value); }
	/**
	 * The conversion goes through nanoseconds, so spans longer than about 292 years saturate at
	 * Long.MAX_VALUE nanoseconds.
	 */
	public Duration toDuration() { return Duration.ofNanos(toNanos()); }
	
	@Override
	public String toString() {
		return unit.name() + ":" + value;
	}
	
	public Long convert(TimeUnit fromUnit, Long fromValue) {
		return unit.convert(fromValue, fromUnit);
	}
	
	public static BigDecimal convert(BigDecimal fromValue, TimeUnit fromUnit, TimeUnit toUnit) {
		// When both units are the same, the input is returned unchanged. Otherwise the value is
		// scaled in doubles by fromNanos/toNanos. For example, 1.5 HOURS to MINUTES is 1.5 ×
		// (3.6e12 / 6e10) = 90, with precision limited to a double.
		if (fromUnit == toUnit)
			return fromValue;
	    double fromNanos = fromUnit.toNanos(1l);
	    double toNanos = toUnit.toNanos(1l);
	    double newValue = fromValue.doubleValue() * (fromNanos / toNanos);
	    return BigDecimal.valueOf(newValue);
	}
	
	public static TimeValue of(TimeUnit unit, Long value) {
		return new TimeValue()
				.setUnit(unit)
				.setValue(value);
	}
	
	public static TimeValue of(String text) {
		// Null or empty text gives null, not an exception.
		if (text == null || text.isEmpty()) {
			return null;
		}
		try {
			// The text is split at the first colon, and the unit part is trimmed and upper-cased,
			// so " seconds : 30 " parses as SECONDS:30. Without a colon, indexOf gives -1 and
			// substring fails. That failure, like a bad unit or number, is caught and rethrown
			// through ErrorHelper.exception with the expected format.
			int idx = text.indexOf(":");
			TimeUnit unit = TimeUnit.valueOf(text.substring(0, idx).trim().toUpperCase());
			Long value = Long.valueOf(text.substring(idx + 1).trim());
			return of(unit, value); 
		} catch (Exception e) {	
			throw ErrorHelper.exception(
					() -> "Invalid TimeValue, text: '" + text + "', format -> \"[unit]:[value]\", unit -> " + Arrays.toString(TimeUnit.values())
			);
		}
	}
	
	public static TimeValue ofDays(Long value) { return of(TimeUnit.DAYS, value); }
	public static TimeValue ofHours(Long value) { return of(TimeUnit.HOURS, value); }
	public static TimeValue ofMicros(Long value) { return of(TimeUnit.MICROSECONDS, value); }
	public static TimeValue ofMillis(Long value) { return of(TimeUnit.MILLISECONDS, value); }
	public static TimeValue ofMinutes(Long value) { return of(TimeUnit.MINUTES, value); }
	public static TimeValue ofNanos(Long value) { return of(TimeUnit.NANOSECONDS, value); }
	public static TimeValue ofSeconds(Long value) { return of(TimeUnit.SECONDS, value); }
	
	public static boolean isGreaterThanZero(TimeValue timeValue) {
		// This is false for a null object, a null unit or a null value. A value of zero passes
		// only isGreaterOrEqualZero.
		return timeValue != null && timeValue.getUnit() != null && timeValue.getValue() != null && timeValue.getValue() > 0;
	}
	
	public static boolean isGreaterOrEqualZero(TimeValue timeValue) {
		return timeValue != null && timeValue.getUnit() != null && timeValue.getValue() != null && timeValue.getValue() >= 0;
	}
	
}
