/*
 * Contract for building an ApiRequest from a reactive WebFlux request.
 */
package net.alsazo.springboot.api;

import org.springframework.http.server.reactive.ServerHttpRequest;

public interface WebFluxApiService extends ApiService {

	ApiRequest getApiRequest(ServerHttpRequest request, boolean publicMapping);
	
}
