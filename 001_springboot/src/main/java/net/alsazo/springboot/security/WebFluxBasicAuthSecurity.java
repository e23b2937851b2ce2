/*
 * Checks HTTP Basic credentials on a reactive request. isRequestAuthorized decodes the
 * Authorization header into a user:password pair and passes it, with the raw header, to the
 * configured SecurityCredential. A rejected request gets a WWW-Authenticate challenge naming the
 * realm, a 401 status and an empty Mono. getSecurityUser hands only the raw header to the same
 * credential. afterPropertiesSet must run first, since it requires a credential and fills in the
 * realm.
 */
package net.alsazo.springboot.security;

import java.util.Base64;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.WebFluxHelper;
import net.alsazo.springboot.object.MapStringObject;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.Assert;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class WebFluxBasicAuthSecurity implements WebFluxSecurity, InitializingBean {

	private String realm;
	/**
	 * Required; it decides validity and resolves users, and afterPropertiesSet checks that it is
	 * set.
	 */
	private SecurityCredential credential;
	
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
		Assert.notNull(credential, "credential is required");
		// An unset realm falls back to "Protected" in the challenge header.
		realm = ObjectHelper.useOrDefault(realm, "Protected");
	}
	
	@Override
	public Mono<Void> isRequestAuthorized(ServerWebExchange exchange) {
		ServerHttpRequest request = exchange.getRequest();
		ServerHttpResponse response = exchange.getResponse();
		boolean authorized = false;
		String authorization = WebFluxHelper.getHeader(request, getHeaderKey());
		if (authorization != null) {
			// The scheme is the text before the first space. A header with no space, or with a
			// scheme other than Basic in any letter case, skips decoding and reaches the 401
			// branch below.
			int idx = authorization.indexOf(" ");
			if (idx != -1) {
				String basic = authorization.substring(0, idx);
				if ("Basic".equalsIgnoreCase(basic)) {
					String userpass;
					try {
						userpass = new String(Base64.getDecoder().decode(authorization.substring(idx+1)));
					} catch (IllegalArgumentException e) {
						// Malformed Base64 becomes an empty string, which has no colon and so
						// takes the rejection path just below.
						userpass = "";
					}
					idx = userpass.indexOf(":");
					if (idx == -1) {
						// A decoded value without a colon ends here, with the challenge header
						// and 401 status set.
						response.getHeaders().set("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
						response.setStatusCode(HttpStatus.UNAUTHORIZED);
						return Mono.empty();
					}
					// Splits at the first colon only, so "user:pa:ss" gives username "user" and
					// password "pa:ss".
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
			response.getHeaders().set("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
			response.setStatusCode(HttpStatus.UNAUTHORIZED);
			return Mono.empty();
		}
		// An authorized request returns null rather than a Mono; only rejections produce the empty
		// Mono.
		return null;
	}
	
	@Override
	public String getHeaderKey() {
		return HttpHeaders.AUTHORIZATION;
	}
	
	@Override
	public SecurityUser getSecurityUser(ServerHttpRequest request) {
		String authorization = WebFluxHelper.getHeader(request, getHeaderKey());
		if (authorization != null) {
			MapStringObject parameter = new MapStringObject()
				.setValue("authorization", authorization);
			return credential.getSecurityUser(parameter);
		}
		return null;
	}
	
}
