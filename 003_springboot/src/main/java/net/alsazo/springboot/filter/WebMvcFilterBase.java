package net.alsazo.springboot.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.util.FrameworkUtil;
import net.alsazo.springboot.wrapper.RequestWrapper;

import org.springframework.context.ApplicationContext;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.Assert;
import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Class base for building filter. Only executed once for request.<br/>
 * Super-class implementations use <i>ServletFilter</i> by Java EE.<br/>
 * For our case, after autowiring or initialization of member variables of derived class, configuration must call
 * initialize method, before adding Filter implementing this class to FilterRegistrationBean.<br/>
 * <i>handlerMapping</i> is required, so make sure that the bean is available.
 * @param <T>
 * 
 */
public abstract class WebMvcFilterBase<T extends GenericFilterBean> extends OncePerRequestFilter {

	private boolean initialized	= false;
	
	private final AntPathMatcher antPathMatcher	= new AntPathMatcher();
	
	private Set<String> ignorePaths;
	private RequestMappingHandlerMapping handlerMapping;
	private Boolean enableTimeResult;
	
	/**
	 * Set paths to be ignored for filter, if necessary.<br/>
	 * @param paths
	 * @return
	 */
	public T setIgnorePaths(String... paths) {
		// Each call replaces the whole set. Null gives an empty set, so nothing is ignored.
		this.ignorePaths = new LinkedHashSet<>();
		if (paths != null) {
			this.ignorePaths.addAll(Arrays.asList(paths));
		}
		return getFilter();
	}
	
	/**
	 * Set the bean
	 * @param handlerMapping
	 * @return
	 */
	public T setHandlerMapping(RequestMappingHandlerMapping handlerMapping) {
		this.handlerMapping = handlerMapping;
		return getFilter();
	}
	
	/**
	 * Get the bean from ApplicationContext
	 * @param applicationContext
	 * @return
	 */
	public T setHandlerMapping(ApplicationContext applicationContext) {
		// getBean fails if there is no RequestMappingHandlerMapping bean, or more than one.
		this.handlerMapping = applicationContext.getBean(RequestMappingHandlerMapping.class);
		return getFilter();
	}

	/**
	 * Set to true to process on time result. If not set, default to true
	 * @param enableTimeResult
	 * @return
	 */
	public T setEnableTimeResult(Boolean enableTimeResult) {
		this.enableTimeResult = enableTimeResult;
		return getFilter();
	}
		
	/**
	 * Get paths to be ignored for filter
	 * @return base paths
	 */
	protected Set<String> getIgnorePaths() {
		return this.ignorePaths;
	}
	
	/**
	 * Initialization. Must be called after the member variables are instantiated / initialized, 
	 * before implementation adding this filter to FilterRegistrationBean
	 * @return
	 */
	protected T initialize() {
		Assert.notNull(handlerMapping, "handlerMapping is required");
		if (ignorePaths == null)
			ignorePaths = new LinkedHashSet<>();
		if (enableTimeResult == null)
			enableTimeResult = true;
		// Set last so that initialized() passes only after every default above has been applied.
		initialized = true;
		return getFilter();
	}
	
	/**
	 * Checking whether a given path matches with base path(s).
	 * @param bases
	 * @param path
	 * @return
	 */
	protected boolean isMatchPath(final Set<String> bases, final String path) {
		// No base paths means no restriction: every path matches.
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
	
	/**
	 * Checking whether a given set of paths matches with base path(s). At least one of the given paths must match.
	 * @param bases
	 * @param paths
	 * @return
	 */
	protected boolean isMatchPath(final Set<String> bases, final Set<String> paths) {
		// Null bases never match, but empty bases match any path through the single-path overload.
		// A null paths set always matches, while an empty one never does.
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
	
	/**
	 * <p>Implements {@link OncePerRequestFilter#shouldNotFilter}.</p>
	 * @param request
	 * @return boolean
	 * @throws ServletException
	 * @see OncePerRequestFilter#shouldNotFilter
	 */
	@Override
	protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
		// Checked first so ignorePaths, which is only non-null after initialize, is never read
		// while null.
		initialized();
		// Only the servlet path is matched, without the context path.
		String path	= request.getServletPath();
		for (String ignorePath : ignorePaths) {
			if (antPathMatcher.match(ignorePath, path)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * <p>Implements {@link OncePerRequestFilter#doFilterInternal}.</p>
	 * @param request
	 * @param response
	 * @param chain
	 * @throws ServletException
	 * @throws IOException
	 * @see OncePerRequestFilter#doFilterInternal
	 */
	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
		// Started before the initialized check and the handler lookup, so the lookup is included.
		if (Boolean.TRUE.equals(enableTimeResult))
			RequestContext.start();
		initialized();
		Object handler = null;
		try {
			// A null chain means no mapped handler. The filter still runs with a null handler.
			HandlerExecutionChain hec = handlerMapping.getHandler(request);
			handler = hec != null ? hec.getHandler() : null;
		} catch (Exception e) {
			// Wrapped so that lookup failures fit the servlet filter signature.
			throw new IOException(e);
		}
		Boolean isReadable = FrameworkUtil.isRequestReadable(handler);
		// Wrapped whenever readability is not exactly TRUE, including null. The cast below
		// requires RequestWrapper to be an HttpServletRequest.
		ServletRequest wrappedRequest = !Boolean.TRUE.equals(isReadable) ? new RequestWrapper(request) : request;
		preFilter(wrappedRequest, response, chain);
		// RequestContext is filled only after preFilter, so preFilter must work from its arguments
		// alone.
		RequestContext.setRequest((HttpServletRequest) wrappedRequest);
		RequestContext.setResponse(response);
		doFilter(wrappedRequest, response, chain, handler);
	}
	
	/**
	 * Return object on which this implementation works. Used for configuration chaining.
	 * @return
	 */
	protected abstract T getFilter();
	
	/**
	 * Called before doFilter.
	 * @param request
	 * @param response
	 * @param chain
	 * @throws ServletException
	 * @throws IOException
	 */
	protected abstract void preFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException;
	
	/**
	 * Called by {@link WebMvcFilterBase#doFilterInternal}, after preFilter.
	 * @param request
	 * @param response
	 * @param chain
	 * @param handler The handler. If the handler is type of HandlerMethod, it can be fully detected to checking
	 * for annotation setting, such as endpoint request multipart, etc., at most in runtime.
	 * @throws ServletException
	 * @throws IOException
	 * @see OncePerRequestFilter#doFilterInternal(HttpServletRequest, HttpServletResponse, FilterChain)
	 */
	protected abstract void doFilter(ServletRequest request, ServletResponse response, FilterChain chain, Object handler) throws ServletException, IOException;

	/**
	 * Check whether {@link #initialize} has been invoked.
	 */
	protected void initialized() {
		if (!initialized) {
			throw FrameworkUtil.exception(getFilter().getClass().getName() + " not initialized; call initialize() before using it");
		}
	}

}
