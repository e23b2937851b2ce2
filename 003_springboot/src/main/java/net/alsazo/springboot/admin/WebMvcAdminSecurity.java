/*
 * Decides for each servlet request whether it may go on to the admin endpoints, returning true to
 * let it pass and false to stop it. Checks run in a fixed order: resource paths pass, a request
 * with the info header gets a dump of itself, a POST to the login path registers a user and
 * returns a new token, and anything else needs a token in headerKey that the SecurityCredential
 * accepts, optionally bound to the host and agent stored for that user. afterPropertiesSet must
 * run first, since isRequestAuthorized relies on the defaults it fills in.
 */
package net.alsazo.springboot.admin;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.security.SecurityAuthorization;
import net.alsazo.springboot.security.SecurityCredential;
import net.alsazo.springboot.security.SecurityUser;
import net.alsazo.springboot.util.WebMvcUtil;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class WebMvcAdminSecurity implements SecurityAuthorization, InitializingBean {
	
	/**
	 * Validates tokens, resolves their users, registers logins and invalidates on logout;
	 * required.
	 */
	private SecurityCredential	credential;
	private AdminProperties 	properties;
	private DataMapper 			dataMapper;
	/**
	 * Name of the header holding the token; null or blank becomes "Authorization".
	 */
	private String 				headerKey;
	/**
	 * When true, the caller's remote host must equal the host stored on the authenticated user;
	 * defaults to false.
	 */
	private Boolean 			enableRemoteHost;
	/**
	 * When true, the caller's user agent must equal the agent stored on the user; defaults to
	 * false.
	 */
	private Boolean 			enableUserAgent;

	public WebMvcAdminSecurity setCredential(SecurityCredential credential) {
		this.credential = credential; 
		return this;
	}
	
	public WebMvcAdminSecurity setProperties(AdminProperties properties) {
		this.properties = properties;
		return this;
	}
	
	public WebMvcAdminSecurity setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
		return this;
	}
	
	public WebMvcAdminSecurity setHeaderKey(String headerKey) {
		this.headerKey = headerKey;
		return this;
	}
	
	public String getHeaderKey() {
		return headerKey;
	}
	
	public WebMvcAdminSecurity setEnableRemoteHost(Boolean enableRemoteHost) {
		this.enableRemoteHost = enableRemoteHost;
		return this;
	}
	
	public WebMvcAdminSecurity setEnableUserAgent(Boolean enableUserAgent) {
		this.enableUserAgent = enableUserAgent;
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(credential, "credential is required");
		Assert.notNull(properties, "properties is required");
		// Trimmed first, so "  " counts as blank and falls back to the default.
		headerKey = headerKey != null ? headerKey.trim() : "";
		if (headerKey.isEmpty()) {
			headerKey = "Authorization";
		}
		if (dataMapper == null) {
			// Fallback mapper used by sendResult to write responses.
			dataMapper = new DataMapperImpl();
		}
		if (enableRemoteHost == null) {
			enableRemoteHost = Boolean.FALSE;
		}
		if (enableUserAgent == null) {
			enableUserAgent = Boolean.FALSE;
		}
	}
	
	@Override
	public boolean isRequestAuthorized(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String servletPath = request.getServletPath();
		AdminProperties.Resource resource = properties.getResource();
		if (resource != null) {
			String resourcePath = resource.getRequestPath();
			// Any servlet path starting with the resource request path passes without a token; a
			// null resource section turns this bypass off.
			if (servletPath.startsWith(resourcePath)) {
				return true;
			}
		}
		
		AdminProperties.Api api = properties.getApi();
		// Read as a boolean, false when absent; when true the request is answered with a dump of
		// itself before any token check.
		boolean isInfo = WebMvcUtil.getHeader(boolean.class, request, api.getInfoHeader(), false);
		if (isInfo) {
			return info(request, response);
		}
		
		// e.g. request path "/api" plus login path "/login" gives "/api/login"; only a POST logs
		// in, so a GET there still needs a token.
		String loginPath = api.getRequestPath() + api.getLoginPath();
		if (servletPath.startsWith(loginPath) && "POST".equalsIgnoreCase(request.getMethod())) {
			return login(request, response);
		}
		
		String authorization = WebMvcUtil.getHeader(request, headerKey, "");
		if (authorization.isEmpty()) {
			return notAuthorized(response);
		}
		
		String remoteHost = WebMvcUtil.getRemoteHost(request);
		String userAgent = WebMvcUtil.getUserAgent(request);
		
		// Login fills the same "authorization", "host" and "agent" keys, so the credential sees
		// both flows under identical names.
		MapStringObject parameter = new MapStringObject();
		parameter.put("authorization", authorization);
		parameter.put("host", remoteHost);
		parameter.put("agent", userAgent);
		
		if (!credential.isValidCredential(parameter)) {
			return notAuthorized(response);
		}
		
		SecurityUser user = credential.getSecurityUser(parameter);
		if (Boolean.TRUE.equals(enableRemoteHost)) {
			// Attributes default to "", so with the check on, a user without a stored host is
			// rejected unless the current host is also empty.
			String host = user.getAttribute(String.class, SecurityUser.Attribute.HOST, "");
			if (!host.equals(remoteHost)) {
				return notAuthorized(response);
			}
		}
		if (Boolean.TRUE.equals(enableUserAgent)) {
			String agent = user.getAttribute(String.class, SecurityUser.Attribute.AGENT, "");
			if (!agent.equals(userAgent)) {
				return notAuthorized(response);
			}
		}
		
		String logoutPath = api.getRequestPath() + api.getLogoutPath();
		// Matched only after the token passed every check, so only an accepted token is
		// invalidated; the request then stops with no body written here.
		if (servletPath.startsWith(logoutPath)) {
			return logout(parameter);
		}
		
		return true;
	}
	
	/**
	 * Answers with a snapshot of the request: its line fields, every header with all its values,
	 * every parameter as its value array and the fields of each cookie. Returns false through
	 * sendResult.
	 */
	private boolean info(HttpServletRequest request, HttpServletResponse response) throws Exception {
		MapStringObject info = new MapStringObject();
		info.put("CharacterEncoding", 	request.getCharacterEncoding());
		info.put("ContentType", 		request.getContentType());
		info.put("ContentLength", 		request.getContentLengthLong());
		info.put("ContextPath", 		request.getContextPath());
		info.put("Locale", 				request.getLocale().toString());
		info.put("Method", 				request.getMethod());	
		info.put("PathInfo", 			request.getPathInfo());	
		info.put("PathTranslated", 		request.getPathTranslated());
		info.put("Protocol", 			request.getProtocol());	
		info.put("ProtocolRequestId", 	request.getProtocolRequestId());
		info.put("QueryString", 		request.getQueryString());
		info.put("RemoteAddr", 			request.getRemoteAddr());
		info.put("RemoteHost", 			request.getRemoteHost());
		info.put("RemotePort", 			request.getRemotePort());
		info.put("RemoteUser", 			request.getRemoteUser());
		info.put("RequestId", 			request.getRequestId());
		info.put("RequestURI",		 	request.getRequestURI());
		info.put("RequestedSessionId", 	request.getRequestedSessionId());
		info.put("Scheme", 				request.getScheme());
		info.put("ServletPath", 		request.getServletPath());
		
		Enumeration<String> enHeaders = request.getHeaderNames();
		if (enHeaders != null) {
			MapStringObject headers = new MapStringObject();
			while (enHeaders.hasMoreElements()) {
				String name = enHeaders.nextElement();
				Enumeration<String> values = request.getHeaders(name);
				headers.put(name, values != null ? Collections.list(values) : null);
			}
			info.put("Headers", headers);
		}
		
		Enumeration<String> enParameters = request.getParameterNames();
		if (enParameters != null) {
			MapStringObject parameters = new MapStringObject();
			while (enParameters.hasMoreElements()) {
				String name = enParameters.nextElement();
				String values[] = request.getParameterValues(name);
				parameters.put(name, values);
			}
			info.put("Parameters", parameters);
		}
		
		Cookie[] rqCookies = request.getCookies();
		if (rqCookies != null) {
			List<MapStringObject> cookies = new ArrayList<>();
			for (Cookie rqCookie : rqCookies) {
				MapStringObject cookie = new MapStringObject();
				cookie.put("Domain", 	rqCookie.getDomain());
				cookie.put("MaxAge", 	rqCookie.getMaxAge());
				cookie.put("Name", 		rqCookie.getName());
				cookie.put("Path", 		rqCookie.getPath());
				cookie.put("Secure", 	rqCookie.getSecure());
				cookie.put("Value", 	rqCookie.getValue());
				cookies.add(cookie);
			}
			info.put("Cookies", cookies);
		}
		
		return sendResult(request, response, Result.success(info));
	}
	
	private boolean login(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String username = request.getParameter("username");
		if (username == null || username.isEmpty()) {
			// LOGIN-01 and LOGIN-02 report a missing or empty username or password; LOGIN-03 below
			// reports a rejected registration.
			return sendResult(request, response, Result.error("LOGIN-01", "username is required"));
		}
		
		String password = request.getParameter("password");
		if (password == null || password.isEmpty()) {
			return sendResult(request, response, Result.error("LOGIN-02", "password is required"));
		}
		
		// A fresh random UUID becomes the token; registerUser receives it with the credentials,
		// host and agent, and on success it is returned as the result data for the client to send
		// in headerKey afterwards.
		String authorization = UUID.randomUUID().toString();
		
		MapStringObject parameter = new MapStringObject();
		parameter.put("username", username);
		parameter.put("password", password);
		parameter.put("authorization", authorization);
		parameter.put("host", WebMvcUtil.getRemoteHost(request));
		parameter.put("agent", WebMvcUtil.getUserAgent(request));
		
		if (!credential.registerUser(parameter)) {
			return sendResult(request, response, Result.error("LOGIN-03", "Invalid user"));
		}
		return sendResult(request, response, Result.success(authorization));
	}
	
	private boolean logout(MapStringObject parameter) throws Exception {
		credential.invalidate(parameter);
		// false stops the request without any response written by this class.
		return false;
	}
	
	private boolean notAuthorized(HttpServletResponse response) throws Exception {
		// Sends 401 and stops the request.
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		return false;
	}
	
	private boolean sendResult(HttpServletRequest request, HttpServletResponse response, Result result) throws Exception {
		// Every result this class produces is written through the configured mapper; false tells
		// the caller the request is already answered.
		WebMvcUtil.sendToClient(dataMapper, request, response, result);
		return false;
	}

}
