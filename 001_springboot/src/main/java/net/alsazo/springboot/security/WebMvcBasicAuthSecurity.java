/*
 * Checks HTTP Basic credentials on a servlet request and returns whether it may proceed. The
 * Authorization header is decoded to user:password and passed, with the raw header, to the
 * configured SecurityCredential. Any failure sets a WWW-Authenticate challenge for the realm and
 * sends a 401 error. getSecurityUser resolves the user from the raw header alone.
 * afterPropertiesSet must run before use.
 */
package net.alsazo.springboot.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Base64;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.WebMvcHelper;
import net.alsazo.springboot.object.MapStringObject;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.util.Assert;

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
		Assert.notNull(credential, "credential is required");
		// An unset realm defaults to "Protected".
		realm = ObjectHelper.useOrDefault(realm, "Protected");
	}
	
	@Override
	public boolean isRequestAuthorized(HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean authorized = false;
		String authorization = WebMvcHelper.getHeader(request, getHeaderKey());
		if (authorization != null) {
			// A header with no space, or with a scheme other than Basic ignoring case, leaves
			// authorized false and ends in the 401 at the bottom.
			int idx = authorization.indexOf(" ");
			if (idx != -1) {
				String basic = authorization.substring(0, idx);
				if ("Basic".equalsIgnoreCase(basic)) {
					String userpass;
					try {
						userpass = new String(Base64.getDecoder().decode(authorization.substring(idx+1)));
					} catch (IllegalArgumentException e) {
						// Invalid Base64 turns into an empty string, which then fails the colon
						// check.
						userpass = "";
					}
					idx = userpass.indexOf(":");
					if (idx == -1) {
						// Returns false with the challenge header and an error response.
						response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
						response.sendError(HttpStatus.UNAUTHORIZED.value());
						return false;
					}
					// Only the first colon splits the pair, so a password may itself contain
					// colons.
					String username = userpass.substring(0, idx);
					String password = userpass.substring(idx+1);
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
			response.sendError(HttpStatus.UNAUTHORIZED.value());
		}
		// Both paths that return false have already sent the 401 error.
		return authorized;
	}
	
	@Override
	public String getHeaderKey() {
		return HttpHeaders.AUTHORIZATION;
	}
	
	@Override
	public SecurityUser getSecurityUser(HttpServletRequest request) {
		String authorization = WebMvcHelper.getHeader(request, getHeaderKey());
		if (authorization != null) {
			MapStringObject parameter = new MapStringObject()
				.setValue("authorization", authorization);
			// The credential receives the undecoded header value.
			return credential.getSecurityUser(parameter);
		}
		return null;
	}
	
}
