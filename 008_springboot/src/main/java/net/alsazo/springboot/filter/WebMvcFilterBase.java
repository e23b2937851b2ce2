/*
 * Servlet filter base that subclasses extend with typed fluent setters, a preFilter step and a
 * doFilter step. initialize() must be called after configuration: it requires a handler mapping,
 * fills in defaults and sets the flag that shouldNotFilter and doFilterInternal check, so an
 * uninitialized filter throws on its first request. Requests whose path matches an ignore pattern
 * skip the filter. For all others, the start time may be recorded and the handler is resolved from
 * the RequestMappingHandlerMapping. The request is wrapped when FrameworkHelper.isBodyReadable
 * reports false for the handler, and the request and response are stored in the RequestContext
 * between preFilter and doFilter.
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
import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

// ---------------------------------------------------------------------------------------------

public abstract class WebMvcFilterBase<T extends GenericFilterBean> extends OncePerRequestFilter {

	// ---------------------------------------------------------------------------------------------
	
	private boolean	initialized = false;
	
	/**
	 * Pattern matcher for ignore paths and isMatchPath; initialize() supplies the framework
	 * default when none is set.
	 */
	private PathMatcher 						pathMatcher;
	/**
	 * Patterns whose matches bypass this filter entirely through shouldNotFilter.
	 */
	private StringSet 							ignorePaths;
	private RequestMappingHandlerMapping		handlerMapping;
	
	/**
	 * Whether doFilterInternal records a start time; initialize() turns null into TRUE.
	 */
	private Boolean							resultTimeEnable;
	/**
	 * Unit handed to WebMvcHelper.setStartTime; nanoseconds unless configured.
	 */
	private TimeUnit						resultTimeUnit;
	
	// ---------------------------------------------------------------------------------------------
	
	public T setPathMatcher(PathMatcher pathMatcher) {
		this.pathMatcher = pathMatcher;
		return getFilter();
	}	
	
	public T setIgnorePaths(String... paths) {
		// Replaces any earlier patterns; null yields an empty set.
		this.ignorePaths = new StringSet();
		if (paths != null) {
			ignorePaths.addAll(Arrays.asList(paths));
		}
		return getFilter();
	}
	
	public T setHandlerMapping(RequestMappingHandlerMapping handlerMapping) {
		this.handlerMapping = handlerMapping;
		return getFilter();
	}
	
	public T setHandlerMapping(ApplicationContext applicationContext) {
		// Fetches the single RequestMappingHandlerMapping bean; getBean fails if the context has
		// none or more than one.
		this.handlerMapping = applicationContext.getBean(RequestMappingHandlerMapping.class);
		return getFilter();
	}
			
	public T setResultTimeEnable(Boolean resultTimeEnable) {
		this.resultTimeEnable = resultTimeEnable;
		return getFilter();
	}
	
	public T setResultTimeUnit(TimeUnit resultTimeUnit) {
		this.resultTimeUnit = resultTimeUnit;
		return getFilter();
	}
	
	// ---------------------------------------------------------------------------------------------
	
	protected StringSet getIgnorePaths() {
		return ignorePaths;
	}

	// ---------------------------------------------------------------------------------------------
	
	protected T initialize() {
		// Must run before the first request, since the flag set at the end is what initialized()
		// checks.
		ErrorHelper.throwNull(handlerMapping, "handlerMapping required");
		pathMatcher      = ObjectHelper.useOrDefault(pathMatcher, FrameworkHelper::defaultPathMatcher);
		ignorePaths      = ObjectHelper.useOrDefault(ignorePaths, StringSet::new);
		resultTimeEnable = ObjectHelper.useOrDefault(resultTimeEnable, Boolean.TRUE);
		resultTimeUnit   = ObjectHelper.useOrDefault(resultTimeUnit, TimeUnit.NANOSECONDS);
		initialized      = true;
		return getFilter();
	}
	
	// ---------------------------------------------------------------------------------------------
	
	protected boolean isMatchPath(final StringSet bases, final String path) {
		// Null or empty bases match every path; otherwise at least one pattern must match the
		// path.
		if (bases != null && !bases.isEmpty()) {
			for (String base : bases) {
				if (pathMatcher.match(base, path)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}
	
	protected boolean isMatchPath(final StringSet bases, final StringSet paths) {
		// Unlike the single-path overload, null bases give false here, while null paths give true.
		// Otherwise one path passing the single-path check is enough, so empty bases accept any
		// non-empty paths set, and an empty paths set gives false.
		if (bases == null) {
			return false;
		}
		if (paths == null) {
			return true;
		}
		for (final String path : paths) {
			if (isMatchPath(bases, path)) {
				return true;
			}
		}
		return false;
	}
	
	// ---------------------------------------------------------------------------------------------
	
	@Override
	protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
		// Checked here too, because OncePerRequestFilter calls shouldNotFilter before
		// doFilterInternal.
		initialized();
		// Matching uses the servlet path, so the context path is not part of what the ignore
		// patterns see.
		String path = request.getServletPath();
		for (String ignorePath : ignorePaths) {
			if (pathMatcher.match(ignorePath, path)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
		if (Boolean.TRUE.equals(resultTimeEnable)) {
			// Recorded first, so the measured time covers handler lookup and wrapping as well as
			// the chain.
			WebMvcHelper.setStartTime(request, resultTimeUnit);
		}
		initialized();
		Object handler;
		try {
			// A request with no mapped handler gives null, which is still passed to the helpers
			// and to doFilter; lookup failures are rethrown as IOException.
			HandlerExecutionChain hec = handlerMapping.getHandler(request);
			handler = hec != null ? hec.getHandler() : null;
		} catch (Exception e) {
			throw new IOException(e);
		}
		boolean isWritable = FrameworkHelper.isBodyWritable(handler);
		ObjectHelper.runIf(isWritable, () -> WebMvcHelper.setBodyWritable(request));
		boolean isReadable = FrameworkHelper.isBodyReadable(handler);
		// The wrapped request is the one passed to preFilter, doFilter and the context, so
		// downstream code sees the wrapper.
		ServletRequest actualRequest = !isReadable ? new RequestWrapper(request) : request;
		preFilter(actualRequest, response, chain);
		// Stored before doFilter so code further down the chain can read them;
		// WebMvcRequestFilter's doFilter destroys the context after the chain.
		RequestContext.currentContext()
		.setAttribute(HttpServletRequest.class, actualRequest)
		.setAttribute(HttpServletResponse.class, response);
		doFilter(actualRequest, response, chain, handler);
	}
	
	// ---------------------------------------------------------------------------------------------
	
	protected abstract T getFilter();
	
	protected abstract void preFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException;
	
	protected abstract void doFilter(ServletRequest request, ServletResponse response, FilterChain chain, Object handler) throws ServletException, IOException;
	
	// ---------------------------------------------------------------------------------------------
	
	protected void initialized() {
		// Names the concrete subclass in the error, so an uninitialized filter is easy to
		// identify.
		if (!initialized) {
			throw ErrorHelper.exception(getFilter().getClass().getName() + " not initialized; call initialize() before using it");
		}
	}
	
	// ---------------------------------------------------------------------------------------------
	
}
// ---------------------------------------------------------------------------------------------
