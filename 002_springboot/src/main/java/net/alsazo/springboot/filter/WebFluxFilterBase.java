package net.alsazo.springboot.filter;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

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
import org.springframework.util.PathMatcher;
import org.springframework.web.reactive.result.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.server.MethodNotAllowedException;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 
 * Base WebFlux Filter
 * 
 * @param <T> Filter Object
 * 
 */
public abstract class WebFluxFilterBase<T extends WebFilter> implements WebFilter, InitializingBean {

	/**
	 * Set only at the end of afterPropertiesSet(). filter() checks it, so a filter used before
	 * initialization throws instead of running with null defaults.
	 */
	private boolean initialized = false;
		
	private PathMatcher pathMatcher;
	private StringSet allowPaths;
	private StringSet skipPaths;
	
	private RequestMappingHandlerMapping handlerMapping;
	
	private Boolean resultTimeEnable;
	private TimeUnit resultTimeUnit;
	
	/**
	 * Sets path matcher object
	 * @param pathMatcher object
	 * @return self
	 */
	public T setPathMatcher(PathMatcher pathMatcher) {
		this.pathMatcher = pathMatcher;
		return getFilter();
	}
	
	/**
	 * Set allowed paths
	 * @param allowPaths allowed paths
	 * @return self
	 */
	public T setAllowPaths(String... allowPaths) {
		// Null or empty input keeps the current set. A non-empty call replaces the set rather than
		// adding to it.
		if (allowPaths != null && allowPaths.length != 0) {
			this.allowPaths = new StringSet();
			for (String allowPath : allowPaths) {
				this.allowPaths.add(allowPath);
			}	
		}
		return getFilter();
	}
	
	/**
	 * Set skipped paths
	 * @param skipPaths skipped paths
	 * @return self
	 */
	public T setSkipPaths(String... skipPaths) {
		// Same rule as allowPaths: null or empty input keeps the current set, otherwise the set is
		// replaced.
		if (skipPaths != null && skipPaths.length != 0) {
			this.skipPaths = new StringSet();
			for (String skipPath : skipPaths) {
				this.skipPaths.add(skipPath);
			}
		}
		return getFilter();
	}
	
	/**
	 * Sets handler mapping
	 * @param handlerMapping object
	 * @return self
	 */
	public T setHandlerMapping(RequestMappingHandlerMapping handlerMapping) {
		this.handlerMapping = handlerMapping;
		return getFilter();
	}
	
	/**
	 * Sets handler mapping
	 * @param applicationContext application context
	 * @return self
	 */
	public T setHandlerMapping(ApplicationContext applicationContext) {
		this.handlerMapping = FrameworkHelper.getBean(applicationContext, RequestMappingHandlerMapping.class);
		return getFilter();
	}
	
	/**
	 * Sets is result time enable
	 * @param resultTimeEnable status
	 * @return self
	 */
	public T setResultTimeEnable(Boolean resultTimeEnable) {
		this.resultTimeEnable = resultTimeEnable;
		return getFilter();
	}
	
	/**
	 * Sets result time unit
	 * @param resultTimeUnit time unit
	 * @return self
	 */
	public T setResultTimeUnit(TimeUnit resultTimeUnit) {
		this.resultTimeUnit = resultTimeUnit;
		return getFilter();
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// Checked first, so a missing handlerMapping throws before any default is applied and
		// initialized stays false.
		ErrorHelper.throwNull(handlerMapping, () -> "handlerMapping required");
		pathMatcher			= ObjectHelper.useOrDefault(pathMatcher, FrameworkHelper::defaultPathMatcher);
		allowPaths			= ObjectHelper.useOrDefault(allowPaths, StringSet::new);
		skipPaths			= ObjectHelper.useOrDefault(skipPaths, StringSet::new);
		// Defaults are timing on, measured in nanoseconds. Empty path sets mean every path is
		// allowed and none is skipped.
		resultTimeEnable	= ObjectHelper.useOrDefault(resultTimeEnable, Boolean.TRUE);
		resultTimeUnit		= ObjectHelper.useOrDefault(resultTimeUnit, TimeUnit.NANOSECONDS);
		initialized = true;
	}

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
		// Registered before any branch below, so Share.clear runs on the response as it commits,
		// whichever path the request takes.
		exchange.getResponse().beforeCommit(() -> Mono.<Void>empty()
			.doOnSubscribe(t -> WebFluxHelper.Share.clear(exchange.getResponse()))
		);
		if (Boolean.TRUE.equals(resultTimeEnable)) {
			WebFluxHelper.Share.setStartTime(exchange, resultTimeUnit);
		}
		WebFluxHelper.Share.setLanguage(exchange);
		WebFluxHelper.Share.setPath(exchange);
		initialized();
		// preFilter runs for every request, including paths outside allowPaths.
		preFilter(exchange);
		final String path = exchange.getRequest().getPath().pathWithinApplication().value();
		Mono<Void> mono = Mono.empty();
		// A path outside allowPaths skips doFilter and goes straight down the rest of the chain.
		if (isAllowPath(allowPaths, path)) {
			// A method the route doesn't take gives a null handler; Spring answers it 405 further
			// down the chain.
			Object handler = WebFluxHelper.getContent(handlerMapping.getHandler(exchange).onErrorResume(MethodNotAllowedException.class, e -> Mono.empty()));
			boolean isWritable = FrameworkHelper.isBodyWritable(handler);
			ObjectHelper.runIf(isWritable, () -> WebFluxHelper.Share.setWritable(exchange));
			boolean isReadable = FrameworkHelper.isBodyReadable(handler);
			// For a handler that is not body-readable, the body is first collected as bytes and
			// then replayed through a decorator. The handler and doFilter therefore see the same
			// content.
			if (!isReadable) {
				mono = WebFluxHelper.onRequestBody(exchange.getRequest())
					.flatMap(bytes -> {
						ServerHttpRequestDecorator decorator = new ServerHttpRequestDecorator(exchange.getRequest()) {
							@Override
							public Flux<DataBuffer> getBody() {
								// Each getBody() call wraps the same bytes in a new buffer, so the
								// body can be read more than once. An empty body gives an empty
								// Flux.
								if (bytes.length > 0) {
									DataBufferFactory dataBufferFactory = exchange.getResponse().bufferFactory();
									return Flux.just(dataBufferFactory.wrap(bytes));
								}
								return Flux.empty();
							}
						};
						return onProcess(exchange.mutate().request(decorator).build(), chain, handler, path);
					});
			} else {
				mono = onProcess(exchange, chain, handler, path);	
			}
		} else {
			mono = chain.filter(exchange);
		}
		return mono;
	}
	
	/**
	 * Gets this filter
	 * @return this filter
	 */
	protected abstract T getFilter();
	
	/**
	 * This method is executed before doFilter
	 * @param exchange
	 */
	protected abstract void preFilter(ServerWebExchange exchange);
	
	/**
	 * Abstract filter, executed only if path not in skip paths
	 * @param exchange
	 * @param chain
	 * @param handler
	 * @return
	 */
	protected abstract Mono<Void> doFilter(ServerWebExchange exchange, WebFilterChain chain, Object handler);
	
	/**
	 * Gets allowed paths
	 * @return allowed paths
	 */
	protected StringSet getAllowPaths() {
		return this.allowPaths;
	}
	
	/**
	 * Gets skip paths
	 * @return skip paths
	 */
	protected StringSet getSkipPaths() {
		return this.skipPaths;
	}
	
	/**
	 * Validate whether any of the paths is allowed or not
	 * @param paths paths
	 * @return true or false
	 */
	protected boolean isAllowPaths(Collection<String> paths) {
		if (allowPaths == null || allowPaths.isEmpty()) {
			return true;
		}
		if (paths == null || paths.isEmpty()) {
			return false;
		}
		for (String allowPath : allowPaths) {
			for (String path : paths) {
				if (pathMatcher.match(allowPath, path)) {
					return true;
				}	
			}
		}
		return false;
	}
	
	/**
	 * Validate whether the path is allowed or not
	 * @param allowPaths allow paths
	 * @param path path
	 * @return true or false
	 */
	protected boolean isAllowPath(Collection<String> allowPaths, String path) {
		// An empty or null allow list permits every path.
		if (allowPaths == null || allowPaths.isEmpty()) {
			return true;
		}
		for (String allowPath : allowPaths) {
			if (pathMatcher.match(allowPath, path)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Validate whether the path should be skipped or not
	 * @param skipPaths skipPaths
	 * @param path path
	 * @return true or false
	 */
	protected boolean isSkipPath(Collection<String> skipPaths, String path) {
		// An empty or null skip list skips nothing.
		if (skipPaths != null && !skipPaths.isEmpty()) {
			for (String ignorePath : skipPaths) {
				if (pathMatcher.match(ignorePath, path)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private Mono<Void> onProcess(ServerWebExchange exchange, WebFilterChain chain, Object handler, String path) {
		// Skipped paths still reach the rest of the chain; only doFilter is bypassed.
		return ObjectHelper.callOrElse(!isSkipPath(skipPaths, path), 
			() -> doFilter(exchange, chain, handler),
            () -> chain.filter(exchange)
		);
	}
	
	private void initialized() {
		if (!initialized) {
			throw ErrorHelper.exception(() -> getFilter().getClass().getName() + " not initialized; call afterPropertiesSet() before using it");
		}
	}
	
}
