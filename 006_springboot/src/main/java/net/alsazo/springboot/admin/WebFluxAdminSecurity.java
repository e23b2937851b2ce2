/*
 * Guards an admin API running on reactive WebFlux by deciding, per request, whether to pass it on
 * or to answer it directly. isRequestAuthorized returns null when it gives no response of its own.
 * Otherwise it returns a Mono that has already set or written the response: a request-info dump, a
 * login that issues a random token, a 401, or a logout. The fluent setters configure the bean, and
 * afterPropertiesSet must run before any request so that defaults are filled in. The
 * SecurityCredential holds the issued tokens: registerUser stores them at login, isValidCredential
 * and getSecurityUser check them on each request, and invalidate drops them at logout.
 */
package net.alsazo.springboot.admin;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.security.SecurityCredential;
import net.alsazo.springboot.security.SecurityUser;
import net.alsazo.springboot.security.WebFluxSecurityAuthorization;
import net.alsazo.springboot.util.WebFluxUtil;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.Assert;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@SuppressWarnings("unchecked")
public class WebFluxAdminSecurity implements WebFluxSecurityAuthorization, InitializingBean {

	private SecurityCredential credential;
	private AdminProperties properties;
	private DataMapper dataMapper;
	/**
	 * Name of the request header that carries the token issued by login; after afterPropertiesSet
	 * it is never blank.
	 */
	private String headerKey;
	/**
	 * When true, the host stored with the user at login must equal this request's remote host;
	 * enableUserAgent does the same for the user agent.
	 */
	private Boolean enableRemoteHost;
	private Boolean enableUserAgent;
	
	public WebFluxAdminSecurity setCredential(SecurityCredential credential) {
		this.credential = credential;
		return this;
	}
	
	public WebFluxAdminSecurity setProperties(AdminProperties properties) {
		this.properties = properties;
		return this;
	}
	
	public WebFluxAdminSecurity setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
		return this;
	}
	
	public WebFluxAdminSecurity setHeaderKey(String headerKey) {
		this.headerKey = headerKey;
		return this;
	}
	
	public String getHeaderKey() {
		return headerKey;
	}
	
	public WebFluxAdminSecurity setEnableRemoteHost(Boolean enableRemoteHost) {
		this.enableRemoteHost = enableRemoteHost;
		return this;
	}
	
	public WebFluxAdminSecurity setEnableUserAgent(Boolean enableUserAgent) {
		this.enableUserAgent = enableUserAgent;
		return this;
	}
	
	/**
	 * Fails fast if credential or properties are unset, then fills defaults. For example, a
	 * headerKey of "  " trims to "" and becomes "Authorization"; a missing mapper becomes a
	 * DataMapperImpl and unset flags become false.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(credential, "credential is required");
		
		Assert.notNull(properties, "properties is required");
	
		headerKey = headerKey != null ? headerKey.trim() : "";
		if (headerKey.isEmpty()) {
			headerKey = "Authorization";
		}
		if (dataMapper == null) {
			dataMapper = new DataMapperImpl();
		}
		if (enableRemoteHost == null) {
			enableRemoteHost = false;
		}
		if (enableUserAgent == null) {
			enableUserAgent = false;
		}
	}

	/**
	 * Checks run in a fixed order. First the resource-path bypass, then the info header, then
	 * login, and only then the token; so info and login are answered before any header is read.
	 */
	@Override
	public Mono<Void> isRequestAuthorized(ServerWebExchange exchange) {
		ServerHttpRequest request = exchange.getRequest();
		
		AdminProperties.Resource resource = properties.getResource();
		String resourcePath = resource.getRequestPath();
		String servletPath = request.getPath().pathWithinApplication().value();
		// Plain prefix match: with a resource path of "/res", both "/res/app.js" and "/resources"
		// pass through.
		if (servletPath.startsWith(resourcePath)) {
			return null;
		}
		
		AdminProperties.Api api = properties.getApi();
		// The info header is parsed as a boolean, and an absent header counts as false.
		boolean isInfo = WebFluxUtil.getHeader(boolean.class, request, api.getInfoHeader(), false);
		if (isInfo) {
			return info(exchange);
		}
		
		String loginPath = api.getRequestPath() + api.getLoginPath();
		// Only POST reaches login; a GET on the login path falls through to the token check and
		// gets 401 without a token.
		if (servletPath.startsWith(loginPath) && HttpMethod.POST.equals(request.getMethod())) {
			return login(exchange);
		}
		
		String authorization = WebFluxUtil.getHeader(request, headerKey, "");
		if (authorization.isEmpty()) {
			return notAuthorized(exchange);
		}
		// The same map is passed to isValidCredential, getSecurityUser and, on the logout path,
		// invalidate, so all three see the token, host and agent of this request.
		MapStringObject parameter = new MapStringObject();
		parameter.put("authorization", authorization);
		parameter.put("host", WebFluxUtil.getRemoteHost(request));
		parameter.put("agent", WebFluxUtil.getUserAgent(request));
		
		if (!credential.isValidCredential(parameter)) {
			return notAuthorized(exchange);
		}
		
		SecurityUser user = credential.getSecurityUser(parameter);
		
		if (Boolean.TRUE.equals(enableRemoteHost)) {
			// A user with no stored HOST reads as "", so while the check is enabled it matches
			// only when the remote host is also "".
			String host = (String) user.getAttribute(String.class, SecurityUser.Attribute.HOST, "");
			if (!host.equals(WebFluxUtil.getRemoteHost(request))) {
				return notAuthorized(exchange);
			}
		}
		
		if (Boolean.TRUE.equals(enableUserAgent)) {
			String agent = (String) user.getAttribute(String.class, SecurityUser.Attribute.AGENT, "");
			if (!agent.equals(WebFluxUtil.getUserAgent(request))) {
				return notAuthorized(exchange);
			}
		}
		
		// Logout is reached only after the token has passed every check, so only a valid session
		// can be invalidated.
		String logoutPath = api.getRequestPath() + api.getLogoutPath();
		if (servletPath.startsWith(logoutPath)) {
			return logout(parameter);
		}
		
		// Authenticated request that is not a logout: null means no response is produced here.
		return null;
	}
	
	private Mono<Void> info(ServerWebExchange exchange) {
		ServerHttpRequest request = exchange.getRequest();
		
		MapStringObject info = new MapStringObject();
		
		info.put("ContextPath", request.getPath().contextPath().value());
		info.put("Method", request.getMethod().name());
		info.put("QueryParams", request.getQueryParams());
		
		// The remote address may be absent, and an unresolved address has no InetAddress, so
		// RemoteAddr is added only when both exist.
		InetSocketAddress address = request.getRemoteAddress();
		if (address != null) {
			if (address.getAddress() != null) {
				info.put("RemoteAddr", address.getAddress().getHostAddress());
			}
			info.put("RemoteHost", address.getHostName());
			info.put("RemotePort", address.getPort());
		}
		
		info.put("RequestId", request.getId());
		info.put("RequestURI", request.getURI());
		info.put("ServletPath", request.getPath().pathWithinApplication().value());
		
		info.put("Headers", request.getHeaders());
		info.put("Parameters", request.getQueryParams());
		info.put("Cookies", request.getCookies());
		
		return sendResult(exchange, Result.success(info));
	}
	
	/**
	 * Credentials come from query parameters even though the request is a POST. Each failure
	 * returns a Result error with a distinct code (LOGIN-01, -02, -03) rather than a 401.
	 */
	private Mono<Void> login(ServerWebExchange exchange) {
		ServerHttpRequest request = exchange.getRequest();
		
		String username = request.getQueryParams().getFirst("username");
		if (username == null || username.isEmpty()) {
			return sendResult(exchange, Result.error("LOGIN-01", "username is required"));
		}
		String password = request.getQueryParams().getFirst("password");
		if (password == null || password.isEmpty()) {
			return sendResult(exchange, Result.error("LOGIN-02", "password is required"));
		}

		// The token is created before registration so the credential store can record it together
		// with the client's host and agent; on success the client sends it back in the headerKey
		// header.
		String authorization = UUID.randomUUID().toString();
		MapStringObject parameter = new MapStringObject();
		parameter.put("username", username);
		parameter.put("password", password);
		parameter.put("authorization", authorization);
		parameter.put("host", WebFluxUtil.getRemoteHost(request));
		parameter.put("agent", WebFluxUtil.getUserAgent(request));
		
		if (!credential.registerUser(parameter)) {
			return sendResult(exchange, Result.error("LOGIN-03", "Invalid user"));
		}
		
		return sendResult(exchange, Result.success(authorization));
	}
	
	/**
	 * Completes empty without writing a body, leaving the response status as it is.
	 */
	private Mono<Void> logout(MapStringObject parameter) {
		credential.invalidate(parameter);
		return Mono.empty();
	}
	
	/**
	 * Sets 401 and completes without a body.
	 */
	private Mono<Void> notAuthorized(ServerWebExchange exchange) {
		exchange.getResponse().setStatusCode(HttpStatus.UNAUTHORIZED);
		return Mono.empty();
	}
	
	private Mono<Void> sendResult(ServerWebExchange exchange, Result result) {
		return WebFluxUtil.sendToClient(dataMapper, exchange, result);
	}

}
