/*
 * Contract for deciding whether a WebFlux server exchange's request is authorized.
 */
package net.alsazo.springboot.security;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public interface WebFluxSecurityAuthorization {

	Mono<Void> isRequestAuthorized(ServerWebExchange exchange);
	
}
