/*
 * Waits for a Future's value, with or without a time limit, and offers three ways to receive it:
 * checked exceptions, result and error callbacks, or unchecked exceptions. All variants go through
 * the two-argument get, and the single-argument overloads pass a null timeout.
 */
package net.alsazo.springboot.helper;

import java.util.concurrent.Future;

import net.alsazo.springboot.future.FutureError;
import net.alsazo.springboot.future.FutureResult;
import net.alsazo.springboot.object.TimeValue;

public class FutureHelper {

	private FutureHelper() {
		
	}
	
	public static <T> T get(Future<T> future, TimeValue timeout) throws Exception {
		if (future == null) {
			throw new Exception("future required");
		} else if (TimeValue.isGreaterThanZero(timeout)) {
			return future.get(timeout.getValue(), timeout.getUnit());
		} else {
			return future.get();
		}
	}
	
	public static <T> T get(Future<T> future) throws Exception {
		return get(future, null);
	}
	
	public static <T> void get(Future<T> future, TimeValue timeout, FutureResult<T> result, FutureError error) {
		try {
			T val = get(future, timeout);
			result.onResult(val);
		} catch (Exception e) {
			error.onError(e);
		}
	}
	
	public static <T> T getOrThrow(Future<T> future, TimeValue timeout) {
		try {
			return get(future, timeout);
		} catch (Exception e) {
			// Converts the checked failure to an unchecked throwable so that callers need no
			// throws clause.
			throw ErrorHelper.exception(e);
		}
	}
	
	public static <T> T getOrThrow(Future<T> future) {
		return getOrThrow(future, null);
	}
	
}
