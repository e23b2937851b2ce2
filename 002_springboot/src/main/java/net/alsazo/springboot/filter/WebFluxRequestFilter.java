/*
 * Adds fixed response headers, an optional MDC trace id and a chain of handler interceptors to
 * WebFlux requests on top of WebFluxFilterBase. The base filter calls preFilter for every request,
 * then doFilter only for paths inside its allow list and outside its skip list. doFilter answers
 * OPTIONS itself, lets interceptors end a request through preHandle, and wraps the rest of the
 * chain so the request context, language and trace id exist only for that subscription.
 * afterPropertiesSet must run first; it fills defaults and prunes interceptors.
 */
package net.alsazo.springboot.filter;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.generator.MdcTraceGenerator;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.WebFluxHelper;
import net.alsazo.springboot.interceptor.WebFluxHandlerInterceptor;
import net.alsazo.springboot.message.MessageHandler;
import net.alsazo.springboot.object.StringMap;

import org.slf4j.MDC;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * 
 * WebFlux Request Filter
 * <br/><br/>
 * dependency required: spring-boot-starter-webflux
 * 
 */
public class WebFluxRequestFilter extends WebFluxFilterBase<WebFluxRequestFilter> {

	private StringMap headers;
	private Boolean traceEnable;
	private MdcTraceGenerator traceGenerator;
	private String traceKey;
	/**
	 * Kept in insertion order; afterPropertiesSet replaces it with only the interceptors whose
	 * allow paths can meet this filter's, and each request narrows that set again in
	 * prepareInterceptors.
	 */
	private Set<WebFluxHandlerInterceptor> interceptors;
	
	/**
     * Sets added response headers
     * @param headers headers
     * @return self
     */
	public WebFluxRequestFilter setHeaders(StringMap headers) {
		this.headers = headers;
		return this;
	}

	/**
     * Adds response headers
     * @param key header name
     * @param value header value
     * @return self
     */
	public WebFluxRequestFilter setHeader(String key, String value) {
		if (key != null && value != null) {
			// Creates the map on first use so single headers can be added with or without
			// setHeaders; a null key or value is ignored.
			this.headers = ObjectHelper.useOrDefault(this.headers, StringMap::new);
			this.headers.put(key, value);
		}
		return this;
	}
	
	/**
     * Sets trace enable status
     * @param traceEnable trace status
     * @return self
     */
	public WebFluxRequestFilter setTraceEnable(Boolean traceEnable) {
		this.traceEnable = traceEnable;
		return this;
	}

	/**
     * Sets mdc trace generator
     * @param traceGenerator trace generator
     * @return self
     */
	public WebFluxRequestFilter setTraceGenerator(MdcTraceGenerator traceGenerator) {
		this.traceGenerator = traceGenerator;
		return this;
	}

	/**
     * Sets mdc trace key
     * @param traceKey trace key
     * @return self
     */
	public WebFluxRequestFilter setTraceKey(String traceKey) {
		this.traceKey = traceKey;
		return this;
	}
	
	/**
     * Sets interceptors
     * @param interceptors array of interceptors
     * @return self
     */
	public WebFluxRequestFilter setInterceptors(WebFluxHandlerInterceptor... interceptors) {
		if (interceptors != null && interceptors.length != 0) {
			// A non-empty call replaces any earlier set; an empty or null call keeps the previous
			// one.
			this.interceptors = new LinkedHashSet<>();
			for (WebFluxHandlerInterceptor interceptor : interceptors) {
				this.interceptors.add(interceptor);
			}	
		}
		return getFilter();
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
		interceptors = ObjectHelper.useOrDefault(interceptors, LinkedHashSet::new);
		headers = ObjectHelper.useOrDefault(headers, StringMap::new);
		if (Boolean.TRUE.equals(traceEnable)) {
			// Trace defaults are filled only when tracing is on; a null or blank key becomes
			// traceId, e.g. "  " trims to "" and falls back.
			traceKey		= ObjectHelper.useOrDefault(traceKey, "").trim();
			traceKey		= ObjectHelper.useOrElse(!traceKey.isEmpty(), traceKey, "traceId");
			// The outer lambda supplies the default; the inner one is the generator, calling
			// randomAlphanumeric(8) for each request.
			traceGenerator	= ObjectHelper.useOrDefault(traceGenerator, () -> () -> FrameworkHelper.randomAlphanumeric(8));
		}
		Set<WebFluxHandlerInterceptor> candidates = new LinkedHashSet<>();
		for (WebFluxHandlerInterceptor interceptor : interceptors) {
			if (interceptor.allowPaths() == null || interceptor.allowPaths().isEmpty()
					|| super.isAllowPaths(interceptor.allowPaths())) {
				candidates.add(interceptor);
			}
		}
		interceptors = candidates;
	}

	@Override
	protected void preFilter(ServerWebExchange exchange) {
		ServerHttpResponse response = exchange.getResponse();
		// The base filter calls this before its allow-path check, so these headers go on every
		// response, and set replaces any same-named header.
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			response.getHeaders().set(entry.getKey(), entry.getValue());
		}
	}

	@Override
	protected Mono<Void> doFilter(ServerWebExchange exchange, WebFilterChain chain, Object handler) {
		ServerHttpRequest request = exchange.getRequest();
		ServerHttpResponse response = exchange.getResponse();
		// A preflight gets 200 without reaching interceptors or the rest of the chain.
		if (HttpMethod.OPTIONS.equals(request.getMethod())) {
			response.setStatusCode(HttpStatusCode.valueOf(HttpStatus.OK.value()));
			return Mono.empty();
		}
		Set<WebFluxHandlerInterceptor> handlerInterceptors = prepareInterceptors(exchange);
		// The first interceptor whose preHandle returns a Mono ends the request with that Mono;
		// later interceptors and the chain are not run, and no success, cancel or error hooks
		// fire.
		for (WebFluxHandlerInterceptor interceptor : handlerInterceptors) {
			Mono<Void> mono = interceptor.preHandle(exchange, handler);
			if (mono != null) {
				return mono;	
			}
		}
		Mono<Void> mono;
		if (Boolean.TRUE.equals(traceEnable)) {
			// doFirst runs on subscription, so the language saved by the base filter and the trace
			// id are set for this request only; doFinally clears them on completion, error or
			// cancel.
			mono = chain.filter(exchange)
					.doFirst(() -> {
						RequestContext.currentContext()
							.setAttribute(MessageHandler.Attribute.LANGUAGE, WebFluxHelper.Share.getLanguage(response));
                		MDC.put(traceKey, traceGenerator.getMdcTraceValue());
                	})
			        .doFinally(r -> {
			        	RequestContext.destroy();
			        	MDC.clear();
			        });
		} else {
			mono = chain.filter(exchange)
					.doFirst(() -> {
						RequestContext.currentContext()
							.setAttribute(MessageHandler.Attribute.LANGUAGE, WebFluxHelper.Share.getLanguage(response));
                	})
			        .doFinally(r -> {
			        	RequestContext.destroy();
			        });
		}
		// Each chosen interceptor hears how the chain ended, in the order they were registered.
		return mono
				.doOnSuccess(t -> {
					for (WebFluxHandlerInterceptor interceptor : handlerInterceptors) {
						interceptor.successHandle(exchange, handler);
					}
				})
				.doOnCancel(() -> {
					for (WebFluxHandlerInterceptor interceptor : handlerInterceptors) {
						interceptor.cancelHandle(exchange, handler);
					}
				})
				.doOnError(t -> {
					for (WebFluxHandlerInterceptor interceptor : handlerInterceptors) {
						interceptor.errorHandle(exchange, handler, t);
					}
				});
	}

	@Override
	protected WebFluxRequestFilter getFilter() {
		return this;
	}
	
	private Set<WebFluxHandlerInterceptor> prepareInterceptors(ServerWebExchange exchange) {
		Set<WebFluxHandlerInterceptor> candidates = new LinkedHashSet<>();
		ServerHttpRequest request = exchange.getRequest();
		String path = request.getPath().pathWithinApplication().value();
		for (WebFluxHandlerInterceptor interceptor : interceptors) {
			// Per request, an interceptor runs when the path matches its allow paths, where none
			// means all, and none of its skip paths.
			if (super.isAllowPath(interceptor.allowPaths(), path) && !super.isSkipPath(interceptor.skipPaths(), path)) {
				candidates.add(interceptor);
			}
		}
		return candidates;
	}

}
