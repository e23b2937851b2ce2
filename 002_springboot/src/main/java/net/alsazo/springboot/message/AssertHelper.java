/*
 * Package-private utilities behind AssertHandlerImpl, none of which hold state. They include a
 * runtime-class check shared by the comparison asserts, a null scan over varargs, and the builder
 * that turns an error code and an AssertMessage into an error Result. The Primitive group holds
 * comparisons that throw ResultRuntimeException carrying the given Result.
 */
package net.alsazo.springboot.message;


import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.Result;

final class AssertHelper {

	private AssertHelper() {
	}
	
	/**
	 * Both values must be non-null, because getClass is called on each; the callers in
	 * AssertHandlerImpl check for null first. Once the check passes, the returned array holds the
	 * same class twice.
	 */
	static Class<?>[] getTypes(Object value1, Object value2) {
		Class<?> type1 = value1.getClass();
		Class<?> type2 = value2.getClass();
		ErrorHelper.throwIf(
			!type1.equals(type2), 
			() -> StringHelper.format("Invalid value type: {} != {}", type1, type2)
		);
		return new Class[] {
			type1, type2
		};
	}
	
	/**
	 * An empty or null varargs array counts as null, so a call with no arguments returns true.
	 */
	static boolean isNull(Object...values) {
		if (values == null || values.length == 0) {
			return true;
		}
		for (Object value : values) {
			if (value == null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Picks the result code in this order: errorCode unless it is null or empty, then the
	 * message's code, then "UNKNOWN". Text is looked up only when the message carries a code.
	 * Example: a null errorCode with message code "E01" gives code "E01" and the handler's text
	 * for "E01", while a null errorCode and a null message give "UNKNOWN" with null text.
	 */
	static Result getError(MessageHandler messageHandler, String errorCode, AssertHandler.AssertMessage message) {
		String code = (errorCode != null ? errorCode : "");
		String text = null;
		// The text always comes from the message's own code, even when an explicit errorCode
		// becomes the result code.
		if (message != null && message.getCode() != null) {
			if (code.isEmpty()) {
				code = message.getCode();
			}
			text = messageHandler.getText(message.getCode(), message.getArguments());
		}
		return Result.error(!code.isEmpty() ? code : "UNKNOWN", text);
	}
	
	/**
	 * Branches on the int, float and double classes only; for any other class, each method returns
	 * without throwing.
	 */
	static class Primitive {
		
		private Primitive() {
		}
		
		/**
		 * Throws when the two values differ.
		 */
		static void notEqual(Object value1, Object value2, Result result) {
			Class<?> type = value1.getClass();
			if (int.class.isAssignableFrom(type)) {
				if (((Integer) value1).intValue() != ((Integer) value2).intValue()) {
					throw new ResultRuntimeException(result);
				}
			} else if (float.class.isAssignableFrom(type)) {
				Float f1 = ((Float) value1).floatValue();
				Float f2 = ((Float) value2).floatValue();
				// Float.compareTo ranks NaN equal to NaN and -0.0 below 0.0, so 0.0f and -0.0f
				// count as different here.
				if (f1.compareTo(f2) != 0) {
					throw new ResultRuntimeException(result);
				}
			} else if (double.class.isAssignableFrom(type)) {
				Double d1 = ((Double) value1).doubleValue();
				Double d2 = ((Double) value2).doubleValue();
				if (d1.compareTo(d2) != 0) {
					throw new ResultRuntimeException(result);
				}
			}
		}
		
		/**
		 * Throws when value1 >= value2, so it passes only when value1 is strictly smaller; a
		 * compareTo result above -1 means zero or more.
		 */
		static void notLessThan(Object value1, Object value2, Result result) {
			Class<?> type = value1.getClass();
			if (int.class.isAssignableFrom(type)) {
				if (((Integer) value1).intValue() >= ((Integer) value2).intValue()) {
					throw new ResultRuntimeException(result);
				}
			} else if (float.class.isAssignableFrom(type)) {
				Float f1 = ((Float) value1).floatValue();
				Float f2 = ((Float) value2).floatValue();
				if (f1.compareTo(f2) > -1) {
					throw new ResultRuntimeException(result);
				}
			} else if (double.class.isAssignableFrom(type)) {
				Double d1 = ((Double) value1).doubleValue();
				Double d2 = ((Double) value2).doubleValue();
				if (d1.compareTo(d2) > -1) {
					throw new ResultRuntimeException(result);
				}
			}
		}
		
		/**
		 * Throws when value1 > value2, so equal values pass.
		 */
		static void notLessOrEqualThan(Object value1, Object value2, Result result) {
			Class<?> type = value1.getClass();
			if (int.class.isAssignableFrom(type)) {
				if (((Integer) value1).intValue() > ((Integer) value2).intValue()) {
					throw new ResultRuntimeException(result);
				}
			} else if (float.class.isAssignableFrom(type)) {
				Float f1 = ((Float) value1).floatValue();
				Float f2 = ((Float) value2).floatValue();
				if (f1.compareTo(f2) > 0) {
					throw new ResultRuntimeException(result);
				}
			} else if (double.class.isAssignableFrom(type)) {
				Double d1 = ((Double) value1).doubleValue();
				Double d2 = ((Double) value2).doubleValue();
				if (d1.compareTo(d2) > 0) {
					throw new ResultRuntimeException(result);
				}
			}
		}
		
		/**
		 * Throws when value1 <= value2, because a compareTo result below 1 means zero or less.
		 */
		static void notGreaterThan(Object value1, Object value2, Result result) {
			Class<?> type = value1.getClass();
			if (int.class.isAssignableFrom(type)) {
				if (((Integer) value1).intValue() <= ((Integer) value2).intValue()) {
					throw new ResultRuntimeException(result);
				}
			} else if (float.class.isAssignableFrom(type)) {
				Float f1 = ((Float) value1).floatValue();
				Float f2 = ((Float) value2).floatValue();
				if (f1.compareTo(f2) < 1) {
					throw new ResultRuntimeException(result);
				}
			} else if (double.class.isAssignableFrom(type)) {
				Double d1 = ((Double) value1).doubleValue();
				Double d2 = ((Double) value2).doubleValue();
				if (d1.compareTo(d2) < 1) {
					throw new ResultRuntimeException(result);
				}
			}
		}
		
		/**
		 * Throws when value1 < value2, so equal values pass.
		 */
		static void notGreaterOrEqualThan(Object value1, Object value2, Result result) {
			Class<?> type = value1.getClass();
			if (int.class.isAssignableFrom(type)) {
				if (((Integer) value1).intValue() < ((Integer) value2).intValue()) {
					throw new ResultRuntimeException(result);
				}
			} else if (float.class.isAssignableFrom(type)) {
				Float f1 = ((Float) value1).floatValue();
				Float f2 = ((Float) value2).floatValue();
				if (f1.compareTo(f2) < 0) {
					throw new ResultRuntimeException(result);
				}
			} else if (double.class.isAssignableFrom(type)) {
				Double d1 = ((Double) value1).doubleValue();
				Double d2 = ((Double) value2).doubleValue();
				if (d1.compareTo(d2) < 0) {
					throw new ResultRuntimeException(result);
				}
			}
		}

	}
	
}
