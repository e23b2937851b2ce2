/*
 * Servlet contract for authorizing a request against its response, resolving the request's user,
 * and naming the header it reads.
 */
package net.alsazo.springboot.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface WebMvcSecurity {

	public boolean isRequestAuthorized(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	public SecurityUser getSecurityUser(HttpServletRequest request);
	
	public String getHeaderKey();
	
}
