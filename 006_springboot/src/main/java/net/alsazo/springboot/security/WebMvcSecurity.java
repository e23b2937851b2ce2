/*
 * Contract for a servlet request guard: it checks authorization and may write the rejection
 * response, resolves the user and names the header it reads.
 */
package net.alsazo.springboot.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface WebMvcSecurity {

	boolean isRequestAuthorized(HttpServletRequest req, HttpServletResponse res) throws Exception;

	SecurityUser getSecurityUser(HttpServletRequest request);
	
	String getHeaderKey();
	
}
