/*
 * Guards admin API requests around a pluggable SecurityCredential and serves three built-in
 * endpoints. isRequestAuthorized routes each request in a fixed order. Web console paths pass
 * straight through, and a request carrying the info header gets a dump of request and thread
 * details. A POST to the login path issues a token. Every other request must present a token in
 * the configured header that the credential accepts and resolves to a SecurityUser, optionally
 * bound to the caller's remote host and user agent. createParameter builds the map that every
 * credential call receives, and afterPropertiesSet must run before use to fill the defaults.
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

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.ThreadHelper;
import net.alsazo.springboot.helper.WebMvcHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.security.SecurityCredential;
import net.alsazo.springboot.security.SecurityUser;
import net.alsazo.springboot.security.WebMvcSecurity;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.HttpStatus;

/**
 * 
 * Class untuk keamanan request Mvc Admin.
 *
 */
public class WebMvcAdminSecurity implements WebMvcSecurity, InitializingBean {

	/**
	 * Validasi dan implementasi jika credential valid/tidak valid.
	 * 
	 */
	private SecurityCredential credential;
	
	private AdminHandler adminHandler;
	private DataMapper dataMapper;
	/**
	 * Name of the request header that carries the token; once afterPropertiesSet has run it is
	 * never null or blank.
	 */
	private String headerKey;
	
	/**
	 * When true, a token is honoured only from the remote host stored on its SecurityUser; null is
	 * replaced by false in afterPropertiesSet.
	 */
	private Boolean enableRemoteHost;
	/**
	 * When true, a token is honoured only from the user agent stored on its SecurityUser; null is
	 * replaced by false in afterPropertiesSet.
	 */
	private Boolean enableUserAgent;
	
	/**
	 * Setters return this so configuration can be chained; none of them validates, which happens
	 * in afterPropertiesSet.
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
	
	/**
	 * Inisialisasi bean.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// credential and adminHandler have no default, so a missing one fails bean initialisation
		// here.
		ErrorHelper.throwNull(credential, () -> "credential required");
		ErrorHelper.throwNull(adminHandler, () -> "adminHandler required");
		
		this.dataMapper = ObjectHelper.useOrDefault(dataMapper, FrameworkHelper::defaultDataMapper);
		this.enableRemoteHost = ObjectHelper.useOrDefault(enableRemoteHost, false);
		this.enableUserAgent = ObjectHelper.useOrDefault(enableUserAgent, false);
		
		// The key is trimmed first, so null, "" and "   " all fall back to "Authorization" on the
		// next line, while " X-Token " becomes "X-Token".
		this.headerKey = ObjectHelper.<String>useOrDefault(headerKey, "").trim();
		this.headerKey = ObjectHelper.useOrElse(!this.headerKey.isEmpty(), this.headerKey, "Authorization");
	}

	/**
	 * Konfigurasi validasi request.
	 */
	@Override
	public boolean isRequestAuthorized(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The order of the checks below matters: the console and info branches run before any
		// token check, and login is matched before authorization so a caller without a token can
		// obtain one.
		final String servletPath = request.getServletPath();
		// Jika enable web console maka otorisasi secara default true
		if (adminHandler.isWebEnabled() && servletPath.startsWith(adminHandler.getWebPath())) {
			return true;
		}
		
		// api target
		final AdminProperties.Api api = adminHandler.getProperties().getApi();
		
		// Informasi server
		// header informasi server
		final boolean isInfo = WebMvcHelper.getHeader(boolean.class, request, api.getInfoHeader(), false);
		// The info header is read as a boolean and counts as false when it is absent.
		if (isInfo) {
			return info(request, response);
		}
		
		// Login
		// Jika path sama dengan path login, proses login
		final String loginPath = adminHandler.getApiPath() + api.getLoginPath();
		// Only POST triggers login; a GET to the same path falls through to the token checks.
		if (servletPath.startsWith(loginPath) && "POST".equalsIgnoreCase(request.getMethod())) {
			return login(request, response);
		}
		
		// Sekarang otorisasi
		
		// create parameter
		final MapStringObject parameter = createParameter(request, headerKey);
		
		// Tidak ada header authorization
		final String authorization = parameter.getValue("authorization", "");
		// An empty or missing header is rejected without consulting the credential.
		if (authorization.isEmpty()) {
			return unauthorized(response);
		}
		
		// Credential tidak valid
		if (!credential.isValidCredential(parameter)) {
			return unauthorized(response);
		}
		
		// Security user
		final SecurityUser user = credential.getSecurityUser(parameter);
		// A token can pass isValidCredential and still resolve to no user; that case is rejected
		// as well.
		if (user == null) {
			return unauthorized(response);
		}
		
		// host
		if (Boolean.TRUE.equals(enableRemoteHost)) {
			// The HOST attribute recorded for the user must equal this request's remote host
			// exactly, or the request is rejected.
			final String host = user.getAttribute(String.class, SecurityUser.Attribute.HOST, "");
			if (!host.equals(parameter.getValue("host"))) {
				return unauthorized(response);
			}
		}
		
		// user agent
		if (Boolean.TRUE.equals(enableUserAgent)) {
			// Same exact-match rule as the host check, applied to the user agent recorded for the
			// user.
			final String agent = user.getAttribute(String.class, SecurityUser.Attribute.AGENT, "");
			if (!agent.equals(parameter.getValue("agent"))) {
				return unauthorized(response);
			}
		}
		
		// Logout
		// Jika path sama dengan path logout, proses logout
		final String logoutPath = adminHandler.getApiPath() + api.getLogoutPath();
		// Logout is reached only after the token has passed every check, so only an accepted token
		// can be invalidated; the request then goes no further.
		if (servletPath.startsWith(logoutPath)) {
			return logout(parameter);
		}
		
		// The token is valid and this is not a logout, so the request continues to its handler.
		return true;
	}
	
	/**
	 * Get security user
	 */
	@Override
	public SecurityUser getSecurityUser(HttpServletRequest request) {
		// Resolves the user from the same header, host and agent values used during authorization;
		// whatever the credential returns is passed through, including null.
		final MapStringObject parameter = createParameter(request, headerKey);
		return credential.getSecurityUser(parameter);
	}
	
	/**
	 * Get authorization header key
	 */
	@Override
	public String getHeaderKey() {
		return headerKey;
	}
	
	/**
	 * Buat parameter.
	 * 
	 * @param request
	 * @param authHeader
	 * @return
	 */
	private MapStringObject createParameter(HttpServletRequest request, String authHeader) {
		// A missing header becomes "", which isRequestAuthorized treats as no token.
		final String authorization = WebMvcHelper.getHeader(request, authHeader, "");
		final String  remoteHost = WebMvcHelper.getRemoteHost(request);
		final String  userAgent = WebMvcHelper.getUserAgent(request);
		
		// The keys authorization, host and agent are what SecurityCredential receives; login adds
		// username and password and replaces authorization with the new token.
		return new MapStringObject()
			.setValue("authorization", authorization)
			.setValue("host", remoteHost)
			.setValue("agent", userAgent);
	}
	
	/**
	 * Proses info
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	private boolean info(HttpServletRequest request, HttpServletResponse response) {		
		final Thread thread = Thread.currentThread();
		// The group name is read only when both the group and its name are non-null.
		final String tgroup = ObjectHelper.callIf(
			thread.getThreadGroup() != null && thread.getThreadGroup().getName() != null, 
			() -> thread.getThreadGroup().getName()
		);
		final MapStringObject info = new MapStringObject()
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
			.setValue("ServletPath", request.getServletPath())
			.setValue("ThreadGroup", tgroup)
			.setValue("ThreadName", thread.getName())
			.setValue("ThreadVirtual", ThreadHelper.isThreadVirtual(thread))
			;
		
		// Headers
		Enumeration<String> enHeaders = request.getHeaderNames();
		if (enHeaders != null) {
			final MapStringObject headers = new MapStringObject();
			while (enHeaders.hasMoreElements()) {
				final String name = enHeaders.nextElement();
				final Enumeration<String> values = request.getHeaders(name);
				// Each header maps to the list of all its values, so repeated headers are kept.
				headers.setValue(name, values != null ? Collections.list(values) : null);
			}
			info.setValue("Headers", headers);
		}
		
		// Request Parameters
		Enumeration<String> enParameters = request.getParameterNames();
		if (enParameters != null) {
			MapStringObject parameters = new MapStringObject();
			while (enParameters.hasMoreElements()) {
				String name = enParameters.nextElement();
				String[] values = request.getParameterValues(name);
				// Parameters keep every value as an array; for example, ?a=1&a=2 gives a -> [1,
				// 2].
				parameters.setValue(name, values);
			}
			info.setValue("Parameters", parameters);
		}
		
		// Cookies
		Cookie[] rqCookies = request.getCookies();
		if (rqCookies != null) {
			final List<MapStringObject> cookies = new ArrayList<>();
			for (Cookie rqCookie : rqCookies) {
				final MapStringObject cookie = new MapStringObject()
					.setValue("Domain", rqCookie.getDomain())
					.setValue("MaxAge", rqCookie.getMaxAge())
					.setValue("Name", rqCookie.getName())
					.setValue("Path", rqCookie.getPath())
					.setValue("Secure", rqCookie.getSecure())
					.setValue("Value", rqCookie.getValue())
					;
				cookies.add(cookie);
			}
			info.setValue("Cookies", cookies);
		}
		
		return sendResult(request, response, Result.success(info));
	}
	
	/**
	 * Proses login.
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	private boolean login(HttpServletRequest request, HttpServletResponse response) {
		// Missing and empty values are both rejected, and username is checked before password, so
		// LOGIN-01 wins when both are absent.
		final String username = request.getParameter("username");
		if (username == null || username.isEmpty()) {
			return sendResult(request, response, Result.error("LOGIN-01", "username is required"));
		}
		final String password = request.getParameter("password");
		if (password == null || password.isEmpty()) {
			return sendResult(request, response, Result.error("LOGIN-02", "password is required"));
		}
		// A random UUID becomes the token. It is registered with the user through the credential
		// and returned to the caller only if registration succeeds.
		final String authorization = UUID.randomUUID().toString();
		final MapStringObject parameter = createParameter(request, headerKey)
			.setValue("username", username)
			.setValue("password", password)
			.setValue("authorization", authorization);
		final boolean registered = credential.registerUser(parameter);
		// registerUser returning false yields LOGIN-03; otherwise the body is a success result
		// holding the token.
		return ObjectHelper.callOrElse(
			!registered,
			() -> sendResult(request, response, Result.error("LOGIN-03", "Invalid user")),
			() -> sendResult(request, response, Result.success(authorization))
		);
	}
	
	/**
	 * Proses logout.
	 * 
	 * @param parameter
	 * @return
	 */
	private boolean logout(MapStringObject parameter) {
		// The credential drops the token held in parameter; false is returned without writing a
		// body.
		credential.invalidate(parameter);
		return false;
	}
	
	/**
	 * Unauthorized
	 * 
	 * @param response
	 * @return
	 * @throws Exception
	 */
	private boolean unauthorized(HttpServletResponse response) throws Exception {
		// sendError writes a 401, and false ends the authorization routing.
		response.sendError(HttpStatus.UNAUTHORIZED.value());
		return false;
	}
	
	/**
	 * Send result
	 * 
	 * @param request
	 * @param response
	 * @param result
	 * @return
	 */
	private boolean sendResult(HttpServletRequest request, HttpServletResponse response, Result result) {
		// Serialises the result with the configured dataMapper, then returns false so the routing
		// in isRequestAuthorized ends with this response.
		WebMvcHelper.sendResponse(request, response, dataMapper, true, result);
		return false;
	}
	
}
