/*
 * WebFlux filter that writes configured CORS headers to the response, answers OPTIONS requests
 * with 200 and an empty body, and runs path-matched WebFluxHandlerInterceptors around the rest of
 * the chain. The chained setters must run before afterPropertiesSet, which fills in defaults and
 * keeps only the interceptors whose allowed paths match the filter's own. For each request,
 * subscribing to the chain stores the response language in RequestContext and, when tracing is on,
 * a trace value in the MDC. Both are cleared when the stream ends, and each interceptor is
 * notified of success, cancel or error.
 */
package net.alsazo.springboot.filter;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.interceptor.WebFluxHandlerInterceptor;
import net.alsazo.springboot.message.MessageHandler;
import net.alsazo.springboot.util.WebFluxUtil;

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
	 * Supplies the per-request trace value placed in the MDC; when tracing is on and none is set,
	 * it defaults to 8 random alphanumeric characters.
	 */
	public static interface TraceGenerator {
		String generateTraceValue();
	}
	
	private Map<String, String> 				corsHeaders;
	private Boolean 							traceEnable;
	private TraceGenerator 						traceGenerator;
	private String 								traceKey;
	private Set<WebFluxHandlerInterceptor>		interceptors;
	
	/**
	 * Replaces the whole map with a copy; passing null empties it.
	 */
	public ReactiveRequestFilter setCORSHeaders(Map<String, String> headers) {
		if (headers != null) {
			this.corsHeaders = new HashMap<>(headers);
		} else {
			this.corsHeaders = new HashMap<>();
		}
		return this;
	}
	
	/**
	 * Adds or overwrites one header, creating the map on demand so this call can come before or
	 * after setCORSHeaders.
	 */
	public ReactiveRequestFilter setCORSHeader(String key, String value) {
		if (this.corsHeaders == null) {
			this.corsHeaders = new HashMap<>();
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
	
	/**
	 * Duplicates collapse and first-seen order is kept; a null or empty call leaves any earlier
	 * set unchanged instead of clearing it.
	 */
	public ReactiveRequestFilter setInterceptors(WebFluxHandlerInterceptor ... interceptors) {
		if (interceptors != null && interceptors.length != 0) {
			this.interceptors = new LinkedHashSet<>();
			for (WebFluxHandlerInterceptor interceptor : interceptors) {
				this.interceptors.add(interceptor);
			}
		}
		return getFilter();
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// Nulls become empty collections so preFilter and doFilter can iterate without null
		// checks.
		if (interceptors == null) {
			interceptors = new LinkedHashSet<>();
		}
		if (corsHeaders == null) {
			corsHeaders = new HashMap<>();
		}
		if (Boolean.TRUE.equals(traceEnable)) {
			// A null or blank key, for example "  ", falls back to "traceId".
			traceKey = traceKey != null ? traceKey.trim() : "";
			if (traceKey.isEmpty()) {
				traceKey = "traceId";
			}
			if (traceGenerator == null) {
				traceGenerator = () -> RandomStringUtils.randomAlphanumeric(8);
			}
		}
		// Interceptors are filtered here, once, against the filter's allowed paths, so per-request
		// matching only checks the ones that remain.
		Set<WebFluxHandlerInterceptor> candidates = new LinkedHashSet<>();
		for (WebFluxHandlerInterceptor interceptor : interceptors) {
			if (super.isMatchPath(super.getAllowPaths(), interceptor.allowPaths())) {
				candidates.add(interceptor);
			}
		}
		interceptors = candidates;
		super.afterPropertiesSet();
	}

	// override //
	
	@Override
	protected void preFilter(ServerWebExchange exchange) {
		// cors header
		ServerHttpResponse response = exchange.getResponse();
		for (Map.Entry<String, String> entry : corsHeaders.entrySet()) {
			response.getHeaders().set(entry.getKey(), entry.getValue());
		}
	}
	
	@Override
	protected Mono<Void> doFilter(ServerWebExchange exchange, WebFilterChain chain, Object handler) {
		ServerHttpRequest request 	= exchange.getRequest();
		ServerHttpResponse response = exchange.getResponse();
        // Preflight requests end here with status 200, skipping the interceptors and the rest of
        // the chain.
        if (HttpMethod.OPTIONS.equals(request.getMethod())) {
        	response.setStatusCode(HttpStatus.OK);
        	// clear share data
    		WebFluxUtil.Share.clear(exchange.getResponse());
            return Mono.empty();
        } 
        // interceptors
        Set<WebFluxHandlerInterceptor> handlerInterceptors = prepareInterceptors(exchange);
        for (WebFluxHandlerInterceptor interceptor : handlerInterceptors) {
        	// A non-null Mono from preHandle short-circuits: it becomes the result, and later
        	// interceptors and the chain are skipped.
        	Mono<Void> mono = interceptor.preHandle(exchange, handler);
        	if (mono != null) {
        		// clear share data
        		WebFluxUtil.Share.clear(exchange.getResponse());
        		return mono;
        	}
        }
        // next
        Mono<Void> mono;
        if (Boolean.TRUE.equals(traceEnable)) {
        	// The context is set on subscribe rather than when the Mono is built, so it is in
        	// place when the chain runs; doFinally destroys it on completion, error or cancel.
        	mono = chain.filter(exchange)
        				.doOnSubscribe(t -> {
        					RequestContext.currentContext()
    	  								  .setAttribute(
    	  								   MessageHandler.Attribute.LANGUAGE,
    	  								   WebFluxUtil.Share.getLanguage(response)
    	  								  );
        					// Each subscription generates a fresh trace value under traceKey.
        					MDC.put(traceKey, traceGenerator.generateTraceValue());
        				})
        				.doFinally(r -> {
        					RequestContext.destroy();
        					// Clears every MDC entry, not only the trace key.
        					MDC.clear();
        				});
        
        } else {
        	mono = chain.filter(exchange)
			        	.doOnSubscribe(t -> RequestContext.currentContext()
		 								   			      .setAttribute(
		 								   			    		  MessageHandler.Attribute.LANGUAGE,
		 								   			    		  WebFluxUtil.Share.getLanguage(response)
		 								   			      ))
			        	.doFinally(r -> RequestContext.destroy());
        }
        // The callbacks loop over the per-request set computed above, in its order, so only
        // interceptors that matched this path are notified.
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
	protected ReactiveRequestFilter getFilter() {
		return this;
	}
	
	// private //
	
	private Set<WebFluxHandlerInterceptor> prepareInterceptors(ServerWebExchange exchange) {
		// An interceptor is kept only when its allowed paths match the request path and its skip
		// paths, if present, do not; null skip paths skip nothing. The path excludes the context
		// path.
		Set<WebFluxHandlerInterceptor> candidates = new LinkedHashSet<>();
		ServerHttpRequest request = exchange.getRequest();
		String path = request.getPath().pathWithinApplication().value();
		for (WebFluxHandlerInterceptor interceptor : interceptors) {
			if (!super.isMatchPath(interceptor.allowPaths(), path) ||
				(interceptor.skipPaths() != null && super.isMatchPath(interceptor.skipPaths(), path))) {
				continue;
			}
			candidates.add(interceptor);
		}
		return candidates;
	}
	
}
