/*
 * Finds the HTTP request being handled and reads headers, the client address, the user agent and
 * the body from it. getRequest asks RequestContext.currentContext() first and falls back to
 * Spring's RequestContextHolder. That holder is reached through reflection handles resolved once
 * in the static block, so this class loads even without those Spring classes. The overloads
 * without a request argument return null, an empty string or an empty array when no request is
 * found.
 */
package net.alsazo.springboot.util;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;

import net.alsazo.springboot.context.RequestContext;

import org.apache.commons.io.IOUtils;

public final class RequestUtil {

	private static final Method mtdAttributes;
	private static final Method mtdRequest;
	
	static {
		Method attributesGetter = null;
		Method requestGetter	   = null;
		// If either class or method cannot be found, the exception is swallowed and the missing
		// handle stays null, which makes getSpringRequest return null.
		try {
			Class<?> holder = Class.forName("org.springframework.web.context.request.RequestContextHolder");
			attributesGetter = holder.getMethod("getRequestAttributes");
			Class<?> servlet = Class.forName("org.springframework.web.context.request.ServletRequestAttributes");
			requestGetter = servlet.getMethod("getRequest");
		} catch (Exception e) {
			// do nothing
		}
		mtdAttributes	= attributesGetter;
		mtdRequest		= requestGetter;
	}
	
	private RequestUtil() {
		
	}
	
	public static HttpServletRequest getRequest() {
		HttpServletRequest request = RequestContext.currentContext().getRequest();
		return request != null ? request : getSpringRequest();
	}
	
	private static HttpServletRequest getSpringRequest() {
		// Both handles are needed, because a partial lookup can leave one of them null.
		if (mtdAttributes != null && mtdRequest != null) {
			try {
				// The holder method is static, so it is invoked with no target; a null result
				// means no request is bound to the current thread.
				Object attributes = mtdAttributes.invoke(null);
				if (attributes == null) {
					return null;
				}
				// Any reflection failure, including attributes of another type, falls through to
				// the null at the end.
				return (HttpServletRequest) mtdRequest.invoke(attributes);
			} catch (Exception e) {
				// do nothing
			}
		}
		return null;
	}
	
	/**
	 * Tries the name as given, then lowercased, then uppercased, e.g. "X-Forwarded-For",
	 * "x-forwarded-for", "X-FORWARDED-FOR".
	 */
	public static String getHeader(HttpServletRequest request, String name, String defaultValue) {
		String value = request.getHeader(name);
		if (value == null) {
			value = request.getHeader(name.toLowerCase());
			if (value == null) {
				value = request.getHeader(name.toUpperCase());
			}
		}
		return value != null ? value : defaultValue;
	}
	
	public static String getHeader(HttpServletRequest request, String name) {
		return getHeader(request, name, null);
	}
	
	public static String getHeader(String name, String defaultValue) {
		HttpServletRequest request = getRequest();
		return request != null ? getHeader(request, name, defaultValue) : defaultValue;
	}
	
	public static String getHeader(String name) {
		return getHeader(name, null);
	}
	
	/**
	 * Falls back only when getHeaders returns null, and returns null if all three lookups do.
	 */
	public static String[] getHeaders(HttpServletRequest request, String name) {
		Enumeration<String> values = request.getHeaders(name);
		if (values == null) {
			values = request.getHeaders(name.toLowerCase());
			if (values == null) {
				values = request.getHeaders(name.toUpperCase());
			}
		}
		return values != null ? Collections.list(values).toArray(new String[0]) : null;
	}
	
	public static String[] getHeaders(String name) {
		HttpServletRequest request = getRequest();
		return request != null ? getHeaders(request, name) : null;
	}
	
	public static String getRemoteHost(HttpServletRequest request) {
		// The empty default keeps trim from meeting null.
		String host = getHeader(request, "X-Forwarded-For", "").trim();
		if (host.isEmpty()) {
			host = request.getRemoteAddr();
		}
		host = host.split("\\,")[0].trim();
		return host;
	}
	
	public static String getRemoteHost() {
		HttpServletRequest request = getRequest();
		return request != null ? getRemoteHost(request) : "";
	}
	
	public static String getUserAgent(HttpServletRequest request) {
		return getHeader(request, "User-Agent", "");
	}
	
	public static String getUserAgent() {
		HttpServletRequest request = getRequest();
		return request != null ? getUserAgent(request) : "";
	}
	
	public static byte[] getBodyAsBytes(HttpServletRequest request) throws IOException {
		InputStream stream = request.getInputStream();
		// Reads the stream to its end, so the body is consumed by this call.
		return IOUtils.toByteArray(stream);
	}
	
	public static byte[] getBodyAsBytes() throws IOException {
		HttpServletRequest request = getRequest();
		return request != null ? getBodyAsBytes(request) : new byte[0];
	}
}
