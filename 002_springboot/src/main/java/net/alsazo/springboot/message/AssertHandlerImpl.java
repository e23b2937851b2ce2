/*
 * Raises ResultRuntimeException from validation checks on one value or on a pair of values. Each
 * check comes in three forms: one taking an error code and an AssertMessage, one taking only the
 * AssertMessage, and one taking a ready Result. The first two build a Result through
 * AssertHelper.getError, which uses the injected MessageHandler for the text, and, except for
 * notNull, pass that Result on to the third form. The comparison checks require both values to
 * share one runtime class, and the message handler must be set before afterPropertiesSet runs.
 */
package net.alsazo.springboot.message;

import java.lang.reflect.Array;
import java.util.Collection;

import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.object.Result;

import org.springframework.beans.factory.InitializingBean;

public class AssertHandlerImpl implements AssertHandler, InitializingBean {

	/**
	 * Source of message texts for AssertHelper.getError; afterPropertiesSet rejects a null value.
	 */
	private MessageHandler messageHandler;
	
	/**
	 * Returns this so setter calls can be chained.
	 */
	public AssertHandlerImpl setMessageHandler(MessageHandler messageHandler) {
		this.messageHandler = messageHandler;
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		ErrorHelper.throwNull(messageHandler, () -> "messageHandler required");
	}
	
	/**
	 * Declared to return RuntimeException but always throws, so callers can write throw
	 * throwResult(...) and the compiler treats that branch as ending.
	 */
	public RuntimeException throwResult(Result result) {
		throw new ResultRuntimeException(result);
	};
	
	public RuntimeException throwError(String errorCode, AssertMessage message) {
		throw new ResultRuntimeException(AssertHelper.getError(messageHandler, errorCode, message));
	}
	
	public RuntimeException throwError(AssertMessage message) {
		throw new ResultRuntimeException(AssertHelper.getError(messageHandler, null, message));
	}
	
	/**
	 * The throwable goes through ErrorHelper.exception, and whatever that returns is thrown.
	 */
	public RuntimeException throwError(Throwable throwable) {
		throw ErrorHelper.exception(throwable);
	}
	
	/**
	 * Unlike the other error-code forms, this one builds the Result only when value is null, so
	 * the message lookup is skipped on success.
	 */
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
	
	/**
	 * The Result, and with it the message lookup, is built before the check, so the lookup runs
	 * even when value is not empty.
	 */
	public void notEmpty(Object value, String errorCode, AssertMessage message) {
		notEmpty(value, AssertHelper.getError(messageHandler, errorCode, message));
	}
	
	public void notEmpty(Object value, AssertMessage message) {
		notEmpty(value, null, message);
	}
	
	/**
	 * Null always fails. A Collection, String or array fails when it has no elements or
	 * characters, and any other non-null type, such as a Map or a number, passes.
	 */
	public void notEmpty(Object value, Result result) {
		if (value == null) {
			throw throwResult(result);
		}
		Class<?> type = value.getClass();
		if (Collection.class.isAssignableFrom(type)) {
			if (((Collection<?>) value).isEmpty()) {
				throw throwResult(result);
			}
		} else if (String.class.isAssignableFrom(type)) {
			if (((String) value).isEmpty()) {
				throw throwResult(result);
			}
		} else if (value.getClass().isArray()) {
			int length = Array.getLength(value); 
			if (length == 0) {
				throw throwResult(result);
			}
		}
	}
	
	public void notEqual(Object value1, Object value2, String errorCode, AssertMessage message) {
		notEqual(value1, value2, AssertHelper.getError(messageHandler, errorCode, message));
	}
	
	public void notEqual(Object value1, Object value2, AssertMessage message) {
		notEqual(value1, value2, null, message);
	}
	
	/**
	 * Passes only when both values are null or when they are equal, and fails when exactly one is
	 * null. Example: 3 and 3 pass, while 3 and 4 throw.
	 */
	public void notEqual(Object value1, Object value2, Result result) {
		if (value1 == null && value2 == null) {
			return;
		}
		// Reaching here means at most one value is null, so this condition covers exactly the
		// one-null cases.
		if ((value1 != null && value2 == null) || (value1 == null)) {
			throw throwResult(result);
		}
		// Fails when the two runtime classes differ, so an Integer and a Long that hold the same
		// number are never compared.
		Class<?>[] types = AssertHelper.getTypes(value1, value2);
		if (types[0].isPrimitive()) {
			AssertHelper.Primitive.notEqual(value1, value2, result);
		} else {
			if (!value1.equals(value2)) {
				throw throwResult(result);
			}
		}
	}
	
	public void notLessThan(Object value1, Object value2, String errorCode, AssertMessage message) {
		notLessThan(value1, value2, AssertHelper.getError(messageHandler, errorCode, message));
	}
	
	public void notLessThan(Object value1, Object value2, AssertMessage message) {
		notLessThan(value1, value2, null, message);
	}
	
	/**
	 * Throws unless value1 is strictly below value2 under compareTo: 2 against 3 passes, while 3
	 * against 3 or 5 against 3 throws. A null on either side throws, and types that are not
	 * Comparable pass without any check.
	 */
	public void notLessThan(Object value1, Object value2, Result result) {
		if (AssertHelper.isNull(value1, value2)) {
			throw throwResult(result);
		}
		Class<?>[] types = AssertHelper.getTypes(value1, value2); 
		if (types[0].isPrimitive()) {
			AssertHelper.Primitive.notLessThan(value1, value2, result);
		} else if (Comparable.class.isAssignableFrom(types[0])) {
			@SuppressWarnings("rawtypes")
			Comparable c1 = (Comparable) value1;
			if (c1.compareTo(value2) > -1) {
				throw throwResult(result);
			}
		}
	}
	
	public void notLessOrEqualThan(Object value1, Object value2, String errorCode, AssertMessage message) {
		notLessOrEqualThan(value1, value2, AssertHelper.getError(messageHandler, errorCode, message));
	}
	
	public void notLessOrEqualThan(Object value1, Object value2, AssertMessage message) {
		notLessOrEqualThan(value1, value2, null, message);
	}
	
	/**
	 * Throws only when value1 is above value2: 3 against 3 passes, while 4 against 3 throws.
	 */
	public void notLessOrEqualThan(Object value1, Object value2, Result result) {
		if (AssertHelper.isNull(value1, value2)) {
			throw throwResult(result);
		}
		Class<?>[] types = AssertHelper.getTypes(value1, value2); 
		if (types[0].isPrimitive()) {
			AssertHelper.Primitive.notLessOrEqualThan(value1, value2, result);
		} else if (Comparable.class.isAssignableFrom(types[0])) {
			@SuppressWarnings("rawtypes")
			Comparable c1 = (Comparable) value1;
			if (c1.compareTo(value2) > 0) {
				throw throwResult(result);
			}
		}
	}
	
	public void notGreaterThan(Object value1, Object value2, String errorCode, AssertMessage message) {
		notGreaterThan(value1, value2, AssertHelper.getError(messageHandler, errorCode, message));
	}
	
	public void notGreaterThan(Object value1, Object value2, AssertMessage message) {
		notGreaterThan(value1, value2, null, message);
	}
	
	/**
	 * Throws unless value1 is strictly above value2, because a compareTo result below 1 means
	 * value1 <= value2; so 3 against 3 throws and 4 against 3 passes.
	 */
	public void notGreaterThan(Object value1, Object value2, Result result) {
		if (AssertHelper.isNull(value1, value2)) {
			throw throwResult(result);
		}
		Class<?>[] types = AssertHelper.getTypes(value1, value2); 
		if (types[0].isPrimitive()) {
			AssertHelper.Primitive.notGreaterThan(value1, value2, result);
		} else if (Comparable.class.isAssignableFrom(types[0])) {
			@SuppressWarnings("rawtypes")
			Comparable c1 = (Comparable) value1;
			if (c1.compareTo(value2) < 1) {
				throw throwResult(result);
			}
		}
	}
	
	public void notGreaterOrEqualThan(Object value1, Object value2, String errorCode, AssertMessage message) {
		notGreaterOrEqualThan(value1, value2, AssertHelper.getError(messageHandler, errorCode, message));
	}
	
	public void notGreaterOrEqualThan(Object value1, Object value2, AssertMessage message) {
		notGreaterOrEqualThan(value1, value2, null, message);
	}
	
	/**
	 * Throws only when value1 is below value2: 3 against 3 passes, while 2 against 3 throws.
	 */
	public void notGreaterOrEqualThan(Object value1, Object value2, Result result) {
		if (AssertHelper.isNull(value1, value2)) {
			throw throwResult(result);
		}
		Class<?>[] types = AssertHelper.getTypes(value1, value2); 
		if (types[0].isPrimitive()) {
			AssertHelper.Primitive.notGreaterOrEqualThan(value1, value2, result);
		} else if (Comparable.class.isAssignableFrom(types[0])) {
			@SuppressWarnings("rawtypes")
			Comparable c1 = (Comparable) value1;
			if (c1.compareTo(value2) < 0) {
				throw throwResult(result);
			}
		}
	}
	
	public void notTrue(Boolean value, String errorCode, AssertMessage message) {
		notTrue(value, AssertHelper.getError(messageHandler, errorCode, message));
	}
	
	public void notTrue(Boolean value, AssertMessage message) {
		notTrue(value, null, message);
	}
	
	/**
	 * Passes only for Boolean.TRUE, so both false and null throw.
	 */
	public void notTrue(Boolean value, Result result) {
		if (!Boolean.TRUE.equals(value)) {
			throw throwResult(result);
		}
	}
	
}
