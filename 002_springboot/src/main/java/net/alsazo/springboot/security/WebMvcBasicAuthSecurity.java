/*
 * Servlet version of the HTTP Basic check. afterPropertiesSet must run first to require a
 * SecurityCredential and default the realm to "Protected". isRequestAuthorized decodes the user
 * name and password from the Authorization header, asks the credential to accept them, and on
 * failure sends a 401 challenge before returning false.
 */
package net.alsazo.springboot.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Base64;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.WebMvcHelper;
import net.alsazo.springboot.object.MapStringObject;

import org.springframework.beans.factory.InitializingBean;

/**
 * 
 * Implementation of {@link WebMvcSecurity} for basic authentication
 * 
 * The format is "Authorization: Basic [base64 token]"
 * where token is base64 encode of "username:password"
 *
 */
public class WebMvcBasicAuthSecurity implements WebMvcSecurity, InitializingBean {

	private String realm;
	private SecurityCredential credential;
	
	public WebMvcBasicAuthSecurity setRealm(String realm) {
		this.realm = realm;
		return this;
	}

	public WebMvcBasicAuthSecurity setCredential(SecurityCredential credential) {
		this.credential = credential;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		ErrorHelper.throwNull(credential, () -> "credential required");
		realm = ObjectHelper.useOrDefault(realm, "Protected");
	}
	
	@Override
	public boolean isRequestAuthorized(HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean authorized = false;
		String authorization = WebMvcHelper.getHeader(request, getHeaderKey());
		if (authorization != null) {
			int idx = authorization.indexOf(" ");
			if (idx != -1) {
				String basic = authorization.substring(0, idx);
				// Any capitalisation of the scheme matches. A header without a space, or with
				// another scheme, stays unauthorized.
				if ("Basic".equalsIgnoreCase(basic)) {
					String userpass;
					try {
						// Invalid Base64 yields an empty string, so the request ends as
						// unauthorized instead of raising. The decoding uses the platform default
						// charset.
						userpass = new String(Base64.getDecoder().decode(authorization.substring(idx + 1)));
					} catch (IllegalArgumentException e) {
						userpass = "";
					}
					// Only the first colon separates the two parts: "a:b:c" gives username "a" and
					// password "b:c".
					idx = userpass.indexOf(":");
					if (idx != -1) {
						String username = userpass.substring(0, idx);
						String password = userpass.substring(idx + 1);
						var parameter = new MapStringObject()
							.setValue("authorization", authorization)
							.setValue("username", username)
							.setValue("password", password);
						authorized = credential.isValidCredential(parameter);
					}
				}
			}
		}
		if (!authorized) {
			// The challenge header is set before sendError because sendError commits the response,
			// and header changes made after that no longer reach the client.
			response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
		// A false result means the 401 error response has already been sent.
		return authorized;
	}

	@Override
	public String getHeaderKey() {
		return "Authorization";
	}
	
	@Override
	public SecurityUser getSecurityUser(HttpServletRequest request) {
		SecurityUser securityUser = null;
        String authorization = WebMvcHelper.getHeader(request, getHeaderKey());
        if (authorization != null) {
        	// The credential gets only the raw header, not the parsed user and password. A request
        	// with no header yields null.
        	var parameter = new MapStringObject().setValue("authorization", authorization);
        	securityUser = credential.getSecurityUser(parameter);
        }
        return securityUser;
	}

}
