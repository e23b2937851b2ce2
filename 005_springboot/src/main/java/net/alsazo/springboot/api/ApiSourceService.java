/*
 * Looks up an `ApiSource` by API name.
 */
package net.alsazo.springboot.api;

public interface ApiSourceService {
	
	ApiSource getApiSource(String apiName);

}
