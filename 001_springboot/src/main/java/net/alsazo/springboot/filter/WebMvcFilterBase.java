/*
 * Base for servlet filters that run at most once per request through OncePerRequestFilter. Each
 * request has its controller handler looked up, the request wrapped when needed, and control
 * handed to the subclass's preFilter and doFilter. initialize must be called before use, because
 * shouldNotFilter and doFilterInternal both throw otherwise. Paths matching the ignore patterns
 * bypass doFilterInternal entirely. Setters return getFilter() so a subclass can chain its
 * configuration.
 */
package net.alsazo.springboot.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.wrapper.RequestWrapper;

import org.springframework.context.ApplicationContext;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.Assert;
import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public abstract class WebMvcFilterBase<T extends GenericFilterBean> extends OncePerRequestFilter {

	private boolean initialized = false;
	
	private final AntPathMatcher antPathMatcher = new AntPathMatcher();
	private StringSet ignorePaths;
	private RequestMappingHandlerMapping handlerMapping;
	/**
	 * Null here becomes TRUE in initialize; only TRUE starts request timing.
	 */
	private Boolean enableTimeResult;
	
	/**
	 * Set paths yang tidak akan di-filter (support Spring Match Ant Pattern)
	 * @param paths paths
	 * @return this
	 */
	public T setIgnorePaths(String... paths) {
		// Always replaces the set, and a null array leaves it empty, which ignores nothing.
		this.ignorePaths = new StringSet();
		if (paths != null) {
			this.ignorePaths.addAll(Arrays.asList(paths));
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
	
	/**
	 * Ignore paths
	 * @return Ignore paths
	 */
	protected StringSet getIgnorePaths() {
		return ignorePaths;
	}
	
	/**
	 * Must run before the first request. It requires a handler mapping and fills unset values
	 * through ObjectHelper.useOrDefault.
	 */
	protected T initialize() {
		Assert.notNull(handlerMapping, "handlerMapping is required"); 
		ignorePaths 	= ObjectHelper.useOrDefault(ignorePaths, StringSet::new);
		enableTimeResult= ObjectHelper.useOrDefault(enableTimeResult, Boolean.TRUE);
		initialized = true;
		return getFilter();
	}
	
	/**
	 * Unlike the WebFlux base, an empty set here matches every path, the same as null.
	 */
	protected boolean isMatchPath(StringSet bases, String path) {
		if (bases == null || bases.isEmpty()) {
			return true;
		}
		for (String base : bases) {
			if (antPathMatcher.match(base, path)) {
				return true;
			}
		}
		return false;
	}
	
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
	
	@Override
	protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
		initialized();
		String path = request.getServletPath();
		for (String ignorePath : ignorePaths) {
			if (antPathMatcher.match(ignorePath, path)) {
				return true;
			}
		}
    	return false;
	}
	
	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
		if (Boolean.TRUE.equals(enableTimeResult)) {
			// Timing starts before the initialization check, so it also covers the handler lookup
			// and request wrapping.
			RequestContext.start();
		}
		initialized();
		Object handler;
		try {
			// Any lookup failure is rethrown as IOException, and a request with no matching
			// mapping gets a null handler.
			HandlerExecutionChain hec = handlerMapping.getHandler(request);
			handler = hec != null ? hec.getHandler() : null;
		} 
		catch (Exception e) {
			throw new IOException(e);
		}		
		
		ServletRequest servletRequest;
		Boolean isReadable = FrameworkHelper.isRequestReadable(handler);
		// When isRequestReadable gives anything but TRUE, including for a null handler, the
		// request is wrapped in RequestWrapper; readable handlers get the original request.
		if (!Boolean.TRUE.equals(isReadable)) {
			servletRequest = new RequestWrapper(request);
		}
		else {
			servletRequest = request;
		}
		// preFilter runs before the request and response are stored in RequestContext, so it
		// cannot read them from there.
		preFilter(servletRequest, response, chain);
		// The stored request is the wrapped one when wrapping happened, so code that reads
		// RequestContext sees the same object that doFilter receives.
		RequestContext.currentContext()
			.setAttribute(HttpServletRequest.class, servletRequest)
			.setAttribute(HttpServletResponse.class, response);
		doFilter(servletRequest, response, chain, handler);
	}
	
	protected abstract T getFilter();
	
	protected abstract void preFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException;
	 
	protected abstract void doFilter(ServletRequest request, ServletResponse response, FilterChain chain, Object handler) throws ServletException, IOException;
	
	protected void initialized() {
		if (!initialized) {
			throw ErrorHelper.exception(getFilter().getClass().getName() + " not initialized; call initialize() before using it");
		}
	}	
}
