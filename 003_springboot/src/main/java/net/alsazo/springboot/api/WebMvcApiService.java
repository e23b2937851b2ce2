/*
 * Request-level API lookups for servlet requests.
 */
package net.alsazo.springboot.api;

import jakarta.servlet.http.HttpServletRequest;

public interface WebMvcApiService extends ApiService {
	
	ApiRequest getApiRequest(HttpServletRequest request, boolean publicMapping);
	
	ApiAccess getApiAccess(HttpServletRequest request, boolean publicMapping);

}
