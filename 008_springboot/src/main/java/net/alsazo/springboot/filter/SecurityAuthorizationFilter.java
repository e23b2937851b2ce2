/*
 * Servlet filter that runs at most once per request and guards it with a SecurityAuthorization.
 * Requests whose servlet path matches any configured Ant-style ignore pattern skip the filter
 * entirely. Every other request continues down the chain only when the authorization answers true.
 * Configuration uses chained setters, and setSecurityAuthorization must be called before
 * initialization, because afterPropertiesSet rejects a null value.
 */
package net.alsazo.springboot.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.alsazo.springboot.security.SecurityAuthorization;

import org.springframework.util.AntPathMatcher;
import org.springframework.util.Assert;
import org.springframework.web.filter.OncePerRequestFilter;

public class SecurityAuthorizationFilter extends OncePerRequestFilter {

	private final AntPathMatcher antPathMatcher = new AntPathMatcher();
	
	private Set<String> ignorePaths = new HashSet<>();
	private SecurityAuthorization securityAuthorization;
	
	public SecurityAuthorizationFilter setSecurityAuthorization(SecurityAuthorization securityAuthorization) {
		this.securityAuthorization = securityAuthorization;
		return this;
	}

	/**
	 * A null array leaves the current patterns untouched. A non-null array replaces them all, and
	 * addIgnorePaths drops any null elements.
	 */
	public SecurityAuthorizationFilter setIgnorePaths(String... paths) {
		if (paths != null) {
			ignorePaths.clear();
			for (String path : paths) {
				addIgnorePaths(path);
			}
		}
		return this;
	}
	
	public SecurityAuthorizationFilter addIgnorePaths(String path) {
		if (path != null) {
			ignorePaths.add(path);
		}
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws ServletException {
		Assert.notNull(securityAuthorization, "securityAuthorization is required");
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
			// Unauthorized requests are not passed down the chain
			if (securityAuthorization.isRequestAuthorized(request, response)) {
				chain.doFilter(request, response);
			}
		} catch (Exception ex) {
			// Checked and runtime failures from the authorization call or from downstream filters
			// are all rethrown wrapped in a ServletException.
			throw new ServletException(ex);
		}
	}
	
}
