/*
 * Decides whether each servlet request may reach the admin web pages or admin API, and answers
 * some requests itself. isRequestAuthorized checks in a fixed order: the admin web path passes, an
 * info header returns a dump of the request, and a POST to the login path issues a new random
 * token through the credential. Any other request must carry a token in the configured header,
 * which the credential validates and maps to a user, and whose stored host and agent can be
 * required to match. A false return comes after an error status or Result body has been written,
 * or after logout. afterPropertiesSet must run first, since it fills the defaults the other
 * methods read.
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

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.WebMvcHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.security.SecurityCredential;
import net.alsazo.springboot.security.SecurityUser;
import net.alsazo.springboot.security.WebMvcSecurity;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.Assert;

public class WebMvcAdminSecurity implements WebMvcSecurity, InitializingBean {

	private SecurityCredential credential;

	private AdminHandler adminHandler;
	
	private DataMapper dataMapper;
	
	private String headerKey;

	private Boolean enableRemoteHost;
	private Boolean enableUserAgent;

	/**
	 * Setters return this so configuration can be chained; none of them validate, because checks
	 * and defaults are applied together in afterPropertiesSet.
	 */
	public WebMvcAdminSecurity setCredential(SecurityCredential credential) {
		this.credential = credential;
		return this;
	}
	
	public WebMvcAdminSecurity setAdminHandler(AdminHandler adminHandler) {
		this.adminHandler = adminHandler;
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
		Assert.notNull(adminHandler, "adminHandler is required");
		dataMapper 			= ObjectHelper.useOrDefault(dataMapper, FrameworkHelper::defaultDataMapper);
		enableRemoteHost  	= ObjectHelper.useOrDefault(enableRemoteHost, Boolean.FALSE);
		enableUserAgent 	= ObjectHelper.useOrDefault(enableUserAgent, Boolean.FALSE);
		// A null key becomes an empty string before trimming, and an empty result falls back to
		// Authorization: "  " gives "Authorization" while " X-Token " gives "X-Token".
		headerKey			= ObjectHelper.<String>useOrDefault(headerKey, "").trim();
		headerKey			= ObjectHelper.useOrElse(!headerKey.isEmpty(), headerKey, HttpHeaders.AUTHORIZATION);
	}


	@Override
	public boolean isRequestAuthorized(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String servletPath = request.getServletPath();
		// Web pages under the web path skip the token check entirely, but only while the admin web
		// is enabled.
		if (adminHandler.isWebEnabled() && servletPath.startsWith(adminHandler.getWebPath())) {
			return true;
		}
		AdminProperties.Api api = adminHandler.getProperties().getApi();
		// A missing info header reads as false. Because this runs before the login and token
		// checks, a request carrying it is answered on any path without a token.
		boolean isInfo = WebMvcHelper.getHeader(boolean.class, request, api.getInfoHeader(), false);
		if (isInfo) {
			return info(request, response);
		}
		// The login and logout paths are the API path plus the configured suffix, matched by
		// prefix, so longer paths under them also match.
		String loginPath = adminHandler.getApiPath() + api.getLoginPath();
		// Only POST logs in; other methods on the login path fall through to the token check and
		// are rejected without a token.
		if (servletPath.startsWith(loginPath) && HttpMethod.POST.name().equalsIgnoreCase(request.getMethod())) {
			return login(request, response);
		}
		MapStringObject parameter = createParameter(request, headerKey);
		String authorization = parameter.getValue("authorization", "");
		// An absent header arrives here as an empty string, so it is rejected before the
		// credential is consulted.
		if (authorization.isEmpty()) {
			return unauthorized(response);
		}
		if (!credential.isValidCredential(parameter)) {
			return unauthorized(response);
		}
		SecurityUser user = credential.getSecurityUser(parameter);
		if (user == null) {
			return unauthorized(response);
		}	
		// A user stored without a HOST attribute yields "", which only matches if the request's
		// host is also an empty string.
		if (Boolean.TRUE.equals(enableRemoteHost)) {
			String host = user.getAttribute(String.class, SecurityUser.Attribute.HOST, "");
			if (!host.equals(parameter.getValue("host"))) {
				return unauthorized(response);
			}
		}
		if (Boolean.TRUE.equals(enableUserAgent)) {
			String agent = user.getAttribute(String.class, SecurityUser.Attribute.AGENT, "");
			if (!agent.equals(parameter.getValue("agent"))) {
				return unauthorized(response);
			}	
		}	
		String logoutPath = adminHandler.getApiPath() + api.getLogoutPath();
		// Logout is checked only after full validation, so only a valid token can invalidate
		// itself; logout returns false without writing a body.
		if (servletPath.startsWith(logoutPath)) {
			return logout(parameter);
		}
		return true;
	}

	@Override
	public SecurityUser getSecurityUser(HttpServletRequest request) {
		MapStringObject parameter = createParameter(request, headerKey);
		return credential.getSecurityUser(parameter);
	}

	@Override
	public String getHeaderKey() {
		return headerKey;
	}

	/**
	 * Builds the map the credential reads, under the keys authorization, host and agent; a missing
	 * header becomes an empty string rather than null.
	 */
	private MapStringObject createParameter(HttpServletRequest request, String authHeader) {
		String authorization = WebMvcHelper.getHeader(request, authHeader, "");
		String remoteHost 	 = WebMvcHelper.getRemoteHost(request);
		String userAgent	 = WebMvcHelper.getUserAgent(request);
		return new MapStringObject()
			.setValue("authorization", authorization)
			.setValue("host", remoteHost)
			.setValue("agent", userAgent);
	}
	
	/**
	 * Collects request properties, then headers (each name to the list of all its values),
	 * parameters (name to value array) and cookies. Any section whose source is null is left out,
	 * and the whole map is sent as a success Result.
	 */
	private boolean info(HttpServletRequest request, HttpServletResponse response) throws Exception {
		MapStringObject info = new MapStringObject()
			.setValue("CharacterEncoding", request.getCharacterEncoding())
			.setValue("ContentType", request.getContentType())
			.setValue("ContentLength", request.getContentLengthLong())
			.setValue("ContextPath", request.getContextPath())
			.setValue("Locale", request.getLocale().toString())
			.setValue("Method", request.getMethod())
			.setValue("PathInfo", request.getPathInfo())
			.setValue("PathTranslated", request.getPathTranslated())
			.setValue("Protocol", request.getProtocol())
			.setValue("ProtocolRequestId", request.getProtocolRequestId())
			.setValue("QueryString", request.getQueryString())
			.setValue("RemoteAddr", request.getRemoteAddr())
			.setValue("RemoteHost", request.getRemoteHost())
			.setValue("RemotePort", request.getRemotePort())
			.setValue("RemoteUser", request.getRemoteUser())
			.setValue("RequestId", request.getRequestId())
			.setValue("RequestURI", request.getRequestURI())
			.setValue("Scheme", request.getScheme())
			.setValue("ServletPath", request.getServletPath());
		
		Enumeration<String> enHeaders = request.getHeaderNames();
		if (enHeaders != null) {
			MapStringObject headers = new MapStringObject();
			while (enHeaders.hasMoreElements()) {
				String name = enHeaders.nextElement();
				Enumeration<String> values = request.getHeaders(name);
				headers.setValue(name, values != null ? Collections.list(values) : null);
			}
			info.setValue("Headers", headers);
		}
		
		Enumeration<String> enParameters = request.getParameterNames();
		if (enParameters != null) {
			MapStringObject parameters = new MapStringObject();
			while (enParameters.hasMoreElements()) {
				String name = enParameters.nextElement();
				String[] values = request.getParameterValues(name);
				parameters.setValue(name, values);
			}
			info.setValue("Parameters", parameters);
		}
		
		Cookie[] rqCookies = request.getCookies();
		if (rqCookies != null) {
			List<MapStringObject> cookies = new ArrayList<MapStringObject>();
			for (int i = 0; i < rqCookies.length; i++) {
				MapStringObject cookie = new MapStringObject()
					.setValue("Domain", rqCookies[i].getDomain())
					.setValue("MaxAge", rqCookies[i].getMaxAge())
					.setValue("Name", rqCookies[i].getName())
					.setValue("Path", rqCookies[i].getPath())
					.setValue("Secure", rqCookies[i].getSecure())
					.setValue("Value", rqCookies[i].getValue());
				cookies.add(cookie);
			}
			info.setValue("Cookies", cookies);
		}
		
		return sendResult(request, response, Result.success(info));
	}
	
	/**
	 * Missing or empty username and password are reported as LOGIN-01 and LOGIN-02 before a token
	 * is created.
	 */
	private boolean login(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String username = request.getParameter("username");
		if (username == null || username.isEmpty()) {
			return sendResult(request, response, Result.error("LOGIN-01", "username is required"));
		}
		String password = request.getParameter("password");
		if (password == null || password.isEmpty()) {
			return sendResult(request, response, Result.error("LOGIN-02", "password is required"));
		}
		String authorization = UUID.randomUUID().toString();
		// The new UUID is set last, so it replaces any value the request sent in the header; host
		// and agent are registered with the user so later requests can be compared against them.
		MapStringObject parameter = createParameter(request, headerKey)
			.setValue("username", username)
			.setValue("password", password)
			.setValue("authorization", authorization);
		if (!credential.registerUser(parameter)) {
			return sendResult(request, response, Result.error("LOGIN-03", "Invalid user"));
		}
		// On success the body carries the token, which the client must then send in the configured
		// header.
		return sendResult(request, response, Result.success(authorization));
	}

	private boolean logout(MapStringObject parameter) {
		credential.invalidate(parameter);
		return false;
	}
	
	/**
	 * Writes a 401 through the container's error handling instead of a Result body.
	 */
	private boolean unauthorized(HttpServletResponse response) throws Exception {
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		return false;
	}
	
	/**
	 * Serializes the Result with the configured data mapper; always returns false because the
	 * client has already been answered.
	 */
	private boolean sendResult(HttpServletRequest request, HttpServletResponse response, Result result) throws Exception {
		WebMvcHelper.sendToClient(dataMapper, request, response, result);
		return false;
	}
	
}
