/*
 * Base for WebFlux filters that decides, per request, whether to run a subclass's doFilter or pass
 * the exchange straight down the chain. Settings are made through chaining setters that return
 * getFilter(). afterPropertiesSet must run before the first request, because filter throws
 * otherwise. On each request, filter stores the start time and language in WebFluxHelper.Share and
 * calls preFilter. It then applies the allow-path test and, when the handler reads the body,
 * replays it. Finally onProcess applies the skip-path test.
 */
package net.alsazo.springboot.filter;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.WebFluxHelper;
import net.alsazo.springboot.object.StringSet;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.Assert;
import org.springframework.web.reactive.result.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public abstract class WebFluxFilterBase<T extends WebFilter> implements WebFilter, InitializingBean {

	/**
	 * Set only by afterPropertiesSet, and checked by filter on every request.
	 */
	private boolean initialized = false;
	
	private final AntPathMatcher antPathMatcher = new AntPathMatcher();
	/**
	 * Null until setAllowPaths gets a non-empty array; afterPropertiesSet passes it through
	 * ObjectHelper.useOrDefault with a new StringSet, and an empty set matches no path in
	 * isMatchPath.
	 */
	private StringSet allowPaths;
	private StringSet skipPaths;
	private RequestMappingHandlerMapping handlerMapping;
	private Boolean enableTimeResult;
	
	/**
	 * Set allow paths (support ant path match pattern)<br>
	 * Jika method - url di HandlerMapping tidak ada di allowPaths, maka request-response tidak akan di-filter
	 * @param allowPaths allow paths
	 * @return this
	 */
	public T setAllowPaths(String... allowPaths) {
		// A null or empty array keeps the earlier value, while a non-empty one replaces the whole
		// set rather than adding to it.
		if (allowPaths != null && allowPaths.length != 0) {
			this.allowPaths = new StringSet();
			for (String allowPath : allowPaths) {
				this.allowPaths.add(allowPath);
			}			
		}
		return getFilter();
	}
	
	/**
	 * Set skip paths (support ant path match pattern)<br>
	 * Jika URL request masuk di skipPaths, maka request-response tidak akan di-filter<br>
	 * @param skipPaths skip paths
	 * @return this
	 */
	public T setSkipPaths(String... skipPaths) {
		if (skipPaths != null && skipPaths.length != 0) {
			this.skipPaths = new StringSet();
			for (String skipPath : skipPaths) {
				this.skipPaths.add(skipPath);
			}
		}
		return getFilter();
	}
	
	/**
	 * Set HandlerMapping, wajib ada<br/>
	 * @param handlerMapping HandlerMapping
	 * @return this
	 */
	public T setHandlerMapping(RequestMappingHandlerMapping handlerMapping) {
		this.handlerMapping = handlerMapping;
		return getFilter();
	}
	
	/**
	 * Set HandlerMapping dari ApplicationContext (dicari dari bean RequestMappingHandlerMapping)<br/>
	 * @param applicationContext ApplicationContext
	 * @return this
	 */
	public T setHandlerMapping(ApplicationContext applicationContext) {
		handlerMapping = applicationContext.getBean(RequestMappingHandlerMapping.class);
		return getFilter();
	}
	
	/**
	 * Apakah hasil response disertai dengan info waktu eksekusi<br>
	 * Default true
	 * @param enableTimeResult enableTimeResult jika null default TRUE
	 * @return this
	 */
	public T setEnableTimeResult(Boolean enableTimeResult) {
		this.enableTimeResult = enableTimeResult;
		return getFilter();
	}
	
	@Override
	public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
		// The start time is stored only when the flag is exactly TRUE, so null counts as off.
		if (Boolean.TRUE.equals(enableTimeResult)) {
			WebFluxHelper.Share.setStart(exchange.getResponse(), System.nanoTime());
		}
		WebFluxHelper.Share.setLanguage(exchange);
		// Throws when afterPropertiesSet has not run, since preFilter and the path tests depend on
		// the defaults it sets.
		initialized();
		// preFilter runs for every request, whether or not its path is in allowPaths.
		preFilter(exchange);
		
		Mono<Void> mono = Mono.empty();
		if (isMatchPath(allowPaths, exchange.getRequest().getPath().pathWithinApplication().value())) {
			// The handler is looked up before any filtering, so doFilter and subclass interceptors
			// receive the controller method chosen for this request.
			Object handler = WebFluxHelper.getContent(handlerMapping.getHandler(exchange));
			Boolean isReactiveResponse = FrameworkHelper.isResponseWritable(handler);
			WebFluxHelper.Share.setReactive(exchange.getResponse(), Boolean.TRUE.equals(isReactiveResponse));
			Boolean isReactiveRequest = FrameworkHelper.isRequestReadable(handler);
			if (Boolean.TRUE.equals(isReactiveRequest)) {
				// The body is read fully into a byte array first, and the decorator replays those
				// bytes from getBody, because a reactive request body can be consumed only once
				// and the handler still needs it.
				mono = WebFluxHelper.onRequestBody(exchange.getRequest()).flatMap(bytes -> {
					ServerHttpRequestDecorator decorator = new ServerHttpRequestDecorator(exchange.getRequest()) {
						@Override
						public Flux<DataBuffer> getBody() {
							// An empty body becomes an empty Flux rather than a zero-length
							// buffer.
							if (bytes.length > 0) {
								DataBufferFactory dataBufferFactory = exchange.getResponse().bufferFactory();
					            return Flux.just(dataBufferFactory.wrap(bytes));
							}
							return Flux.empty();
					    }
				    };
					return onProcess(exchange.mutate().request(decorator).build(), chain, handler);
				});
			}
			else {
				mono = onProcess(exchange, chain, handler);
			}
		}
		else {
			mono = chain.filter(exchange);
		}
		return mono;
	} 
	
	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(handlerMapping, "handlerMapping is required");
		// Unset values pass through ObjectHelper.useOrDefault, giving empty path sets and a TRUE
		// time-result flag.
		allowPaths = ObjectHelper.useOrDefault(allowPaths, StringSet::new);
		skipPaths = ObjectHelper.useOrDefault(skipPaths, StringSet::new);
		enableTimeResult = ObjectHelper.useOrDefault(enableTimeResult, Boolean.TRUE);		
		initialized = true;
	}
	
	protected abstract T getFilter();
	
	protected abstract void preFilter(ServerWebExchange exchange);
	
	protected abstract Mono<Void> doFilter(ServerWebExchange exchange, WebFilterChain chain, Object handler);
	
	protected StringSet getAllowPaths() {
		return allowPaths;
	}
	
	protected StringSet getSkipPaths() {
		return skipPaths;
	}

	/**
	 * With null bases every path matches, but with an empty set none does because the loop finds
	 * nothing, so an empty skip set skips nothing.
	 */
	protected boolean isMatchPath(StringSet bases, String path) {
		if (bases == null) {
			return true;
		}
		for (String base : bases) {
			if (antPathMatcher.match(base, path)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when any of paths matches a pattern in bases; null bases give false, but null paths
	 * give true. Subclasses use it to compare an interceptor's patterns with the filter's allow
	 * patterns.
	 */
	protected boolean isMatchPath(StringSet bases, StringSet paths) {
		if (bases == null) {
			return false;
		}
		if (paths == null) {
			return true;
		}
		for (String path : paths) {
			if (isMatchPath(bases, path)) {
				return true;
			}	
		}
		return false;
	}
	
	private Mono<Void> onProcess(ServerWebExchange exchange, WebFilterChain chain, Object handler) {
		Mono<Void> mono;
		// Skip patterns are tested only after the allow test has passed, so a path in both sets
		// goes down the chain without doFilter.
		if (!isMatchPath(skipPaths, exchange.getRequest().getPath().pathWithinApplication().value())) {
			mono = doFilter(exchange, chain, handler);
		}
		else {
			mono = chain.filter(exchange);
		}
		return mono;
	}
	
	private void initialized() {
		if (!initialized) {
			throw ErrorHelper.exception(getFilter().getClass().getName() + " not initialized; call initialize() before using it");
		}
	}
}
