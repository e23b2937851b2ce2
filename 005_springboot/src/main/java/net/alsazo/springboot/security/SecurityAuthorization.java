/*
 * Decides per HTTP request whether it is authorized, with access to the response.
 */
package net.alsazo.springboot.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface SecurityAuthorization {
	
	boolean isRequestAuthorized(HttpServletRequest request, HttpServletResponse response) throws Exception;

}
