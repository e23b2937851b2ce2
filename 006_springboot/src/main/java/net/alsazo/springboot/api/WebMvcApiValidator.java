/*
 * Contract for checking API access on servlet requests: build the request view, resolve access by
 * request or key, find processors.
 */
package net.alsazo.springboot.api;

import javax.servlet.http.HttpServletRequest;

public interface WebMvcApiValidator {

	ApiRequest getApiRequest(HttpServletRequest request, boolean publicMapping);
	
	ApiAccess getApiAccess(HttpServletRequest request, boolean publicMapping);
	
	ApiAccess getApiAccess(String key);
	
	ApiProcessor getApiProcessor(String code);
	
	String getApiName();
	
}
