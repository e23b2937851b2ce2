/*
 * Shared static helpers for the assertion checks. They screen out nulls, require both compared
 * values to share one runtime class, build the error Result from a code and a localized message,
 * and compare Integer, Float and Double values numerically. The class holds no state and cannot be
 * instantiated.
 */
package net.alsazo.springboot.message;

import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.object.Result;

final class AssertHelper {

	private AssertHelper() {}
	
	/**
	 * Returns both classes only when they are exactly the same class; subclasses or mixed numeric
	 * boxes such as Integer and Long throw a RuntimeException. Both arguments must be non-null.
	 */
	static Class<?>[] getTypes(Object value1, Object value2) {
		Class<?> klass1 = value1.getClass();
		Class<?> klass2 = value2.getClass();
		if (!klass1.equals(klass2)) {
			throw new RuntimeException("Invalid value type");
		}
		return new Class<?>[] {klass1, klass2};
	}
	
	/**
	 * True for a null or empty varargs array, or when any element is null; isNull(1, null) is true
	 * and isNull(1, 2) is false.
	 */
	static boolean isNull(final Object ...objects) {
		if (objects == null || objects.length == 0) {
			return true;
		}
		for (Object object : objects) {
			if (object == null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An explicit error code wins; otherwise the message's code becomes the error code. Text is
	 * resolved only when the message has a code, and stays null otherwise. With errorCode null and
	 * message code "user.missing", the error is "user.missing" with its localized text; with no
	 * code anywhere, the error is UNKNOWN with null text.
	 */
	static Result getError(MessageHandler messageHandler, String errorCode, AssertHandler.AssertMessage message) {
		// Null and empty codes are treated alike, so either one falls through to the message code.
		String error = errorCode == null ? "" : errorCode;
		String text = null;
		if (message != null && message.getCode() != null) {
			if (error.isEmpty()) {
				error = message.getCode();
			}
			text = messageHandler.getText(message.getCode(), message.getArguments());
		}
		if (error.isEmpty()) {
			error = "UNKNOWN";
		}
		return Result.error(error, text);
	}
	
	/**
	 * Numeric comparisons for int, float and double values; callers have already checked that both
	 * values share one class, so the casts of value2 match value1. Any other type passes without a
	 * check.
	 */
	static class Primitive {
		private Primitive() {}
		
		static void notEqual(final Object value1, final Object value2, Result result) {
			Class<?> klass = value1.getClass();
			if (int.class.isAssignableFrom(klass)) {
				// Integers are compared by primitive value, not by identity.
				if ( ((Integer)value1).intValue() != ((Integer)value2).intValue() ) {
					throw new ResultRuntimeException(result);
				}
			} else if (float.class.isAssignableFrom(klass)) {
				Float f1 = ((Float)value1).floatValue();
				Float f2 = ((Float)value2).floatValue();
				// Float.compareTo treats NaN as equal to itself and greater than every other
				// value, and orders -0.0 below 0.0, so results can differ from the == operator.
				if (f1.compareTo(f2) != 0) {
					throw new ResultRuntimeException(result);				
				}
			} else if (double.class.isAssignableFrom(klass)) {
				Double d1 = ((Double)value1).doubleValue();
				Double d2 = ((Double)value2).doubleValue();
				if (d1.compareTo(d2) != 0) {
					throw new ResultRuntimeException(result);												
				}
			}
		}
		
		static void notLessThan(final Object value1, final Object value2, Result result) {
			Class<?> klass = value1.getClass();
			if (int.class.isAssignableFrom(klass)) {
				// Throws when value1 >= value2, so only a strictly smaller value1 passes.
				if ( ((Integer)value1).intValue() >= ((Integer)value2).intValue() ) {
					throw new ResultRuntimeException(result);
				}
			} else if (float.class.isAssignableFrom(klass)) {
				Float f1 = ((Float)value1).floatValue();
				Float f2 = ((Float)value2).floatValue();
				if (f1.compareTo(f2) > -1) {
					throw new ResultRuntimeException(result);				
				}
			} else if (double.class.isAssignableFrom(klass)) {
				Double d1 = ((Double)value1).doubleValue();
				Double d2 = ((Double)value2).doubleValue();
				if (d1.compareTo(d2) > -1) {
					throw new ResultRuntimeException(result);												
				}
			}
		}
		
		static void notLessOrEqualThan(final Object value1, final Object value2, Result result) {
			Class<?> klass = value1.getClass();
			if (int.class.isAssignableFrom(klass)) {
				// Throws only when value1 exceeds value2.
				if ( ((Integer)value1).intValue() > ((Integer)value2).intValue() ) {
					throw new ResultRuntimeException(result);
				}
			} else if (float.class.isAssignableFrom(klass)) {
				Float f1 = ((Float)value1).floatValue();
				Float f2 = ((Float)value2).floatValue();
				if (f1.compareTo(f2) > 0) {
					throw new ResultRuntimeException(result);				
				}
			} else if (double.class.isAssignableFrom(klass)) {
				Double d1 = ((Double)value1).doubleValue();
				Double d2 = ((Double)value2).doubleValue();
				if (d1.compareTo(d2) > 0) {
					throw new ResultRuntimeException(result);												
				}
			}
		}
		
		static void notGreaterThan(final Object value1, final Object value2, Result result) {
			Class<?> klass = value1.getClass();
			if (int.class.isAssignableFrom(klass)) {
				// Throws when value1 <= value2: 3 vs 3 throws, 4 vs 3 passes.
				if ( ((Integer)value1).intValue() <= ((Integer)value2).intValue() ) {
					throw new ResultRuntimeException(result);
				}
			} else if (float.class.isAssignableFrom(klass)) {
				Float f1 = ((Float)value1).floatValue();
				Float f2 = ((Float)value2).floatValue();
				if (f1.compareTo(f2) < 1) {
					throw new ResultRuntimeException(result);				
				}
			} else if (double.class.isAssignableFrom(klass)) {
				Double d1 = ((Double)value1).doubleValue();
				Double d2 = ((Double)value2).doubleValue();
				if (d1.compareTo(d2) < 1) {
					throw new ResultRuntimeException(result);												
				}
			}
		}
		
		static void notGreaterOrEqualThan(final Object value1, final Object value2, Result result) {
			Class<?> klass = value1.getClass();
			if (int.class.isAssignableFrom(klass)) {
				// Throws only when value1 is below value2.
				if ( ((Integer)value1).intValue() < ((Integer)value2).intValue() ) {
					throw new ResultRuntimeException(result);
				}
			} else if (float.class.isAssignableFrom(klass)) {
				Float f1 = ((Float)value1).floatValue();
				Float f2 = ((Float)value2).floatValue();
				if (f1.compareTo(f2) < 0) {
					throw new ResultRuntimeException(result);				
				}
			} else if (double.class.isAssignableFrom(klass)) {
				Double d1 = ((Double)value1).doubleValue();
				Double d2 = ((Double)value2).doubleValue();
				if (d1.compareTo(d2) < 0) {
					throw new ResultRuntimeException(result);												
				}
			}
		}
		
	}
}
