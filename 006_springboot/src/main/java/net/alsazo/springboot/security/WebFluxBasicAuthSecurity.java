/*
 * Checks HTTP Basic authentication on a WebFlux exchange. It splits the Authorization header at
 * the first space, Base64-decodes the part after it and splits the result into username and
 * password at the first colon. It then passes them, together with the raw header, to the
 * configured SecurityCredential. A rejected request gets 401 with a WWW-Authenticate challenge and
 * an empty Mono, while an accepted request gets null, so a caller tells the two apart by checking
 * for null.
 */
package net.alsazo.springboot.security;

import java.util.Base64;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.WebFluxHelper;
import net.alsazo.springboot.object.MapStringObject;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class WebFluxBasicAuthSecurity implements WebFluxSecurity, InitializingBean {
	
	private String 				realm;
	private SecurityCredential 	credential;
	
	public WebFluxBasicAuthSecurity setRealm(String realm) {
		this.realm = realm;
		return this;
	}

	public WebFluxBasicAuthSecurity setCredential(SecurityCredential credential) {
		this.credential = credential;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		ErrorHelper.throwNull(credential, "credential required");
		// If no realm is set, the challenge header uses "Protected".
		realm = ObjectHelper.useOrDefault(realm, "Protected");
	}

	@Override
	public Mono<Void> isRequestAuthorized(ServerWebExchange exchange) {		
		ServerHttpRequest req  = exchange.getRequest();
		ServerHttpResponse res = exchange.getResponse();
	    boolean authorized = false;
	    String authorization = WebFluxHelper.getHeader(req, getHeaderKey());
	    if (authorization != null) {
	    	int idx = authorization.indexOf(" ");
	        if (idx != -1) {
	        	String basic = authorization.substring(0, idx);
	        	if ("Basic".equalsIgnoreCase(basic)) {    	        		
	        		String userpass;
	        		try {
	        			// Invalid Base64 becomes an empty string, which has no colon and so gets
	        			// the 401 below; the bytes are decoded with the platform default charset.
	        			userpass = new String(Base64.getDecoder().decode(authorization.substring(idx + 1)));
	        		} catch (IllegalArgumentException e) {
	        			userpass = "";
	        		}
	        		// Only the first colon splits the pair, so "a:b:c" gives username "a" and
	        		// password "b:c".
	        		idx = userpass.indexOf(":");
	        		if (idx == -1) {
	        			res.getHeaders().set("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
	        			res.setStatusCode(HttpStatus.UNAUTHORIZED);
	        			return Mono.empty();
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
        // A missing header, a header with no space, a scheme other than Basic or a rejected
        // credential all end here.
        if (!authorized) {
        	res.getHeaders().set("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
        	res.setStatusCode(HttpStatus.UNAUTHORIZED);
        	return Mono.empty();
        }
        // Null, not an empty Mono, means the request is authorized.
        return null;
	}

	@Override
	public String getHeaderKey() {
		return "Authorization";
	}

	@Override
	public SecurityUser getSecurityUser(ServerHttpRequest request) {
		// Only the raw header is passed, so the credential must resolve the user from it alone;
		// without the header, the result is null.
		String authorization = WebFluxHelper.getHeader(request, getHeaderKey());
		if (authorization != null) {
	    	MapStringObject parameter = new MapStringObject()
	    		.setValue("authorization", authorization)
	    	;
	    	return credential.getSecurityUser(parameter);
	    }
		return null;
	}	

}
