/*
 * Strategy that returns an API token for a given source.
 */
package net.alsazo.springboot.api;

public interface ApiTokenRetriever {

	String retrieveApiToken(ApiService apiService, ApiSource apiSource);
	
}
