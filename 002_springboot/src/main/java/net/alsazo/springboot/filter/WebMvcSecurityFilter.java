package net.alsazo.springboot.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.security.WebMvcSecurity;

import org.springframework.util.PathMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * <b>Webmvc Security</b> Filter.
 *
 */
public class WebMvcSecurityFilter extends OncePerRequestFilter {
	
	private PathMatcher pathMatcher;
	private StringSet ignorePaths = new StringSet();
	private WebMvcSecurity webMvcSecurity;
	
	/**
	 * Sets the <code>PathMatcher</code> that helps match ignore paths configuration.
	 * @param pathMatcher path matcher
	 * @return this object
	 */
	public WebMvcSecurityFilter setPathMatcher(PathMatcher pathMatcher) {
		this.pathMatcher = pathMatcher;
		return this;
	}
	
	/**
	 * Sets the <code>WebMvcSecurity</code> object that helps to authorize request.
	 * @param webMvcSecurity web mvc security
	 * @return this object
	 */
	public WebMvcSecurityFilter setWebMvcSecurity(WebMvcSecurity webMvcSecurity) {
		this.webMvcSecurity = webMvcSecurity;
		return this;
	}
	
	/**
	 * Sets the list of ignored paths. Existing ignore paths are replaced when paths is not null.
	 * @param paths ignore paths
	 * @return this object
	 */
	public WebMvcSecurityFilter setIgnorePaths(String... paths) {
		// A null array leaves the current ignore paths untouched. An empty array clears them, so
		// every request is then filtered.
		if (paths != null) {
			ignorePaths.clear();
			for (String path : paths) {
				addIgnorePaths(path);
			}
		}
		return this;
	}
	
	/**
	 * Add ignore path.
	 * @param path path
	 * @return this object
	 */
	public WebMvcSecurityFilter addIgnorePaths(String path) {
		if (path != null) {
			ignorePaths.add(path);
		}
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws ServletException {
		ErrorHelper.throwNull(webMvcSecurity, () -> "webMvcSecurity required");
		pathMatcher = ObjectHelper.useOrDefault(pathMatcher, FrameworkHelper::defaultPathMatcher);
		super.afterPropertiesSet();
	}

	@Override
	protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
		// Only the servlet path is matched. The context path and any path info are not part of it.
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
		try {
			// When the request is not authorized, the chain stops here and nothing further is
			// written by this filter.
			if (webMvcSecurity.isRequestAuthorized(request, response)) {
				chain.doFilter(request, response);
			}
		} catch (Exception e) {
			// Every failure, including ServletException and IOException, is wrapped in a new
			// ServletException.
			throw new ServletException(e);
		}
	}

}
