/*
 * Generic single-method callback that receives a value of type T; usable as a lambda.
 */
package net.alsazo.springboot.future;

public interface FutureResult<T> {

	void onResult(T result);
	
}
