/*
 * Contract for a WebFlux request guard: it checks authorization, resolves the current user and
 * names the header it reads.
 */
package net.alsazo.springboot.security;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public interface WebFluxSecurity {

	Mono<Void> isRequestAuthorized(ServerWebExchange exchange);

	SecurityUser getSecurityUser(ServerHttpRequest request);
	
	String getHeaderKey();
	
}
