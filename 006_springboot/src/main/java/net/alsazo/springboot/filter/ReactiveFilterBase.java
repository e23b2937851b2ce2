/*
 * Abstract WebFlux filter base that decides, per request, whether a subclass's doFilter runs. Each
 * request first has its start time and language recorded and the subclass preFilter applied.
 * Requests whose path matches allowPaths then have their handler resolved through handlerMapping,
 * and when that handler cannot read its body reactively, the body is buffered into a byte array
 * and replayed through a decorated request. The exchange then goes to doFilter unless its path
 * matches skipPaths, in which case it goes straight to the chain. Subclasses configure it through
 * setters that return themselves via getFilter(), and afterPropertiesSet must run before filter()
 * accepts requests.
 */
package net.alsazo.springboot.filter;

import java.util.LinkedHashSet;
import java.util.Set;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.util.WebFluxUtil;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.Assert;
import org.springframework.web.reactive.result.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public abstract class ReactiveFilterBase<T extends WebFilter> implements WebFilter, InitializingBean {
	
	private static final byte[] EMPTY_BODY = new byte[0];
	
	private boolean initialized = false;
	
	private final AntPathMatcher antPathMatcher = new AntPathMatcher();
	
	/**
	 * Both sets stay null until set or until afterPropertiesSet turns them into empty sets; an
	 * empty allow set matches no path, so with no allow paths configured every request bypasses
	 * doFilter.
	 */
	private Set<String> allowPaths;
	private Set<String> skipPaths;
	
	private RequestMappingHandlerMapping handlerMapping;
	
	public T setAllowPaths(String... allowPaths) {
    	// Null or empty input leaves the current set as is; otherwise the set is replaced, keeping
    	// insertion order and dropping duplicates.
    	if (allowPaths != null && allowPaths.length != 0) {
    		this.allowPaths = new LinkedHashSet<String>();
    		for (String allowPath : allowPaths) {
    			this.allowPaths.add(allowPath);
    		}
    	}
    	return getFilter();
    }
    
	public T setSkipPaths(String... skipPaths) {
    	if (skipPaths != null && skipPaths.length != 0) {
    		this.skipPaths = new LinkedHashSet<String>();
    		for (String skipPath : skipPaths) {
    			this.skipPaths.add(skipPath);
    		}
    	}
    	return getFilter();
    }
    
	public T setHandlerMapping(RequestMappingHandlerMapping handlerMapping) {
    	this.handlerMapping = handlerMapping;
    	return getFilter();
    }
   
	@Override
	public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
		// Start time and language are recorded before the initialization check, so they are set
		// even when that check throws.
		WebFluxUtil.Share.setStart(exchange.getResponse(), System.nanoTime());
		WebFluxUtil.Share.setLanguage(exchange);		
		initialized();
		// preFilter runs for every request, including those outside allowPaths and those matching
		// skipPaths.
		preFilter(exchange);
		
		Mono<Void> mono = Mono.empty();
		// A path outside allowPaths goes straight down the rest of the chain and bypasses this
		// filter.
		if (isMatchPath(allowPaths, exchange.getRequest().getPath().pathWithinApplication().value())) {
			Object handler = WebFluxUtil.getContent(handlerMapping.getHandler(exchange));
							
			boolean isReactiveResponse = FrameworkHelper.isBodyWritable(handler);
			WebFluxUtil.Share.setReactive(exchange.getResponse(), isReactiveResponse);
			
			boolean isReactiveRequest = FrameworkHelper.isBodyReadable(handler);
			if (!isReactiveRequest) {				
				// Buffer the whole body so it can be read again downstream
				mono = DataBufferUtils.join(exchange.getRequest().getBody())
						.map(dataBuffer -> {
							byte[] bytes = new byte[dataBuffer.readableByteCount()];
							dataBuffer.read(bytes);
							// The joined buffer is released once its bytes are copied out, since
							// nothing reads it afterwards.
							DataBufferUtils.release(dataBuffer);
							return bytes;
						})
						.defaultIfEmpty(EMPTY_BODY)
						.flatMap(bytes -> {
							ServerHttpRequest httpRequest = new ServerHttpRequestDecorator(exchange.getRequest()) {
								
								@Override
								public Flux<DataBuffer> getBody() {
									// Each getBody() call wraps the same bytes in a fresh buffer,
									// so the body can be read more than once; a zero-length body
									// yields an empty Flux.
									if (bytes.length > 0) {
										DataBufferFactory dataBufferFactory = exchange.getResponse().bufferFactory();
										return Flux.just(dataBufferFactory.wrap(bytes));
									} else {
										return Flux.empty();
									}
								}
								
							};
							// mutate() builds a new exchange around the decorated request, and
							// that exchange is what doFilter and the later filters see.
							ServerWebExchange newExchange = exchange.mutate().request(httpRequest).build();
							return onProcess(newExchange, chain, handler);
						});				
			} else {
				mono = onProcess(exchange, chain, handler);
			}
		} else {
			mono = chain.filter(exchange);
		}

		return mono;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {		
		// Assert.notNull throws IllegalArgumentException when no handler mapping was given,
		// leaving the filter uninitialized.
		Assert.notNull(handlerMapping, "handlerMapping is required");
		if (allowPaths == null) {
			allowPaths = new LinkedHashSet<String>();
		}
		if (skipPaths == null) {
			skipPaths = new LinkedHashSet<String>();
		}
		initialized = true;
	}
	
	/**
	 * Returns the concrete filter so setters can chain with the subclass type; it also names the
	 * class in the initialization error.
	 */
	protected abstract T getFilter();
	
	protected abstract void preFilter(ServerWebExchange exchange);
	
	protected abstract Mono<Void> doFilter(ServerWebExchange exchange, WebFilterChain chain, Object handler);
	
	protected Set<String> getAllowPaths() {
		return allowPaths;
	}
	
	protected Set<String> getSkipPaths() {
		return skipPaths;
	}
	
	/**
	 * A null pattern set matches any path and an empty one matches none; otherwise a path matches
	 * if any single Ant pattern matches it.
	 */
	protected boolean isMatchPath(Set<String> bases, String path) {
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
	
	protected boolean isMatchPath(Set<String> bases, Set<String> paths) {
		if (bases == null) {
			return false;
		}
		if (paths == null) {
			return true;
		} else {
			for (String path : paths) {
				if (isMatchPath(bases, path)) {
					return true;
				}
			}
			return false;
		}
	}
    
    private Mono<Void> onProcess(ServerWebExchange exchange, WebFilterChain chain, Object handler) {
    	Mono<Void> mono = Mono.empty();
		if (!isMatchPath(skipPaths, exchange.getRequest().getPath().pathWithinApplication().value())) {
			mono = doFilter(exchange, chain, handler);
		} else {
			mono = chain.filter(exchange);
		}
    	return mono;
    }
    
    private void initialized() {
    	if (!initialized) {
    		throw ErrorHelper.exception(() -> getFilter().getClass().getName() + " not initialized; call initialize() before using it");
    	}
	}

}
