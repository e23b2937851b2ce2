package net.alsazo.springboot.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.WebMvcHelper;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.wrapper.RequestWrapper;

import org.springframework.context.ApplicationContext;
import org.springframework.util.PathMatcher;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 
 * Base WebMvc Filter
 * 
 * @param <T> Filter object
 * 
 */
public abstract class WebMvcFilterBase<T extends GenericFilterBean> extends OncePerRequestFilter {

	/**
	 * Set only at the end of initialize(). Both shouldNotFilter and doFilterInternal check it.
	 */
	private boolean initialized = false;
	
	private PathMatcher pathMatcher;
	private StringSet ignorePaths;
	private RequestMappingHandlerMapping handlerMapping;
	
	private Boolean resultTimeEnable;
	private TimeUnit resultTimeUnit;
	
	/**
	 * Set path matcher object
	 * @param pathMatcher path matcher
	 * @return self
	 */
	public T setPathMatcher(PathMatcher pathMatcher) {
		this.pathMatcher = pathMatcher;
		return getFilter();
	}
	
	/**
	 * Sets ignore paths for filter
	 * @param paths ignore paths
	 * @return self
	 */
	public T setIgnorePaths(String... paths) {
		// Always replaces the set. Null gives an empty set, so no path is ignored.
		this.ignorePaths = new StringSet();
		if (paths != null) {
			this.ignorePaths.addAll(Arrays.asList(paths));	
		}
		return getFilter();
	}
	
	
	/**
	 * Sets handler mapping
	 * @param handlerMapping instance of RequestMappingHandlerMapping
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
	 * Set result time unit
	 * @param resultTimeUnit time unit
	 * @return self
	 */
	public T setResultTimeUnit(TimeUnit resultTimeUnit) {
		this.resultTimeUnit = resultTimeUnit;
		return getFilter();
	}
	
	/**
	 * Gets ignore paths
	 * @return ignore paths
	 */
	protected StringSet getIgnorePaths() {
		return this.ignorePaths;
	}
	
	/**
	 * Initializes the filter; must be called before the filter is used
	 * @return this filter
	 */
	protected T initialize() {
		// Throws before any default is applied, leaving initialized false.
		ErrorHelper.throwNull(handlerMapping, () -> "handlerMapping required");
		pathMatcher			= ObjectHelper.useOrDefault(pathMatcher, FrameworkHelper::defaultPathMatcher);
		ignorePaths			= ObjectHelper.useOrDefault(ignorePaths, StringSet::new);
		// Defaults are timing on, measured in nanoseconds.
		resultTimeEnable	= ObjectHelper.useOrDefault(resultTimeEnable, Boolean.TRUE);
		resultTimeUnit		= ObjectHelper.useOrDefault(resultTimeUnit, TimeUnit.NANOSECONDS);
		initialized = true;
		return getFilter();
	}
	
	/**
	 * Checks existance path in bases
	 * @param bases bases
	 * @param path path
	 * @return true or false
	 */
	protected boolean isMatchPath(StringSet bases, String path) {
		// A null or empty base set matches every path.
		if (bases == null || bases.isEmpty()) {
			return true;
		}
		for (String base : bases) {
			if (pathMatcher.match(base, path)) {
				return true;
			}	
		}
		return false;
	}
	
	/**
	 * Checks existance paths in bases
	 * @param bases bases
	 * @param paths paths
	 * @return true or false
	 */
	protected boolean isMatchPath(StringSet bases, StringSet paths) {
		// Null bases never match, but an empty set matches any non-empty paths through the
		// single-path check. Null paths always match, and empty paths never do.
		if (bases == null) {
			return false;
		} else if (paths == null) {
			return true;
		}
		for (String path : paths) {
			if (isMatchPath(bases, path)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Runs before doFilterInternal, so an ignored path bypasses the whole filter, including timing
	 * and header setup.
	 */
	@Override
	protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
		initialized();
		// Patterns are matched against getServletPath(), which excludes the context path.
		final String path = request.getServletPath();
		for (String ignorePath : ignorePaths) {
			if (pathMatcher.match(ignorePath, path)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void doFilterInternal(
		HttpServletRequest request, 
		HttpServletResponse response,
		FilterChain chain
	) throws ServletException, IOException {
		if (Boolean.TRUE.equals(resultTimeEnable)) {
			WebMvcHelper.setStartTime(request, resultTimeUnit);
		}
		initialized();
		Object handler;
		try {
			// A request with no mapping, or with a method its route doesn't take (Spring answers it
			// 405 further down the chain), gets a null handler. Other lookup failures are rethrown
			// as IOException to fit the servlet signature.
			HandlerExecutionChain hec = handlerMapping.getHandler(request);
			handler = hec != null ? hec.getHandler() : null;
		} catch (HttpRequestMethodNotSupportedException e) {
			handler = null;
		} catch (Exception e) {
			throw new IOException(e);
		}
		boolean isWritable = FrameworkHelper.isBodyWritable(handler);
		ObjectHelper.runIf(isWritable, () -> WebMvcHelper.setBodyWritable(request));
		boolean isReadable = FrameworkHelper.isBodyReadable(handler);
		// Handlers that are not body-readable get the request wrapped in RequestWrapper.
		// preFilter, doFilter and the request context all see that wrapper.
		ServletRequest servletRequest = !isReadable ? new RequestWrapper(request) : request;
		preFilter(
			servletRequest, 
			response,
			chain
		);
		// Stored before doFilter so code further down the chain can fetch the current request and
		// response.
		RequestContext
			.currentContext()
			.setAttribute(HttpServletRequest.class, servletRequest)
			.setAttribute(HttpServletResponse.class, response);
		doFilter(
			servletRequest, 
			response,
			chain,
			handler
		);
	}
	
	/**
	 * Gets this filter
	 * @return this filter
	 */
	protected abstract T getFilter();

	/**
	 * This method is executed before doFilter
	 * @param request http request
	 * @param response http response
	 * @param chain filter chain
	 * @throws ServletException servlet exception
	 * @throws IOException bad IO
	 */
	protected abstract void preFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException;
	
	/**
	 * Abstract filter, executed only if path not in ignorePath
	 * @param request http request
	 * @param response http response
	 * @param chain filter chain
	 * @param handler handler object
	 * @throws ServletException servlet exception
	 * @throws IOException bad IO
	 */
	protected abstract void doFilter(ServletRequest request, ServletResponse response, FilterChain chain, Object handler) throws ServletException, IOException;
	
	/**
	 * Validates whether already initialized or not
	 */
	protected void initialized() {
		if (!initialized) {
			throw ErrorHelper.exception(() -> getFilter().getClass().getName() + " not initialized; call initialize() before using it");
		}
	}
		
}
