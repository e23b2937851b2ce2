/*
 * Servlet counterpart of the WebFlux Basic check. It parses the Authorization header the same way,
 * splitting the scheme at the first space and the decoded text at the first colon, and passes
 * authorization, username and password to the SecurityCredential. On failure, it sets the
 * WWW-Authenticate challenge and sends a 401 error itself, then returns false. When the credential
 * accepts the request, it returns true and leaves the response untouched.
 */
package net.alsazo.springboot.security;

import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.WebMvcHelper;
import net.alsazo.springboot.object.MapStringObject;

import org.springframework.beans.factory.InitializingBean;

public class WebMvcBasicAuthSecurity implements WebMvcSecurity, InitializingBean {
	
	private String 				realm;
	private SecurityCredential 	credential;
	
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
		ErrorHelper.throwNull(credential, "credential required");
		// If no realm is set, the challenge uses "Protected".
		realm = ObjectHelper.useOrDefault(realm, "Protected");
	}

	@Override
	public boolean isRequestAuthorized(HttpServletRequest req, HttpServletResponse res) throws Exception {
	    boolean authorized = false;
	    String authorization = WebMvcHelper.getHeader(req, getHeaderKey());
	    if (authorization != null) {
	    	int idx = authorization.indexOf(" ");
	        if (idx != -1) {
	        	String basic = authorization.substring(0, idx);
	        	if ("Basic".equalsIgnoreCase(basic)) {    	        		
	        		String userpass;
	        		try {
	        			// Malformed Base64 becomes an empty string and is rejected by the colon
	        			// check that follows.
	        			userpass = new String(Base64.getDecoder().decode(authorization.substring(idx + 1)));
	        		} catch (IllegalArgumentException e) {
	        			userpass = "";
	        		}
	        		// Because the text is split at its first colon, passwords may contain colons.
	        		idx = userpass.indexOf(":");
	        		if (idx == -1) {
	        			res.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
	        			// sendError commits the response, so the header has to be set before it.
	        			res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	        			return false;
	        		}
	        		String username = userpass.substring(0, idx);
	        		String password = userpass.substring(idx + 1);
	        		MapStringObject parameter = new MapStringObject()
	        			.setValue("authorization", authorization)
	        			.setValue("username", username)
	        			.setValue("password", password)
	        		;
	        		authorized = credential.isValidCredential(parameter);
	        	}
	        }
	    }        
        // This covers a missing header, a non-Basic scheme and a credential the store rejects.
        if (!authorized) {
	        res.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
	        res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
        // False means a 401 has already been sent.
        return authorized;
	}

	@Override
	public String getHeaderKey() {
		return "Authorization";
	}

	@Override
	public SecurityUser getSecurityUser(HttpServletRequest request) {
		// Returns null when the request has no Authorization header; otherwise the credential
		// resolves the user from the raw header value.
		String authorization = WebMvcHelper.getHeader(request, getHeaderKey());
		if (authorization != null) {
	    	MapStringObject parameter = new MapStringObject()
	    		.setValue("authorization", authorization)
	    	;
	    	return credential.getSecurityUser(parameter);
	    }
		return null;
	}	

}
