/*
 * Declares optional hooks for a reactive request interceptor. Both path sets default to empty,
 * preHandle returns null unless overridden, and the success, cancel and error callbacks do nothing
 * by default.
 */
package net.alsazo.springboot.interceptor;

import net.alsazo.springboot.object.StringSet;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public interface WebFluxHandlerInterceptor {

	default StringSet allowPaths() {
		return StringSet.empty();
	}
	
	default StringSet skipPaths() {
		return StringSet.empty();
	}
	
	default Mono<Void> preHandle(ServerWebExchange exchange, Object handler) {
		return null;
	}
	
	default void successHandle(ServerWebExchange exchange, Object handler) {
		
	}
	
	default void cancelHandle(ServerWebExchange exchange, Object handler) {
		
	}
	
	default void errorHandle(ServerWebExchange exchange, Object handler, Throwable ex) {
		
	}
	
}
