/*
 * Assertion checks that turn a failed condition into a ResultRuntimeException carrying a Result.
 * Each check has three overloads: an error code plus AssertMessage, an AssertMessage alone, and a
 * ready Result. The first two build the Result through AssertHelper.getError with the injected
 * MessageHandler and pass it to the third, which runs the test. The comparison checks share
 * AssertHelper for null screening and type matching. The MessageHandler must be set before use,
 * and afterPropertiesSet enforces that when the object is a Spring bean.
 */
package net.alsazo.springboot.message;

import java.lang.reflect.Array;
import java.util.Collection;

import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.object.Result;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class AssertHandlerImpl 
implements AssertHandler, InitializingBean {

	/**
	 * Resolves message codes into localized text for error Results; it is required and checked in
	 * afterPropertiesSet.
	 */
	private MessageHandler messageHandler;
	
	/**
	 * Returns this so configuration calls can be chained.
	 */
	public AssertHandlerImpl setMessageHandler(final MessageHandler messageHandler) {
		this.messageHandler = messageHandler;
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// Runs after Spring injects properties, so a bean with no handler fails at startup rather
		// than at the first failed assertion.
		Assert.notNull(messageHandler, "messageHandler is required");
	}
	
	/**
	 * Declared to return RuntimeException but always throws; callers write throw throwResult(...)
	 * so the compiler treats the branch as ending.
	 */
	public RuntimeException throwResult(Result result) {
		throw new ResultRuntimeException(result);
	}
	
	public RuntimeException throwError(String errorCode, AssertMessage message) {
		throw new ResultRuntimeException(AssertHelper.getError(messageHandler, errorCode, message));
	}
	
	public RuntimeException throwError(AssertMessage message) {
		// A null error code makes getError fall back to the message's own code, or to UNKNOWN.
		throw new ResultRuntimeException(AssertHelper.getError(messageHandler, null, message));
	}
	
	public RuntimeException throwError(Throwable throwable) {
		// Wraps the cause in a plain RuntimeException, so no Result reaches the caller.
		throw new RuntimeException(throwable);
	}
	
	/**
	 * Passes only for a non-null value.
	 */
	public void notNull(final Object value, final String errorCode, final AssertMessage message) {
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

	public void notEmpty(final Object value, final String errorCode, final AssertMessage message) {
		// The Result is built before the test runs, so the message text is looked up on every
		// call, even when the value passes.
		notEmpty(value, AssertHelper.getError(messageHandler, errorCode, message));
	}
	
	public void notEmpty(final Object value, final AssertMessage message) {
		notEmpty(value, null, message);
	}
	
	public void notEmpty(final Object value, final Result result) {
		// Null counts as empty.
		if (value == null) {
			throw throwResult(result);
		}
		// Only collections, strings and arrays are checked for size; any other non-null object
		// passes, e.g. a Map is not a Collection and is not inspected.
		Class<?> klass = value.getClass();
		if (Collection.class.isAssignableFrom(klass)) {
			if (((Collection<?>)value).isEmpty()) {
				throw throwResult(result);
			}
		} else if (String.class.isAssignableFrom(klass)) {
			if (((String)value).isEmpty()) {
				throw throwResult(result);
			}			
		} else if (value.getClass().isArray()) {
			// Reflection covers both object and primitive arrays, so new int[0] fails here.
			int length = Array.getLength(value);
			if  (length == 0) {
				throw throwResult(result);
			}
		}
	}
	
	public void notEqual(final Object value1, final Object value2, final String errorCode, final AssertMessage message) {
		notEqual(value1, value2, AssertHelper.getError(messageHandler, errorCode, message));		
	}
	
	public void notEqual(final Object value1, final Object value2, final AssertMessage message) {
		notEqual(value1, value2, null, message);		
	}
	
	/**
	 * Passes only when both values are equal or both are null.
	 */
	public void notEqual(final Object value1, final Object value2, final Result result) {
		if (value1 == null && value2 == null) {
			return;
		}
		
		// The both-null case has already returned, so this throws when exactly one side is null.
		if ( (value1 != null && value2 == null) || (value1 == null) ) {
			throw throwResult(result);
		}
		
		// Throws a plain RuntimeException, not a Result, when the runtime classes differ, e.g.
		// Integer 1 against Long 1L.
		Class<?>[] klass = AssertHelper.getTypes(value1, value2);
		if (klass[0].isPrimitive()) {
			AssertHelper.Primitive.notEqual(value1, value2, result);
		} else {
			// Uses the first value's equals, so its class decides what counts as equal.
			if (!value1.equals(value2)) {
				throw throwResult(result);
			}
		}
	}
	
	public void notLessThan(final Object value1, final Object value2, final String errorCode, final AssertMessage message) {
		notLessThan(value1, value2, AssertHelper.getError(messageHandler, errorCode, message));		
	}
	
	public void notLessThan(final Object value1, final Object value2, final AssertMessage message) {
		notLessThan(value1, value2, null, message);		
	}
	
	/**
	 * Passes only when value1 is strictly less than value2; a null on either side fails.
	 */
	public void notLessThan(final Object value1, final Object value2, final Result result) {
		if (AssertHelper.isNull(value1, value2)) {
			throw throwResult(result);
		}
		
		Class<?>[] klass = AssertHelper.getTypes(value1, value2);
		if (klass[0].isPrimitive()) {
			AssertHelper.Primitive.notLessThan(value1, value2, result);
		} else {
			if (Comparable.class.isAssignableFrom(klass[0])) {
				@SuppressWarnings("unchecked")
				Comparable<Object> cvalue1 = (Comparable<Object>)value1;
				// A compareTo result above -1 means value1 >= value2: 5 vs 5 gives 0 and throws, 4
				// vs 5 gives -1 and passes. Types that are not Comparable pass without a check.
				if (cvalue1.compareTo(value2) > -1) {
					throw throwResult(result);
				}
			}
		}
	}
	
	public void notLessOrEqualThan(final Object value1, final Object value2, final String errorCode, final AssertMessage message) {
		notLessOrEqualThan(value1, value2, AssertHelper.getError(messageHandler, errorCode, message));		
	}
	
	public void notLessOrEqualThan(final Object value1, final Object value2, final AssertMessage message) {
		notLessOrEqualThan(value1, value2, null, message);
	}
	
	/**
	 * Passes when value1 <= value2: 5 vs 5 passes, 6 vs 5 throws.
	 */
	public void notLessOrEqualThan(final Object value1, final Object value2, final Result result) {
		if (AssertHelper.isNull(value1, value2)) {
			throw throwResult(result);
		}
		Class<?>[] klass = AssertHelper.getTypes(value1, value2);
		if (klass[0].isPrimitive()) {
			AssertHelper.Primitive.notLessOrEqualThan(value1, value2, result);
		} else {
			if (Comparable.class.isAssignableFrom(klass[0])) {
				@SuppressWarnings("unchecked")
				Comparable<Object> cvalue1 = (Comparable<Object>)value1;
				if (cvalue1.compareTo(value2) > 0) {
					throw throwResult(result);
				}
			}
		}
	}
	
	public void notGreaterThan(final Object value1, final Object value2, final String errorCode, final AssertMessage message) {
		notGreaterThan(value1, value2, AssertHelper.getError(messageHandler, errorCode, message));		
	}
	
	public void notGreaterThan(final Object value1, final Object value2, final AssertMessage message) {
		notGreaterThan(value1, value2, null, message);
	}
	
	/**
	 * Passes only when value1 is strictly greater than value2; a compareTo result below 1 (equal
	 * or less) throws.
	 */
	public void notGreaterThan(final Object value1, final Object value2, final Result result) {
		if (AssertHelper.isNull(value1, value2)) {
			throw throwResult(result);
		}
		Class<?>[] klass = AssertHelper.getTypes(value1, value2);
		if (klass[0].isPrimitive()) {
			AssertHelper.Primitive.notGreaterThan(value1, value2, result);
		} else {
			if (Comparable.class.isAssignableFrom(klass[0])) {
				@SuppressWarnings("unchecked")
				Comparable<Object> cvalue1 = (Comparable<Object>)value1;
				if (cvalue1.compareTo(value2) < 1) {
					throw throwResult(result);
				}
			}
		}
	}
	
	public void notGreaterOrEqualThan(final Object value1, final Object value2, final String errorCode, final AssertMessage message) {
		notGreaterOrEqualThan(value1, value2, AssertHelper.getError(messageHandler, errorCode, message));		
	}
	
	public void notGreaterOrEqualThan(final Object value1, final Object value2, final AssertMessage message) {
		notGreaterOrEqualThan(value1, value2, null, message);
	}
	
	/**
	 * Passes when value1 >= value2; only a negative compareTo throws.
	 */
	public void notGreaterOrEqualThan(final Object value1, final Object value2, final Result result) {
		if (AssertHelper.isNull(value1, value2)) {
			throw throwResult(result);
		}
		Class<?>[] klass = AssertHelper.getTypes(value1, value2);
		if (klass[0].isPrimitive()) {
			AssertHelper.Primitive.notGreaterOrEqualThan(value1, value2, result);
		} else {
			if (Comparable.class.isAssignableFrom(klass[0])) {
				@SuppressWarnings("unchecked")
				Comparable<Object> cvalue1 = (Comparable<Object>)value1;
				if (cvalue1.compareTo(value2) < 0) {
					throw throwResult(result);
				}
			}
		}
	}
	
	public void notTrue(final Boolean value, final String errorCode, final AssertMessage message) {
		notTrue(value, AssertHelper.getError(messageHandler, errorCode, message));
	}
	
	public void notTrue(final Boolean value, final AssertMessage message) {
		notTrue(value, null, message);
	}
	
	public void notTrue(final Boolean value, final Result result) {
		// Null and FALSE both fail; only Boolean.TRUE passes.
		if (!Boolean.TRUE.equals(value)) {		
			throw throwResult(result);
		}
	}
}
