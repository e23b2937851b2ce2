package net.alsazo.springboot.filter;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.generator.MdcTraceGenerator;
import net.alsazo.springboot.interceptor.WebFluxHandlerInterceptor;
import net.alsazo.springboot.message.MessageHandler;
import net.alsazo.springboot.util.WebFluxUtil;

import org.apache.commons.lang3.RandomStringUtils;
import org.jboss.logging.MDC;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * Implementation of {@link WebFluxFilterBase} to filter all request.<br/>
 * Beside of smart filter configuration, it can be used to handle CORS response header, as well as MDC trace Id.<br/>
 * It also removes RequestContext object associated to current Thread when filter process is completed.
 */
public class WebFluxRequestFilter extends WebFluxFilterBase<WebFluxRequestFilter> {
	
	private Map<String, String> corsHeaders;
	private Boolean traceEnable;
	private MdcTraceGenerator traceGenerator;
	private String traceKey;
	private Set<WebFluxHandlerInterceptor> interceptors;
	
	/**
	 * Set CORS response headers. If method is not invoked or called with parameter null, then no CORS response header added
	 * @param headers
	 * @return
	 */
	public WebFluxRequestFilter setCorsHeaders(Map<String, String> headers) {
		// The map is copied, so later changes to the caller's map have no effect. Null leaves an
		// empty map, which means no CORS headers.
		if (headers != null)
			this.corsHeaders = new HashMap<>(headers);
		else
			this.corsHeaders = new HashMap<>();
		return this;
	}
	
	/**
	 * Set CORS response headers with single value.<br/>
	 * If only one CORS response header is needed, then use this method instead of {@link #setCorsHeaders(java.util.Map)}.<br/>
	 * If used to define all CORS response headers, then this method must be called successively, for each response header.
	 * @param key Key
	 * @param value
	 * @return
	 */
	public WebFluxRequestFilter setCORSHeader(String key, String value) {
		// Adds to whatever is already set. A later setCorsHeaders call replaces these entries.
		if (corsHeaders == null)
			corsHeaders = new HashMap<>();
		corsHeaders.put(key, value);
		return this;
	}
	
	/**
	 * Enable MDC trace Id (Mapped Diagnostic Context). If not set, default to false
	 * @param traceEnable
	 * @return
	 */
	public WebFluxRequestFilter setTraceEnable(Boolean traceEnable) {
		this.traceEnable = traceEnable;
		return this;
	}
	
	/**
	 * Set MdcTraceGenerator. If MDC trace Id is used and this property is not set, a random alphanumeric generator is used
	 * @param traceGenerator
	 * @return
	 */
	public WebFluxRequestFilter setTraceGenerator(MdcTraceGenerator traceGenerator) {
		this.traceGenerator = traceGenerator;
		return this;
	}
	
	/**
	 * Set MDC key, if not set, default to "traceId". This key is used to pass the value returned by MdcTraceGenerator.
	 * @param traceKey
	 * @return
	 */
	public WebFluxRequestFilter setTraceKey(String traceKey) {
		this.traceKey = traceKey;
		return this;
	}
	
	/**
	 * Set interceptor
	 * @param interceptors
	 * @return
	 */
	public WebFluxRequestFilter setInterceptors(WebFluxHandlerInterceptor... interceptors) {
		// Null or empty input leaves any earlier interceptors in place. Duplicates are kept only
		// once, in first-seen order.
		if (interceptors != null && interceptors.length != 0) {
			this.interceptors = new LinkedHashSet<>();
			for (WebFluxHandlerInterceptor interceptor : interceptors)
				this.interceptors.add(interceptor);
		}
		return getFilter();
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		if (interceptors == null)
			interceptors = new LinkedHashSet<>();
		if (corsHeaders == null)
			corsHeaders = new HashMap<>();
        // Trace defaults are filled in only when tracing is on; otherwise traceKey and
        // traceGenerator stay as given, and doFilter never reads them. A blank key such as "  "
        // becomes "traceId", and the default generator yields 8 random alphanumeric characters.
        if (Boolean.TRUE.equals(traceEnable)) {
            traceKey = traceKey != null ? traceKey.trim() : "";
            if (traceKey.isEmpty()) 
            	traceKey = "traceId";
            if (traceGenerator == null) {
            	traceGenerator = () -> RandomStringUtils.randomAlphanumeric(8);
            }
        }
        // Interceptors whose allow paths do not match this filter's allow paths are dropped once,
        // here, so each request only checks the concrete path. Insertion order is kept.
        Set<WebFluxHandlerInterceptor> candidates = new LinkedHashSet<>();
        for (WebFluxHandlerInterceptor interceptor : interceptors) {
        	if (super.isMatchPath(super.getAllowPaths(), interceptor.allowPaths()))
        		candidates.add(interceptor);
        }
        interceptors = candidates;
		super.afterPropertiesSet();
	}
	
	/**
	 * Pre-filter implementation
	 */
	@Override
	protected void preFilter(ServerWebExchange exchange) {
		ServerHttpResponse response = exchange.getResponse();
		for (Map.Entry<String, String> entry : corsHeaders.entrySet())
			response.getHeaders().set(entry.getKey(), entry.getValue());
	}
	
	/**
	 * Do-filter implementation
	 */
	@Override
	protected Mono<Void> doFilter(ServerWebExchange exchange, WebFilterChain chain, Object handler) {
        ServerHttpRequest request = exchange.getRequest();
        ServerHttpResponse response = exchange.getResponse();
        // OPTIONS requests get 200 with an empty body and never reach the chain or any
        // interceptor.
        if (HttpMethod.OPTIONS.equals(request.getMethod())) {
            response.setStatusCode(HttpStatusCode.valueOf(HttpStatus.OK.value()));
            WebFluxUtil.Share.clear(exchange.getResponse());
        	return Mono.empty();
        }
        // The set is chosen once per request, so preHandle and the later success, cancel and error
        // hooks all run for the same interceptors, in registration order.
        Set<WebFluxHandlerInterceptor> handlerInterceptors = prepareInterceptors(exchange);
        for (WebFluxHandlerInterceptor interceptor : handlerInterceptors) {
        	Mono<Void> mono = interceptor.preHandle(exchange, handler);
        	// A non-null Mono from preHandle replaces the whole chain. Later interceptors are not
        	// asked, and no success, cancel or error hook runs for any of them.
        	if (mono != null) {
        		WebFluxUtil.Share.clear(exchange.getResponse());
        		return mono;
        	}
        }
        Mono<Void> mono;
        if (Boolean.TRUE.equals(traceEnable)) {
            mono = chain.filter(exchange)
            	.doFirst(() -> {
            		RequestContext.currentContext().setAttribute(MessageHandler.Attribute.LANGUAGE, WebFluxUtil.Share.getLanguage(response));
            		MDC.put(traceKey, traceGenerator.getMdcTraceValue());
            	})
            	.doFinally(r -> {
            		RequestContext.destroy();
            		MDC.clear();
            	});
        } else {
        	mono = chain.filter(exchange)
	            .doFirst(() -> RequestContext.currentContext().setAttribute(MessageHandler.Attribute.LANGUAGE, WebFluxUtil.Share.getLanguage(response)))
	            .doFinally(r -> RequestContext.destroy());
        }
        // These hooks sit downstream of doFinally, so Reactor runs them before the cleanup there,
        // while RequestContext still holds the request's attributes.
        return mono
        	.doOnSuccess(t -> {
        		for (WebFluxHandlerInterceptor interceptor : handlerInterceptors)
        			interceptor.successHandle(exchange, handler);
        	})
        	.doOnCancel(() -> {
        		for (WebFluxHandlerInterceptor interceptor : handlerInterceptors)
        			interceptor.cancelHandle(exchange, handler);
        	})
        	.doOnError(t -> {
        		for (WebFluxHandlerInterceptor interceptor : handlerInterceptors)
        			interceptor.errorHandle(exchange, handler, t);
        	});
	}
	
	@Override
	protected WebFluxRequestFilter getFilter() {
		return this;
	}
	
	private Set<WebFluxHandlerInterceptor> prepareInterceptors(ServerWebExchange exchange) {
		Set<WebFluxHandlerInterceptor> candidates = new LinkedHashSet<>();
		ServerHttpRequest request = exchange.getRequest();
		// Matched against the path within the application, so the context path is not part of the
		// pattern.
		String path = request.getPath().pathWithinApplication().value();
        for (WebFluxHandlerInterceptor interceptor : interceptors) {
        	if (super.isMatchPath(interceptor.allowPaths(), path)
        			&& (interceptor.skipPaths() == null || !super.isMatchPath(interceptor.skipPaths(), path))) {
        		candidates.add(interceptor);
        	}
        }
        return candidates;
	}
	
}
