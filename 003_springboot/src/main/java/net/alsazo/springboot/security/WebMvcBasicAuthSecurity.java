/*
 * Enforces HTTP Basic authentication for Spring MVC requests. isRequestAuthorized reads the
 * Authorization header, splits the decoded user:password pair and hands it, with the raw header,
 * to the configured SecurityCredential for the decision. The setters return this so configuration
 * can be chained, and afterPropertiesSet must run before use, since it requires a credential and
 * defaults the realm to "Protected". On every rejection the response gets a WWW-Authenticate
 * challenge naming the realm plus a 401 error, so callers only need to stop processing when false
 * comes back.
 */
package net.alsazo.springboot.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Base64;

import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.util.WebMvcUtil;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class WebMvcBasicAuthSecurity implements SecurityAuthorization, InitializingBean {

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
		// Assert.notNull throws IllegalArgumentException, so a missing credential stops bean
		// initialisation.
		Assert.notNull(credential, "credential is required");
		if (realm == null) {
			realm = "Protected";
		}
	}
	
	@Override
	public boolean isRequestAuthorized(HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean authorized = false;
		String authorization = WebMvcUtil.getHeader(request, "Authorization");
		if (authorization != null) {
			// The scheme is the text before the first space; a header with no space, or a scheme
			// other than Basic, falls through to the 401 below.
			int idx = authorization.indexOf(" ");
			if (idx != -1) {
				String basic = authorization.substring(0, idx);
				if ("Basic".equalsIgnoreCase(basic)) {
					// Malformed Base64 is treated like a value with no colon and fails
					// authorization. The decoded bytes use the platform default charset.
					String userpass;
					try {
						userpass = new String(Base64.getDecoder().decode(authorization.substring(idx + 1)));
					} catch (IllegalArgumentException e) {
						userpass = "";
					}
					// Only the first colon splits, so "bob:a:b" gives username "bob" and password
					// "a:b"; an empty password is passed on as is.
					idx = userpass.indexOf(":");
					if (idx == -1) {
						response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
						response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
						// Returns at once because the challenge and error were just sent; reaching
						// the block below would send them a second time.
						return false;
					}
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
		if (!authorized) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
		return authorized;
	}

}
