/*
 * Spring OncePerRequestFilter that lets a request continue down the chain only when WebMvcSecurity
 * authorizes it. The check is skipped for servlet paths that match any configured Ant pattern.
 * setWebMvcSecurity must be called before afterPropertiesSet, which rejects a null security
 * object.
 */
package net.alsazo.springboot.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.security.WebMvcSecurity;

import org.springframework.util.AntPathMatcher;
import org.springframework.util.Assert;
import org.springframework.web.filter.OncePerRequestFilter;

public class WebMvcSecurityFilter extends OncePerRequestFilter {

	private final AntPathMatcher antPathMatcher = new AntPathMatcher();
	private StringSet ignorePaths						= new StringSet();
	private WebMvcSecurity webMvcSecurity;
	
	public WebMvcSecurityFilter() {}
	
	public WebMvcSecurityFilter setWebMvcSecurity(WebMvcSecurity webMvcSecurity) {
		this.webMvcSecurity = webMvcSecurity;
		return this;
	}
	
	/**
	 * A null array keeps the current patterns, an empty array clears them, and null entries are
	 * skipped.
	 */
	public WebMvcSecurityFilter setIgnorePaths(String... paths) {
		if (paths != null) {
			ignorePaths.clear();
			for (String path : paths) {
				addIgnorePaths(path);
			}
		}
		return this;
	}
	
	public WebMvcSecurityFilter addIgnorePaths(String path) {
		if (path != null) {
			ignorePaths.add(path);
		}
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws ServletException {
		Assert.notNull(webMvcSecurity, "webMvcSecurity required");
		super.afterPropertiesSet();
	}
	
	@Override
	protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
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
		try {
			boolean authorized = webMvcSecurity.isRequestAuthorized(request, response);
			// When the request is not authorized, the chain stops here.
			if (authorized) {
				chain.doFilter(request, response);
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
	
}
