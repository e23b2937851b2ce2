/*
 * Assertion helper that turns failed checks into a ResultRuntimeException carrying a Result. Each
 * check has three overloads: error code plus AssertMessage, AssertMessage alone (with a null
 * code), and a ready Result. The first two resolve a Result through AssertHelper.getError using
 * the injected MessageHandler, then delegate to the Result form, which does the actual test. The
 * MessageHandler has to be set before Spring calls afterPropertiesSet, which rejects a null one.
 * The throw methods never return normally; their RuntimeException return type lets callers write
 * throw throwX(...), so the compiler treats that path as ending.
 */
package net.alsazo.springboot.message;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;

import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.object.Result;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class AssertHandlerImpl implements AssertHandler, InitializingBean {
	
	private MessageHandler messageHandler;
	
	public AssertHandlerImpl setMessageHandler(MessageHandler messageHandler) {
		this.messageHandler = messageHandler;
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// Spring calls this after injection; a missing handler makes Assert.notNull throw
		// IllegalArgumentException, which fails bean creation.
		Assert.notNull(messageHandler, "messageHandler is required");
	}	
	
	public RuntimeException throwResult(Result result) {
		throw new ResultRuntimeException(result);
	}

	public RuntimeException throwError(String errorCode, AssertMessage message) {
		throw new ResultRuntimeException(AssertHelper.getError(messageHandler, errorCode, message));
	}
	
	public RuntimeException throwError(AssertMessage message) {
		throw new ResultRuntimeException(AssertHelper.getError(messageHandler, null, message));
	}
	
	public RuntimeException throwError(Throwable throwable) {
		// A Throwable is routed through ErrorHelper.exception instead of being wrapped in a
		// Result.
		throw ErrorHelper.exception(throwable);
	}
	
	public void notNull(Object value, String errorCode, AssertMessage message) {
		if (value == null) {
			throw throwError(errorCode, message);
		}
	}
	
	public void notNull(Object value, AssertMessage message) {
		notNull(value, null, message);
	}

	public void notNull(Object value, Result result) {
		if (value == null) {
			throw throwResult(result);
		}
	}

	public void notEmpty(Object value, String errorCode, AssertMessage message) {
		// The Result is resolved before the value is tested, so AssertHelper.getError runs even
		// when the check passes.
		notEmpty(value, AssertHelper.getError(messageHandler, errorCode, message));
	}
	
	public void notEmpty(Object value, AssertMessage message) {
		notEmpty(value, null, message);
	}

	public void notEmpty(Object value, Result result) {
		// Null fails. Collections, strings and arrays fail when they have zero elements or
		// characters, and values of any other type pass unchecked. For example, an int[0] fails
		// via Array.getLength, while an empty Map passes because Map is not a Collection.
		if (value == null) {
			throw throwResult(result);
		}
		Class<?> type = value.getClass();
		if (Collection.class.isAssignableFrom(type)) {
			if (((Collection<?>)value).isEmpty()) {
				throw throwResult(result);
			}
			return;
		}
		if (String.class.isAssignableFrom(type)) {
			if (((String)value).isEmpty()) {
				throw throwResult(result);
			}
			return;
		}
		if (value.getClass().isArray()) {
			int length = Array.getLength(value);
			if (length == 0) {
				throw throwResult(result);
			}
			return;
		}
	}

	public void notEqual(Object value1, Object value2, String errorCode, AssertMessage message) {
		notEqual(value1, value2, AssertHelper.getError(messageHandler, errorCode, message));
	}
	
	public void notEqual(Object value1, Object value2, AssertMessage message) {
		notEqual(value1, value2, null, message);
	}
	
	public void notEqual(Object value1, Object value2, Result result) {
		// Passes only when the values are equal: two nulls pass, exactly one null fails, and
		// otherwise the values have to match.
		if (value1 == null && value2 == null) {
			return;
		}
		if (value1 != null && value2 == null || value1 == null) {
			throw throwResult(result);
		}
		// When AssertHelper.getTypes reports a primitive first type, the comparison is delegated
		// to AssertHelper.Primitive; otherwise value1.equals decides.
		Class<?>[] types = AssertHelper.getTypes(value1, value2);
		if (types[0].isPrimitive()) {
			AssertHelper.Primitive.notEqual(value1, value2, result);
			return;
		}
		if (!value1.equals(value2)) {
			throw throwResult(result);
		}
	}
	
	public void notLessThan(Object value1, Object value2, String errorCode, AssertMessage message) {
		notLessThan(value1, value2, AssertHelper.getError(messageHandler, errorCode, message));
	}

	public void notLessThan(Object value1, Object value2, AssertMessage message) {
		notLessThan(value1, value2, null, message);
	}
	
	public void notLessThan(Object value1, Object value2, Result result) {
		// When AssertHelper.isNull reports the pair as null, the check fails before any
		// comparison.
		if (AssertHelper.isNull(Arrays.asList(value1, value2))) {
			throw throwResult(result);
		}
		Class<?>[] types = AssertHelper.getTypes(value1, value2);
		if (types[0].isPrimitive()) {
			AssertHelper.Primitive.notLessThan(value1, value2, result);
			return;
		}
		// A type that is neither primitive nor Comparable skips the comparison, so the check
		// passes.
		if (Comparable.class.isAssignableFrom(types[0])) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Comparable c1 = (Comparable)value1;
			// compareTo > -1 means value1 >= value2, so this passes only when value1 is strictly
			// less than value2: 3 vs 5 passes, 5 vs 5 fails.
			if (c1.compareTo(value2) > -1) {
				throw throwResult(result);
			}
			return;
		}
	}
	
	public void notLessOrEqualThan(Object value1, Object value2, String errorCode, AssertMessage message) {
		notLessOrEqualThan(value1, value2, AssertHelper.getError(messageHandler, errorCode, message));
	}

	public void notLessOrEqualThan(Object value1, Object value2, AssertMessage message) {
		notLessOrEqualThan(value1, value2, null, message);
	}
	
	public void notLessOrEqualThan(Object value1, Object value2, Result result) {
		if (AssertHelper.isNull(Arrays.asList(value1, value2))) {
			throw throwResult(result);
		}
		Class<?>[] types = AssertHelper.getTypes(value1, value2);
		if (types[0].isPrimitive()) {
			AssertHelper.Primitive.notLessOrEqualThan(value1, value2, result);
			return;
		}
		if (Comparable.class.isAssignableFrom(types[0])) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Comparable c1 = (Comparable)value1;
			// Throws on a positive compareTo, so it passes when value1 <= value2: 5 vs 5 passes, 6
			// vs 5 fails.
			if (c1.compareTo(value2) > 0) {
				throw throwResult(result);
			}
			return;
		}
	}

	public void notGreaterThan(Object value1, Object value2, String errorCode, AssertMessage message) {
		notGreaterThan(value1, value2, AssertHelper.getError(messageHandler, errorCode, message));
	}

	public void notGreaterThan(Object value1, Object value2, AssertMessage message) {
		notGreaterThan(value1, value2, null, message);
	}
	
	public void notGreaterThan(Object value1, Object value2, Result result) {
		if (AssertHelper.isNull(Arrays.asList(value1, value2))) {
			throw throwResult(result);
		}
		Class<?>[] types = AssertHelper.getTypes(value1, value2);
		if (types[0].isPrimitive()) {
			AssertHelper.Primitive.notGreaterThan(value1, value2, result);
			return;
		}
		if (Comparable.class.isAssignableFrom(types[0])) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Comparable c1 = (Comparable)value1;
			// compareTo < 1 means value1 <= value2, so only a value1 strictly greater than value2
			// passes: 7 vs 5 passes, 5 vs 5 fails.
			if (c1.compareTo(value2) < 1) {
				throw throwResult(result);
			}
			return;
		}
	}
	
	public void notGreaterOrEqualThan(Object value1, Object value2, String errorCode, AssertMessage message) {
		notGreaterOrEqualThan(value1, value2, AssertHelper.getError(messageHandler, errorCode, message));
	}
	
	public void notGreaterOrEqualThan(Object value1, Object value2, AssertMessage message) {
		notGreaterOrEqualThan(value1, value2, null, message);
	}

	public void notGreaterOrEqualThan(Object value1, Object value2, Result result) {
		if (AssertHelper.isNull(Arrays.asList(value1, value2))) {
			throw throwResult(result);
		}
		Class<?>[] types = AssertHelper.getTypes(value1, value2);
		if (types[0].isPrimitive()) {
			AssertHelper.Primitive.notGreaterOrEqualThan(value1, value2, result);
			return;
		}
		if (Comparable.class.isAssignableFrom(types[0])) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Comparable c1 = (Comparable)value1;
			// Throws on a negative compareTo, so it passes when value1 >= value2: 5 vs 5 passes, 4
			// vs 5 fails.
			if (c1.compareTo(value2) < 0) {
				throw throwResult(result);
			}
			return;
		}
	}
	
	public void notTrue(Boolean value, String errorCode, AssertMessage message) {
		notTrue(value, AssertHelper.getError(messageHandler, errorCode, message));
	}
	
	public void notTrue(Boolean value, AssertMessage message) {
		notTrue(value, null, message);
	}
	
	public void notTrue(Boolean value, Result result) {
		// Only Boolean.TRUE passes; false and null both throw.
		if (!Boolean.TRUE.equals(value)) {
			throw throwResult(result);
		}
	}
	
}
