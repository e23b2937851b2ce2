/*
 * Single-method callback interface that receives a Throwable; usable as a lambda.
 */
package net.alsazo.springboot.future;

public interface FutureError {

	void onError(Throwable error);
	
}
