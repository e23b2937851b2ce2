/*
 * Contract for building an ApiRequest from a servlet request.
 */
package net.alsazo.springboot.api;

import jakarta.servlet.http.HttpServletRequest;

public interface WebMvcApiService extends ApiService {

	ApiRequest getApiRequest(HttpServletRequest request, boolean publicMapping);
	
}
