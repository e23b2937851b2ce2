/*
 * Contract for building API requests, resolving access and processors from servlet requests or
 * keys, and naming the API.
 */
package net.alsazo.springboot.api;

import jakarta.servlet.http.HttpServletRequest;

public interface WebMvcApiValidator {

	public ApiRequest getApiRequest(HttpServletRequest request, boolean isPublicMapping);
	
	public ApiAccess getApiAccess(HttpServletRequest request, boolean isPublicMapping);
	
	public ApiAccess getApiAccess(String key);
	
	public ApiProcessor getApiProcessor(String key);
	
	public String getApiName();
}
