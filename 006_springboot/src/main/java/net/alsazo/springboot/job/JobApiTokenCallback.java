/*
 * Optional hooks, empty by default, reporting per-API token success or failure.
 */
package net.alsazo.springboot.job;

public interface JobApiTokenCallback {

	default void onError(String apiName, Throwable throwable) {}
	
	default void onSuccess(String apiName, String apiToken) {}
	
}
