/*
 * Reactive web filter that sets the configured CORS headers on every response, answers OPTIONS
 * requests with 200 directly, and runs handler interceptors around the downstream chain. The
 * setters build the configuration. afterPropertiesSet fills in defaults and drops interceptors
 * whose allow paths fail the filter's own path check, and each request then narrows the remaining
 * set by its path in prepareInterceptors. Around the chain, a request context holding the response
 * language is opened and then destroyed. When tracing is on, a trace value is also put in the
 * SLF4J MDC under traceKey and cleared at the end.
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

// ------------------------------------

public class WebFluxRequestFilter extends WebFluxFilterBase<WebFluxRequestFilter>
{
	
	// ------------------------------------
	
	private StringMap 							corsHeaders;
	/**
	 * Tracing runs only when this is Boolean.TRUE; null counts as off.
	 */
	private Boolean								traceEnable;
	private MdcTraceGenerator					traceGenerator;
	private String 								traceKey;
	/**
	 * Insertion-ordered, so interceptors are consulted in the order they were given, and
	 * duplicates collapse into one entry.
	 */
	private Set<WebFluxHandlerInterceptor>		interceptors;
	
	// ------------------------------------
	
	public WebFluxRequestFilter setCorsHeaders(StringMap corsHeaders) {
		// Null clears the headers; afterPropertiesSet later replaces null with an empty map.
		this.corsHeaders = corsHeaders != null ? new StringMap(corsHeaders) : null;
		return this;
	}
	
	public WebFluxRequestFilter setCorsHeader(final String key, final String value) {
		// Creates the map on first use, so single headers can be added without calling
		// setCorsHeaders first.
		if (corsHeaders == null) {
			corsHeaders = new StringMap();
		}
		corsHeaders.put(key, value);
		return this;
	}
	
	public WebFluxRequestFilter setTraceEnable(Boolean traceEnable) {
		this.traceEnable = traceEnable;
		return this;
	}
	
	public WebFluxRequestFilter setTraceGenerator(MdcTraceGenerator traceGenerator) {
		this.traceGenerator = traceGenerator;
		return this;
	}
	
	public WebFluxRequestFilter setTraceKey(String traceKey) {
		this.traceKey = traceKey;
		return this;
	}

	public WebFluxRequestFilter setInterceptors(WebFluxHandlerInterceptor... interceptors) {
		// A null or empty array leaves any interceptors set earlier unchanged instead of clearing
		// them.
		if (interceptors != null && interceptors.length != 0) {
			this.interceptors = new LinkedHashSet<>();
			for (WebFluxHandlerInterceptor interceptor : interceptors) {
				this.interceptors.add(interceptor);
			}
		}		
		return getFilter();
	}
	
	// ------------------------------------
	
	@Override
	@SuppressWarnings("unchecked")
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
				
		// Defaults are applied here so that preFilter and doFilter can iterate both collections
		// without null checks.
		this.interceptors = ObjectHelper.useOrDefault(this.interceptors, LinkedHashSet::new);
		this.corsHeaders  = ObjectHelper.useOrDefault(this.corsHeaders, StringMap::new);
		if (Boolean.TRUE.equals(traceEnable)) {
			this.traceKey       = ObjectHelper.useOrDefault(this.traceKey, "").trim();
			// A null or blank trace key ends up as "traceId" after trimming.
			this.traceKey       = ObjectHelper.useOrElse(!this.traceKey.isEmpty(), this.traceKey, "traceId");
			// Without a configured generator, each request gets a random 8-character alphanumeric
			// trace value.
			this.traceGenerator = ObjectHelper.useOrDefault(traceGenerator, () -> new MdcTraceGenerator() {
				@Override
				public String getMdcTraceValue() {
					return FrameworkHelper.randomAlphanumeric(8);
				}
			});
		}
		// Startup pruning: an interceptor with no allow paths is kept, and one with allow paths is
		// kept only if super.isAllowPaths accepts them. The request-time check in
		// prepareInterceptors still applies afterwards.
		Set<WebFluxHandlerInterceptor> candidates = new LinkedHashSet<>();
		for (WebFluxHandlerInterceptor interceptor : interceptors) {
			if (interceptor.allowPaths() == null || interceptor.allowPaths().isEmpty()
					|| super.isAllowPaths(interceptor.allowPaths())) {
				candidates.add(interceptor);
			}
		}
		interceptors = candidates;
	}

	// -----------------------------------------------------------------------------------------------
	
	@Override
	protected void preFilter(ServerWebExchange exchange) {
		ServerHttpResponse response = exchange.getResponse();
		// Headers are set rather than added, so a configured value replaces any existing header of
		// the same name.
		for (Map.Entry<String, String> entry : corsHeaders.entrySet()) {
			response.getHeaders().set(entry.getKey(), entry.getValue());
		}	
	}
	
	@Override
	protected Mono<Void> doFilter(ServerWebExchange exchange, WebFilterChain chain, Object handler) {
		ServerHttpRequest request  = exchange.getRequest();
		ServerHttpResponse response = exchange.getResponse();
		// If Method OPTIONS, return status OK
		if (HttpMethod.OPTIONS.equals(request.getMethod())) {
			// Preflight requests end here with 200 and an empty body; no interceptor and no
			// downstream filter runs.
			response.setStatusCode(HttpStatusCode.valueOf(HttpStatus.OK.value()));
			return Mono.empty();
		}
		Set<WebFluxHandlerInterceptor> interceptors = prepareInterceptors(exchange); 
		// The first interceptor whose preHandle returns a non-null Mono decides the response: that
		// Mono is returned, and neither later interceptors nor the chain run.
		for (WebFluxHandlerInterceptor interceptor : interceptors) {
			Mono<Void> result = interceptor.preHandle(exchange, handler);
			if (result != null) {
				return result;
			}
		}
		Mono<Void> mono;
		if (Boolean.TRUE.equals(traceEnable)) {
			mono = chain
			.filter(exchange)
			.doFirst(() -> {
				// doFirst runs when the chain is subscribed, so the language and trace value are
				// in place before downstream work starts. doFinally removes them however the
				// request ends: completion, error or cancel.
				RequestContext.currentContext().setAttribute(
	    			MessageHandler.Attribute.LANGUAGE, 
	    			WebFluxHelper.Share.getLanguage(response)
				);
		    	MDC.put(traceKey, traceGenerator.getMdcTraceValue());			
			})
			.doFinally(r -> {
				RequestContext.destroy();
				MDC.clear();
			});
		} else {
			mono = chain
			.filter(exchange)
			.doFirst(() -> 
		    	RequestContext.currentContext().setAttribute(
		    			MessageHandler.Attribute.LANGUAGE, 
		    			WebFluxHelper.Share.getLanguage(response)
		    	)
			)
			.doFinally(r -> RequestContext.destroy());
		}
		// The request-specific interceptor set gets the success, cancel or error callback that
		// matches how the chain's Mono terminates.
		return mono
		.doOnSuccess(t -> {
			for (WebFluxHandlerInterceptor interceptor : interceptors) {
				interceptor.successHandle(exchange, handler);
			}
		})
		.doOnCancel(() -> {
			for (WebFluxHandlerInterceptor interceptor : interceptors) {
				interceptor.cancelHandle(exchange, handler);
			}
		})
		.doOnError(t -> {
			for (WebFluxHandlerInterceptor interceptor : interceptors) {
				interceptor.errorHandle(exchange, handler, t);
			}
		});
		
	}
	
	/**
	 * Returns this, so setInterceptors and the other chained setters keep the concrete type.
	 */
	@Override
	protected WebFluxRequestFilter getFilter() {
		return this;
	}
	
	// -----------------------------------------------------------------------------------------------
	
	private Set<WebFluxHandlerInterceptor> prepareInterceptors(ServerWebExchange exchange) {	
		// Keeps an interceptor only when the request path within the application passes its allow
		// paths and is not caught by its skip paths; configured order is preserved.
		Set<WebFluxHandlerInterceptor> candidates = new LinkedHashSet<>();
		ServerHttpRequest request = exchange.getRequest();
		String path = request.getPath().pathWithinApplication().value();
		for (WebFluxHandlerInterceptor interceptor : interceptors) {
			if (super.isAllowPath(interceptor.allowPaths(), path) && !super.isSkipPath(interceptor.skipPaths(), path)) {
				candidates.add(interceptor);
			}
		}
		return candidates;
	}
		
	// -----------------------------------------------------------------------------------------------

}
// ------------------------------------
