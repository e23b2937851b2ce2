/*
 * WebFlux request filter built on ReactiveFilterBase that writes configured CORS headers on every
 * response, ends OPTIONS requests with 200, and wraps the rest of the chain with interceptor
 * callbacks, a RequestContext language attribute and an optional MDC trace value. Interceptors are
 * pruned once in afterPropertiesSet to those overlapping the filter's allow paths, then chosen per
 * request by their own allow and skip patterns. Their preHandle calls run in registration order,
 * and any non-null result replaces the chain call; otherwise success, cancel or error callbacks
 * fire on the chosen interceptors when the chain's Mono ends.
 */
package net.alsazo.springboot.filter;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.interceptor.ReactiveHandlerInterceptor;
import net.alsazo.springboot.message.MessageHandler;
import net.alsazo.springboot.util.ReactiveUtil;

import org.apache.commons.lang3.RandomStringUtils;
import org.jboss.logging.MDC;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

public class ReactiveRequestFilter extends ReactiveFilterBase<ReactiveRequestFilter> {
	
	/**
	 * Supplies the per-request MDC value; afterPropertiesSet installs an eight-character random
	 * alphanumeric generator when tracing is on and none is set.
	 */
	public static interface TraceGenerator {
		public String generateTraceValue();
	}
	
	private Map<String, String> 					corsHeaders;
	
	private Boolean 								traceEnable;
	private TraceGenerator 							traceGenerator;	
	private String 									traceKey;
	
	private Set<ReactiveHandlerInterceptor> 		interceptors;	
			
	public ReactiveRequestFilter setCORSHeaders(Map<String, String> headers) {
		if (headers != null) {
			this.corsHeaders = new HashMap<String, String>(headers);
		} else {
			this.corsHeaders = new HashMap<String, String>();
		}
		return this;
	}
	
	public ReactiveRequestFilter setCORSHeader(String key, String value) {
		if (corsHeaders == null) {
			this.corsHeaders = new HashMap<String, String>();
		}
		this.corsHeaders.put(key, value);
		return this;
	}
	
	public ReactiveRequestFilter setTraceEnable(Boolean traceEnable) {
		this.traceEnable = traceEnable;
		return this;
	}

	public ReactiveRequestFilter setTraceGenerator(TraceGenerator traceGenerator) {
		this.traceGenerator = traceGenerator;
		return this;
	}
	
	public ReactiveRequestFilter setTraceKey(String traceKey) {
		this.traceKey = traceKey;
		return this;
	}
	
	public ReactiveRequestFilter setInterceptors(ReactiveHandlerInterceptor... interceptors) {
		// Null or empty input keeps the earlier set; otherwise the set is replaced, keeping order
		// and dropping duplicates.
		if (interceptors != null && interceptors.length != 0) {
			this.interceptors = new LinkedHashSet<>();
			for (ReactiveHandlerInterceptor interceptor : interceptors) {
				this.interceptors.add(interceptor);
			}
		}
		return getFilter();
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		if (interceptors == null) {
			interceptors = new LinkedHashSet<>();
		}
		if (corsHeaders == null) {
			corsHeaders = new HashMap<String, String>();
		}
		// Defaults apply only when traceEnable is TRUE; a null or blank key becomes "traceId".
		if (Boolean.TRUE.equals(traceEnable)) {
			traceKey = (traceKey != null ? traceKey.trim() : "");
			if (traceKey.isEmpty()) {
				traceKey = "traceId";
			}
			if (traceGenerator == null) {
				traceGenerator = () -> {
					return RandomStringUtils.randomAlphanumeric(8);
				};
			}
		}
		// Keep only the interceptors whose paths fall inside this filter's allowed paths
		Set<ReactiveHandlerInterceptor> candidates = new LinkedHashSet<>();
		for (ReactiveHandlerInterceptor interceptor : interceptors) {
			// This runs before super.afterPropertiesSet(), so if no allow paths were set,
			// getAllowPaths() is still null and every interceptor is dropped; an interceptor whose
			// own allowPaths() is null is kept whenever the filter has allow paths.
			if (super.isMatchPath(super.getAllowPaths(), interceptor.allowPaths())) {
				candidates.add(interceptor);
			}
		}
		interceptors = candidates;		
		// The base call comes last; it replaces null allow paths with an empty set and requires a
		// handler mapping.
		super.afterPropertiesSet();
	}	

	@Override
	protected void preFilter(ServerWebExchange exchange) {
		ServerHttpResponse response = exchange.getResponse();
		for (Map.Entry<String, String> entry : corsHeaders.entrySet()) {
			// set() replaces any header of the same name already on the response.
			response.getHeaders().set(entry.getKey(), entry.getValue());
		}		
	}

	@Override
	protected Mono<Void> doFilter(ServerWebExchange exchange, WebFilterChain chain, Object handler) {
		ServerHttpRequest request = exchange.getRequest();
		ServerHttpResponse response = exchange.getResponse();
		// Preflight returns here, so no interceptor sees OPTIONS requests; OPTIONS requests
		// outside allowPaths or inside skipPaths never reach this point and go down the chain
		// instead.
		if (HttpMethod.OPTIONS.equals(request.getMethod())) {
			response.setStatusCode(HttpStatus.OK);
			ReactiveUtil.Share.clear(exchange.getResponse());
			return Mono.empty();
		}		
		
		Set<ReactiveHandlerInterceptor> handlerInterceptors = prepareInterceptors(exchange);
		for (ReactiveHandlerInterceptor interceptor : handlerInterceptors) {
			// A null from preHandle means continue; the first non-null Mono is returned in place
			// of the chain, later interceptors are not asked, and no success, cancel or error
			// callback runs.
			Mono<Void> mono = interceptor.preHandle(exchange, handler);
			if (mono != null) {
				ReactiveUtil.Share.clear(exchange.getResponse());
				return mono;
			}
		}
		
		Mono<Void> mono;
		
		if (Boolean.TRUE.equals(traceEnable)) {
			mono = chain.filter(exchange)
			.doFirst(() -> {
				RequestContext.currentContext().setAttribute(MessageHandler.Attribute.LANGUAGE, ReactiveUtil.Share.getLanguage(response));
				MDC.put(traceKey, traceGenerator.generateTraceValue());
			})
			.doFinally(r -> {
				RequestContext.destroy();
				MDC.clear();
			});
		} else {
			mono = chain.filter(exchange)
			.doFirst(() -> {
				RequestContext.currentContext().setAttribute(MessageHandler.Attribute.LANGUAGE, ReactiveUtil.Share.getLanguage(response));						
			})
			.doFinally(r -> {
				RequestContext.destroy();
			});			
		}
		return mono
		.doOnSuccess(t -> {
			for (ReactiveHandlerInterceptor interceptor : handlerInterceptors) {
				interceptor.successHandle(exchange, handler);
			}
		})
		.doOnCancel(() -> {
			for (ReactiveHandlerInterceptor interceptor : handlerInterceptors) {
				interceptor.cancelHandle(exchange, handler);
			}
		})
		.doOnError(t -> {
			for (ReactiveHandlerInterceptor interceptor : handlerInterceptors) {
				interceptor.errorHandle(exchange, handler, t);
			}
		});
	}
	
	@Override
	protected ReactiveRequestFilter getFilter() {
		return this;
	}
	
	private Set<ReactiveHandlerInterceptor> prepareInterceptors(ServerWebExchange exchange) {
		Set<ReactiveHandlerInterceptor> candidates = new LinkedHashSet<>();
		ServerHttpRequest request = exchange.getRequest();
		String path = request.getPath().pathWithinApplication().value();
		for (ReactiveHandlerInterceptor interceptor : interceptors) {
			if (super.isMatchPath(interceptor.allowPaths(), path) && (interceptor.skipPaths() == null || !super.isMatchPath(interceptor.skipPaths(), path))) {
				candidates.add(interceptor);
			}
		}
		return candidates;
	}

}
