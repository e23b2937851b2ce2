/*
 * Contract for checking API access on reactive requests: build the request view, resolve access by
 * request or key, find processors.
 */
package net.alsazo.springboot.api;

import org.springframework.http.server.reactive.ServerHttpRequest;

public interface WebFluxApiValidator {

	ApiRequest getApiRequest(ServerHttpRequest request, boolean publicMapping);
	
	ApiAccess getApiAccess(ServerHttpRequest request, boolean publicMapping);
	
	ApiAccess getApiAccess(String key);
	
	ApiProcessor getApiProcessor(String code);
	
	String getApiName();

}
