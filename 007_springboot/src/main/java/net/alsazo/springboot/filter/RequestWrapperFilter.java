/*
 * Servlet filter that passes a RequestWrapper around each request, instead of the request itself,
 * to the rest of the chain. OncePerRequestFilter checks shouldNotFilter first. When the servlet
 * path matches any registered Ant pattern, the request passes through unwrapped.
 */
package net.alsazo.springboot.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.alsazo.springboot.wrapper.RequestWrapper;

import org.springframework.util.AntPathMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Class untuk mengganti HttpServletRequest dengan object
 * {@link RequestWrapper RequestWrapper}
 * 
 */
public class RequestWrapperFilter extends OncePerRequestFilter {

	private final AntPathMatcher matcher = new AntPathMatcher();
	
	private final Set<String> ignorePaths = new HashSet<>();
	
	/**
	 * 
	 * Set URL yang tidak perlu diproses oleh filter ini
	 *  
	 * @param paths
	 * Array URL
	 * @return
	 * Instance object
	 */
	public RequestWrapperFilter setIgnorePaths(String... paths) {
		// Patterns build up across calls; a null array adds nothing, and repeated patterns
		// collapse in the set.
		if (paths != null) {
			for (String path : paths) {
				ignorePaths.add(path);
			}
		}
		return this;
	}
	
	@Override
	public void doFilterInternal(
			HttpServletRequest request, 
			HttpServletResponse response, 
			FilterChain filterChain
	) throws ServletException, IOException {
		filterChain.doFilter(new RequestWrapper(request), response);
	}

	@Override
	protected boolean shouldNotFilter(HttpServletRequest request) 
	throws ServletException {
		String path = request.getServletPath();
		for (String ignorePath : ignorePaths) {
			if (matcher.match(ignorePath, path)) {
				return true;
			}
		}
		return false;
	}

}
