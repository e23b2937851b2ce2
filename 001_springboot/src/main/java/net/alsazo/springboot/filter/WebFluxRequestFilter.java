/*
 * Concrete WebFlux filter that adds configured CORS headers to every response and answers OPTIONS
 * requests itself. It also wraps the controller call with per-path interceptors and a request
 * context. afterPropertiesSet fills defaults, keeps only interceptors whose allow patterns overlap
 * the filter's own, and then runs the base setup. At request time the base class calls preFilter
 * for the headers, and calls doFilter for allowed, non-skipped paths. prepareInterceptors then
 * narrows the set to the exact request path before the preHandle, success, cancel and error
 * callbacks run.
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

public class WebFluxRequestFilter extends WebFluxFilterBase<WebFluxRequestFilter> {

	/**
	 * Maps header name to value; preFilter sets each entry on every response, replacing any
	 * existing value under the same name.
	 */
	private StringMap corsHeaders;
	private Boolean traceEnable;
	private MdcTraceGenerator traceGenerator;
	private String traceKey;
	/**
	 * LinkedHashSet keeps interceptors in registration order, which is the order in which
	 * preHandle and the completion callbacks run.
	 */
	private Set<WebFluxHandlerInterceptor> interceptors;
	
	/**
	 * Set CORS Headers
	 * @param corsHeaders CORS Headers
	 * @return this
	 */
	public WebFluxRequestFilter setCorsHeaders(StringMap corsHeaders) {
		this.corsHeaders = corsHeaders != null ? new StringMap(corsHeaders) : null;
		return this;
	}
	
	/**
	 * Set CORS Header
	 * @param key Header key
	 * @param value Header value
	 * @return this
	 */
	public WebFluxRequestFilter setCorsHeader(String key, String value) {
		// Adds to the existing map, so several calls accumulate headers, whereas setCorsHeaders
		// replaces the whole map.
		if (corsHeaders == null) {
			corsHeaders = new StringMap();
		}
		corsHeaders.put(key, value);
		return this;
	}
	
	/**
	 * Apakah semua log berdasarkan request yang sama akan memiliki ID yang sama<br>
	 * Insert trace key ke dalam MDC, cocok untuk log berbasis json, misal logstash
	 * @param traceEnable traceEnable
	 * @return this
	 */
	public WebFluxRequestFilter setTraceEnable(Boolean traceEnable) {
		this.traceEnable = traceEnable;
		return this;
	}
	
	/**
	 * Set custom trace id generator
	 * @param traceGenerator MdcTraceGenerator
	 * @return this
	 */
	public WebFluxRequestFilter setTraceGenerator(MdcTraceGenerator traceGenerator) {
		this.traceGenerator = traceGenerator;
		return this;
	}
	
	/**
	 * Set nama key untuk trace
	 * @param traceKey traceKey
	 * @return this
	 */
	public WebFluxRequestFilter setTraceKey(String traceKey) {
		this.traceKey = traceKey;
		return this;
	}
	
	/**
	 * Set Interceptors (cek juga setAllowPaths)<br>
	 * @param interceptors interceptors
	 * @return this
	 * @see WebFluxHandlerInterceptor
	 * @see WebFluxFilterBase#setAllowPaths(String...)
	 */
	public WebFluxRequestFilter setInterceptors(WebFluxHandlerInterceptor...interceptors) {
		// Null or empty input leaves the earlier set unchanged.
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
		interceptors = ObjectHelper.useOrDefault(interceptors, LinkedHashSet::new);
		corsHeaders = ObjectHelper.useOrDefault(corsHeaders, StringMap::new);
		if (Boolean.TRUE.equals(traceEnable)) {
			// A missing or blank key becomes empty after trim and is then replaced with "traceId";
			// for example, " " becomes "traceId" and " reqId " becomes "reqId".
			traceKey = ObjectHelper.useOrDefault(traceKey, "").trim();
			traceKey = ObjectHelper.useOrElse(!traceKey.isEmpty(), traceKey, "traceId");
			// The outer lambda supplies the default, and the inner one is the generator itself,
			// returning 8 random alphanumeric characters on each call.
			traceGenerator = ObjectHelper.useOrDefault(traceGenerator, () -> () -> FrameworkHelper.randomAlphanumeric(8));
		}
		// cek available interceptors
		Set<WebFluxHandlerInterceptor> candidates = new LinkedHashSet<>();
		for (WebFluxHandlerInterceptor interceptor : interceptors) {
			// This runs before super.afterPropertiesSet, so getAllowPaths is still null if
			// setAllowPaths was never called, and then no interceptor is kept. An interceptor with
			// null allowPaths is kept whenever the filter has allow paths.
			if (super.isMatchPath(super.getAllowPaths(), interceptor.allowPaths())) {
				candidates.add(interceptor);
			}
		}
		interceptors = candidates;
		// Base setup runs last, after the interceptor set is final.
		super.afterPropertiesSet();
	}

	@Override
	protected void preFilter(ServerWebExchange exchange) {
		ServerHttpResponse response = exchange.getResponse();
		// Headers
		for (Map.Entry<String, String> entry : corsHeaders.entrySet()) {
			response.getHeaders().set(entry.getKey(), entry.getValue());
		}		
	}
	
	@Override
	protected Mono<Void> doFilter(ServerWebExchange exchange, WebFilterChain chain, Object handler) {
		ServerHttpRequest request	= exchange.getRequest();
		ServerHttpResponse response	= exchange.getResponse();
		
		// OPTIONS requests get 200 with the CORS headers already set, and they never reach the
		// controller or the interceptors.
		if (HttpMethod.OPTIONS.equals(request.getMethod())) {
			response.setStatusCode(HttpStatusCode.valueOf(HttpStatus.OK.value()));
			WebFluxHelper.Share.clear(exchange.getResponse()); // Share Attributes harus dihapus
			return Mono.empty();
		}
		Set<WebFluxHandlerInterceptor> handlerInterceptors = prepareInterceptors(exchange);
		// Interceptors run in order. The first non-null Mono from preHandle becomes the response,
		// and the remaining interceptors and all completion callbacks are not run.
		for (WebFluxHandlerInterceptor interceptor : handlerInterceptors) {
			Mono<Void> mono = interceptor.preHandle(exchange, handler); 
			if (mono != null) {
				WebFluxHelper.Share.clear(exchange.getResponse()); // Share Attributes harus dihapus
				return mono;
			}
		}
		Mono<Void> mono;
		if (Boolean.TRUE.equals(traceEnable)) {
			// doFirst runs at subscription, before the downstream chain, so the language and trace
			// ID are in place for the controller; doFinally removes them whatever the outcome.
			mono = chain.filter(exchange)
				.doFirst(() -> {
					RequestContext.currentContext()
						.setAttribute(MessageHandler.Attribute.LANGUAGE, WebFluxHelper.Share.getLanguage(response));
					// Each request gets a fresh value from the generator under traceKey.
					MDC.put(traceKey, traceGenerator.getMdcTraceValue());
				})
				.doFinally(r -> {
					RequestContext.destroy();
					MDC.clear();
				});
		}
		else {
			mono = chain.filter(exchange)
				.doFirst(() -> {
					RequestContext.currentContext()
						.setAttribute(MessageHandler.Attribute.LANGUAGE, WebFluxHelper.Share.getLanguage(response));
				})
				.doFinally(r -> RequestContext.destroy());
		}
		
		// The completion callbacks go to every interceptor chosen for this request, all of which
		// got past preHandle.
		return mono
			.doOnSuccess(t -> {
				// No interceptors jika pre-filter mengeluarkan result sebelum Controller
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
			if (
				super.isMatchPath(interceptor.allowPaths(), path) &&
				(interceptor.skipPaths() == null || !super.isMatchPath(interceptor.skipPaths(), path))
			) {
				candidates.add(interceptor);
			}
		}
		return candidates;
	}	
}
