/*
 * Guards Spring MVC requests with HTTP Basic authentication. The Authorization header is split at
 * its first space; if the scheme is Basic, the rest is Base64-decoded and split at its first colon
 * into username and password. Those, with the raw header, go to the SecurityCredential for
 * checking, and any failure answers 401 with a WWW-Authenticate challenge naming the realm. Spring
 * calls afterPropertiesSet before use to check the credential and fill in the realm.
 * getSecurityUser hands only the raw header to the credential.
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
		ErrorHelper.throwNull(this.credential, "credential required");
		this.realm = ObjectHelper.useOrDefault(this.realm, "Protected");
	}
	
	@Override
	public boolean isRequestAuthorized(HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean authorized = false;
		String authorization = WebMvcHelper.getHeader(request, getHeaderKey());
		if (authorization != null) {
			int idx = authorization.indexOf(" ");
			if (idx != -1) {
				String basic = authorization.substring(0, idx);
				// The scheme match ignores case, so "basic" and "BASIC" are also accepted.
				if ("Basic".equalsIgnoreCase(basic)) {
					String userpass;
					try {
						// Bad Base64 becomes an empty string, so no colon is found and the request
						// gets a 401 instead of an exception. The bytes are read with the platform
						// default charset.
						userpass = new String(Base64.getDecoder().decode(authorization.substring(idx + 1)));
					} catch (IllegalArgumentException e) {
						userpass = "";
					}
					// Splitting at the first colon lets the password hold colons: "ann:a:b" gives
					// username "ann" and password "a:b".
					idx = userpass.indexOf(":");
					if (idx != -1) {
						String username = userpass.substring(0, idx);
						String password = userpass.substring(idx + 1);
						MapStringObject parameter = new MapStringObject()
							.setValue("authorization", authorization)
							.setValue("username", username)
							.setValue("password", password);
						authorized = credential.isValidCredential(parameter);
					}
				}
			}
		}
		if (!authorized) {
			// The challenge header is set before sendError, which commits the response, so it goes
			// out with the 401.
			response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
		return authorized;
	}

	@Override
	public String getHeaderKey() {
		return "Authorization";
	}

	@Override
	public SecurityUser getSecurityUser(HttpServletRequest request) {
		// The header is not decoded or checked here; the credential alone resolves the user from
		// it.
		String authorization = WebMvcHelper.getHeader(request, getHeaderKey());
		if (authorization != null) {
			MapStringObject parameter = new MapStringObject()
				.setValue("authorization", authorization);
			return credential.getSecurityUser(parameter);
		}
		return null;
	}
	
}
