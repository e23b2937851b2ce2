/*
 * Guards the admin API of a reactive (WebFlux) server and also serves its login, logout and
 * request-info replies. The fluent setters configure the fields, and afterPropertiesSet must run
 * before any request is handled: it insists on a credential and an admin handler and fills in
 * defaults for the rest. isRequestAuthorized tests its branches in a fixed order: admin web pages,
 * then the info header, then POST login, then token validation with optional host and user-agent
 * matching, and finally logout. createParameter builds the authorization/host/agent map that
 * validation, user lookup and logout all hand to the same SecurityCredential.
 */
package net.alsazo.springboot.admin;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.ThreadHelper;
import net.alsazo.springboot.helper.WebFluxHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.security.SecurityCredential;
import net.alsazo.springboot.security.SecurityUser;
import net.alsazo.springboot.security.WebFluxSecurity;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class WebFluxAdminSecurity implements WebFluxSecurity, InitializingBean {

	private SecurityCredential credential;
	private AdminHandler adminHandler;
	private DataMapper dataMapper;
	/**
	 * Name of the request header carrying the token. A null, empty or whitespace-only value
	 * becomes "Authorization" in afterPropertiesSet.
	 */
	private String headerKey;
	/**
	 * Boxed flags that stay null until afterPropertiesSet. They are read through
	 * Boolean.TRUE.equals, so null behaves as disabled.
	 */
	private Boolean enableRemoteHost;
	private Boolean enableUserAgent;

	/**
	 * Set security credential
	 * @param credential security credential
	 * @return this object
	 */
	public WebFluxAdminSecurity setCredential(SecurityCredential credential) {
		this.credential = credential;
		return this;
	}
	
	/**
	 * Set admin handler
	 * @param adminHandler admin handler
	 * @return this object
	 */
	public WebFluxAdminSecurity setAdminHandler(AdminHandler adminHandler) {
		this.adminHandler = adminHandler;
		return this;
	}
	
	/**
	 * Set data mapper
	 * @param dataMapper data mapper
	 * @return this object
	 */
	public WebFluxAdminSecurity setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
		return this;
	}
	
	/**
	 * Set custom header validation
	 * @param headerKey header key name
	 * @return this object
	 */	
	public WebFluxAdminSecurity setHeaderKey(String headerKey) {
		this.headerKey = headerKey;
		return this;
	}
	
	/**
	 * Set enable remote host validation
	 * @param enable enable or not
	 * @return this object
	 */
	public WebFluxAdminSecurity setEnableRemoteHost(Boolean enable) {
		this.enableRemoteHost = enable;
		return this;
	}
	
	/**
	 * Set enable user agent validation
	 * @param enable enable or not
	 * @return this object
	 */
	public WebFluxAdminSecurity setEnableUserAgent(Boolean enable) {
		this.enableUserAgent = enable;
		return this;
	}

	// InitializingBean
	@Override
	public void afterPropertiesSet() throws Exception {
		// Credential and admin handler have no fallback, so both are checked here, before any
		// request reaches isRequestAuthorized.
		ErrorHelper.throwNull(this.credential, () -> "credential required");
		ErrorHelper.throwNull(this.adminHandler, () -> "adminHandler required");
		this.dataMapper = ObjectHelper.useOrDefault(this.dataMapper, FrameworkHelper::defaultDataMapper);
		this.enableRemoteHost = ObjectHelper.useOrDefault(this.enableRemoteHost, Boolean.FALSE);
		this.enableUserAgent = ObjectHelper.useOrDefault(this.enableUserAgent, Boolean.FALSE);
		// The value is trimmed first so the emptiness test on the next line catches blanks. For
		// example, " X-Token " becomes "X-Token", while "   " trims to empty and falls back to
		// "Authorization".
		this.headerKey = ObjectHelper.useOrDefault(this.headerKey, "").trim();
		this.headerKey = ObjectHelper.useOrElse(!this.headerKey.isEmpty(), this.headerKey, "Authorization");
	}	

	// WebFluxSecurity
	
	@Override
	public Mono<Void> isRequestAuthorized(final ServerWebExchange exchange) {		
		final ServerHttpRequest request = exchange.getRequest();		
		final String servletPath	= request.getPath().pathWithinApplication().value();
		
		// Jika admin page, lanjutkan ke halaman ....
		if (adminHandler.isWebEnabled() && servletPath.startsWith(adminHandler.getWebPath())) {
			return null;
		}
		final AdminProperties.Api api = adminHandler.getProperties().getApi();
		// Jika header info, kembalikan dengan informasi mengenai request ...
		final boolean isInfo = WebFluxHelper.getHeader(boolean.class, request, api.getInfoHeader(), false);
		if (isInfo) {
			return info(exchange);
		}
		// Jika login form (POST), mulai login ...
		final String loginPath = adminHandler.getApiPath() + api.getLoginPath();
		if (servletPath.startsWith(loginPath) && HttpMethod.POST.equals(request.getMethod())) {
			return login(exchange);
		}
		// Otherwise, validasi berdasarkan credential
		final MapStringObject parameter = createParameter(request, headerKey);
		final String authorization		= parameter.getValue("authorization", "");
		// Di header harus ada authorization
		if (authorization.isEmpty()) {
			return unauthorized(exchange);
		}
		// Authorization harus valid
		if (!credential.isValidCredential(parameter)) {
			return unauthorized(exchange);
		}
		// Mendapatkan user berdasarkan authorization
		final SecurityUser user = credential.getSecurityUser(parameter);
		if (user == null) {
			return unauthorized(exchange);
		}
		// Cek berdasarkan remote host jika diperlukan
		if (Boolean.TRUE.equals(this.enableRemoteHost)) {
			String host = user.getAttribute(String.class, SecurityUser.Attribute.HOST, "");
			if (!host.equals(WebFluxHelper.getRemoteHost(request))) {
				return unauthorized(exchange);
			}
		}
		// Cek berdasarkan user agent jika diperlukan
		if (Boolean.TRUE.equals(this.enableUserAgent)) {
			String agent = user.getAttribute(String.class, SecurityUser.Attribute.AGENT, "");
			if (!agent.equals(WebFluxHelper.getUserAgent(request))) {
				return unauthorized(exchange);
			}
		}
		// Jika logout, invalidate credential ....
		final String logoutPath = adminHandler.getApiPath() + api.getLogoutPath();
		if (servletPath.startsWith(logoutPath)) {
			return logout(parameter);
		}
		return null;
	}
	
	/**
	 * Looks the user up straight from the header, without the isValidCredential, host or agent
	 * checks that isRequestAuthorized applies.
	 */
	@Override
	public SecurityUser getSecurityUser(ServerHttpRequest request) {
		final MapStringObject parameter = createParameter(request, this.headerKey);
		return credential.getSecurityUser(parameter);
	}
	
	@Override
	public String getHeaderKey() {	
		return headerKey;
	}
	
	// private
	
	// create parameter berdasarkan header
	private MapStringObject createParameter(final ServerHttpRequest request, final String authHeader) {
		// An absent header yields "", matching the emptiness test in isRequestAuthorized. Host and
		// agent are always captured so the credential can compare them.
		final String authorization	= WebFluxHelper.getHeader(request, authHeader, "");
		final String remoteHost		= WebFluxHelper.getRemoteHost(request);
		final String userAgent		= WebFluxHelper.getUserAgent(request);
		return new MapStringObject()
			.setValue("authorization", authorization)
			.setValue("host", remoteHost)
			.setValue("agent", userAgent);
	}
		
	private Mono<Void> info(final ServerWebExchange exchange) {
		final ServerHttpRequest request = exchange.getRequest();
		// Reports details of the thread that is handling this request. The thread group name is
		// left null when the group or its name is null.
		final Thread thread	= Thread.currentThread();
		final String tgroup = ObjectHelper.callIf(
			thread.getThreadGroup() != null && thread.getThreadGroup().getName() != null, 
			() -> thread.getThreadGroup().getName()
		);
		HttpMethod method = ObjectHelper.useOrDefault(request.getMethod(), null);
		MapStringObject info = new MapStringObject()
			.setValue("ContextPath", request.getPath().contextPath().value())
			.setValue("Method", (method != null ? method.name() : null))
			.setValue("QueryParams", request.getQueryParams());
		
		// getRemoteAddress may be null, and then no remote fields are added; RemoteAddr also needs
		// a resolved InetAddress.
		InetSocketAddress address = request.getRemoteAddress();
		if (address != null) {
			if (address.getAddress() != null) {
				info.setValue("RemoteAddr", address.getAddress().getHostAddress());
			}
			info
				.setValue("RemoteHost", address.getHostName())
				.setValue("RemotePort", address.getPort());
		}
		
		info
			.setValue("RequestId", request.getId())
			.setValue("RequestURI", request.getURI())
			.setValue("ServletPath", request.getPath().pathWithinApplication().value())
			.setValue("Headers", request.getHeaders())
			.setValue("Parameters", request.getQueryParams())
			.setValue("Cookies", request.getCookies())
			.setValue("ThreadGroup", tgroup)
			.setValue("ThreadName", thread.getName())
			.setValue("ThreadVirtual", ThreadHelper.isThreadVirtual(thread));
		return sendResult(exchange, Result.success(info));
	}
	
	private Mono<Void> login(final ServerWebExchange exchange) {
		final ServerHttpRequest request = exchange.getRequest();
		// Username and password are read from query parameters, not the body, and are checked in
		// order. A missing username gives LOGIN-01 even if the password is missing too.
		final String username		= request.getQueryParams().getFirst("username");
		if (username == null || username.isEmpty()) {
			return sendResult(exchange, Result.error("LOGIN-01", "username is required"));
		}
		final String password = request.getQueryParams().getFirst("password");
		if (password == null || password.isEmpty()) {
			return sendResult(exchange, Result.error("LOGIN-02", "password is required"));
		}
		// Each successful login gets a fresh random UUID as its token. registerUser receives it
		// together with the caller's host and agent, so later requests can be matched when those
		// checks are on.
		final String authorization	= UUID.randomUUID().toString();
		final MapStringObject parameter = new MapStringObject()
			.setValue("username", username)
			.setValue("password", password)
			.setValue("authorization", authorization)
			.setValue("host", WebFluxHelper.getRemoteHost(request))
			.setValue("agent", WebFluxHelper.getUserAgent(request));
		if (!credential.registerUser(parameter)) {
			return sendResult(exchange, Result.error("LOGIN-03", "Invalid user"));
		}
		// The token is returned in the Result body, and clients send it back in the headerKey
		// header.
		return sendResult(exchange, Result.success(authorization));
	}
	
	private Mono<Void> logout(final MapStringObject parameter) {
		credential.invalidate(parameter);
		return Mono.empty();
	}
	
	private Mono<Void> unauthorized(final ServerWebExchange exchange) {
		// Rejection sets 401 and completes with no body.
		exchange.getResponse().setStatusCode(HttpStatus.UNAUTHORIZED);
		return Mono.empty();
	}
	
	private Mono<Void> sendResult(final ServerWebExchange exchange, final Result result) {
		// Every JSON reply goes through the dataMapper chosen in afterPropertiesSet.
		return WebFluxHelper.createResponse(result, exchange, dataMapper, true);
	}

}
