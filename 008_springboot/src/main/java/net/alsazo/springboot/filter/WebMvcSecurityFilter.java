/*
 * Servlet filter that lets a request continue down the chain only when WebMvcSecurity authorizes
 * it, and skips the check for servlet paths matching an ignore pattern. afterPropertiesSet
 * requires the security object and defaults the path matcher, so it must run before requests
 * arrive.
 */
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

public class WebMvcSecurityFilter extends OncePerRequestFilter {
		
	private PathMatcher 	pathMatcher;
	/**
	 * Starts empty, so shouldNotFilter can iterate before any setter is called.
	 */
	private StringSet		ignorePaths = new StringSet();
	
	private WebMvcSecurity	webMvcSecurity;
	
	// -----------------------------------------------------------------------------------------------
		
	public WebMvcSecurityFilter setPathMatcher(PathMatcher pathMatcher) {
		this.pathMatcher = pathMatcher;
		return this;
	}
	
	public WebMvcSecurityFilter setWebMvcSecurity(WebMvcSecurity webMvcSecurity) {
		this.webMvcSecurity = webMvcSecurity;
		return this;
	}
	
	public WebMvcSecurityFilter setIgnorePaths(String... paths) {
		// Null keeps the current patterns; an array replaces them, with null entries dropped.
		if (paths != null) {
			this.ignorePaths.clear();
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
	
	// -----------------------------------------------------------------------------------------------
	
	@Override
	public void afterPropertiesSet() throws ServletException {
		ErrorHelper.throwNull(webMvcSecurity, "webMvcSecurity required");
		// A missing matcher is replaced by the framework default.
		this.pathMatcher = ObjectHelper.useOrDefault(pathMatcher, FrameworkHelper::defaultPathMatcher);
		super.afterPropertiesSet();
	}
	
	
	@Override
	protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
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
		try {
			// When authorization fails, the chain is not called, and the response is whatever
			// isRequestAuthorized left on it.
			if (webMvcSecurity.isRequestAuthorized(request, response)) {
				chain.doFilter(request, response);
			}
		} catch (Exception e) {
			// Any exception, including an IOException or ServletException from the chain, reaches
			// the container as a ServletException.
			throw new ServletException(e);
		}
	}



}
