/*
 * Holds a result object or the error that replaced it. throwError wraps any stored error in a
 * RuntimeException, and getOrThrowError returns the object only when no error is set.
 */
package net.alsazo.springboot.network.client;

import lombok.Getter;

@Getter
public class ClientResponse<T> {

	private T object;
	private Throwable error;
	
	public ClientResponse<T> setObject(T object) {
		this.object = object;
		return this;
	}
	
	public ClientResponse<T> setError(Throwable error) {
		this.error = error;
		return this;
	}
	
	public ClientResponse<T> throwError() {
		if (error != null) {
			throw new RuntimeException(error);
		}
		return this;
	}
	
	public T getOrThrowError() {
		throwError();
		return this.object;
	}
	
}
