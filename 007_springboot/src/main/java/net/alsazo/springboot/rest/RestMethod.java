/*
 * Builds commons-httpclient request objects for six HTTP verbs and sets headers and Cookie headers
 * on them. newHttpMethod registers https with RestClient's SSL factory when needed and
 * instantiates the verb's class. Parameters go into the form body for POST and into the query
 * string for the other verbs, and a byte entity is attached when the verb can carry one. The
 * static helpers merge cookies into one header and parse or group cookies by name.
 */
package net.alsazo.springboot.rest;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.exception.CommonException;
import net.alsazo.springboot.util.BeanUtil;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.OptionsMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.protocol.Protocol;

public enum RestMethod {
	GET(GetMethod.class),
	POST(PostMethod.class),
	PUT(PutMethod.class),
	DELETE(DeleteMethod.class),
	HEAD(HeadMethod.class),
	OPTIONS(OptionsMethod.class);
	
	/**
	 * The HttpMethod class that newHttpMethod instantiates for this verb.
	 */
	private final Class<? extends HttpMethod> targetClass;
	
	private RestMethod(Class<? extends HttpMethod> targetClass) {
		this.targetClass = targetClass;
	}
	
	/*
	 * ========================================
	 * Method
	 * ========================================
	 */
	
	public HttpMethod newHttpMethod(String url) throws CommonException {
		return newHttpMethod(url, null, null);
	}
	
	public HttpMethod newHttpMethod(String url, Collection<RestPair> parameters) throws CommonException {
		return newHttpMethod(url, null, parameters);
	}
	
	public HttpMethod newHttpMethod(String url, byte[] entity) throws CommonException {
		return newHttpMethod(url, entity, null);
	}

	/**
	 * The shorter overloads pass null for the missing entity or parameters; any failure, including
	 * a malformed URL, is wrapped in CommonException.
	 */
	public HttpMethod newHttpMethod(String url, byte[] entity, Collection<RestPair> parameters) throws CommonException {	
		try {		
			URL u = new URL(url);
			if ("https".equals(u.getProtocol())) {
				Protocol protocol = Protocol.getProtocol("https");
				// Protocol registration is global to the JVM; it is redone only when nothing is
				// registered or a different socket factory is in place.
				if (protocol == null || !protocol.getSocketFactory().equals(RestClient.getDefaultSSLProtocolSocketFactory())) {
					// The default port stays 443; a port named in the URL applies to that request.
					Protocol https = new Protocol("https", RestClient.getDefaultSSLProtocolSocketFactory(), 443);
					Protocol.registerProtocol("https", https);
				}
			}
			HttpMethod method = (HttpMethod)BeanUtil.newInstance(targetClass);		
			if (method instanceof PostMethod) {
				// For POST, parameters become form fields in the body, and the URL is passed as
				// not yet escaped.
				method.setURI(new URI(url, false));
				if (parameters != null) {
					// Parameters with a null value are skipped, as in the query string below.
					for (RestPair parameter : parameters) {
						if (parameter.getValue() != null) {
							((PostMethod)method).setParameter(parameter.getName() + "", parameter.getValue() + "");
						}
					}
				}
			} else {
				StringBuilder sb = new StringBuilder();
				if (parameters != null) {
					for (RestPair parameter : parameters) {
						// Parameters with a null value are skipped here, as in the POST branch.
						if (parameter.getValue() != null) {
							// Names and values are form-encoded, so an '&' or '=' inside a value
							// stays part of it.
							sb.append(URLEncoder.encode(parameter.getName() + "", "UTF-8")).append("=").append(URLEncoder.encode(parameter.getValue() + "", "UTF-8")).append("&");
						}
					}		
					// Drops the trailing '&' left by the loop; with no parameters the URL still
					// ends in '?' or '&'.
					if (sb.length() != 0) {
						sb.deleteCharAt(sb.length() - 1);
					}
				}
				String curl = new URI(url, false).getEscapedURI() + (url.indexOf("?") != -1 ? "&" : "?") + sb.toString();
				// The URL is escaped by URI and the parameters are form-encoded, so true marks
				// the whole string as already escaped.
				method.setURI(new URI(curl, true));
			}
			// Among these verbs only POST and PUT extend EntityEnclosingMethod, so an entity given
			// with GET, DELETE, HEAD or OPTIONS is ignored.
			if (entity != null && (method instanceof EntityEnclosingMethod)) {
				((EntityEnclosingMethod)method).setRequestEntity(new ByteArrayRequestEntity(entity));
			}		
			return method;
		} catch (Exception e) {
			throw new CommonException(e);
		}	
	}
	
	/*
	 * ========================================
	 * Method Header
	 * ========================================
	 */
	
	public static void setHeaders(HttpMethod method, Collection<RestPair> headers) {
		// Null entries are skipped, a null name or value becomes the text "null", and
		// setRequestHeader replaces any earlier header of the same name.
		if (headers != null) {
			for (RestPair header : headers) {
				if (header != null) {
					method.setRequestHeader(header.getName() + "", header.getValue() + "");
				}
			}
		}
	}
	
	/*
	 * ========================================
	 * Method Header Cookie
	 * ========================================
	 */
	
	public static void setCookies(HttpMethod method, String cookies) {
		// Replaces the whole Cookie header; a null string leaves the method unchanged.
		if (cookies != null) {
			method.setRequestHeader("Cookie", cookies);
		}
	}
	
	/**
	 * Joins cookies as "a=1; b=2" and trims the last "; ". An empty collection sets no header, and
	 * the collection itself must not be null.
	 */
	public static void setCookies(HttpMethod method, Collection<Cookie> cookies) {
		StringBuilder sb = new StringBuilder();
		for(Cookie cookie : cookies) {
			sb.append(cookie.getName()).append("=").append(cookie.getValue()).append("; ");
		}
		if (sb.length() > 2) {
			sb.delete(sb.length() - 2, sb.length());
			setCookies(method, sb.toString());
		}
	}
	
	/**
	 * Flattens every list into one header using each cookie's own name, not the map key; null
	 * lists are skipped.
	 */
	public static void setCookies(HttpMethod method, Map<String, List<Cookie>> cookies) {
		StringBuilder sb = new StringBuilder();
		if (cookies != null) {
			for (Map.Entry<String, List<Cookie>> entry : cookies.entrySet()) {
				if (entry.getValue() != null) {
					for (Cookie cookie : entry.getValue()) {
						sb.append(cookie.getName()).append("=").append(cookie.getValue()).append("; ");
					}
				}
			}	
		}
		if (sb.length() > 2) {
			sb.delete(sb.length() - 2, sb.length());
			setCookies(method, sb.toString());
		}
	}
	
	/**
	 * Groups cookies by name in iteration order and skips null entries; the collection must not be
	 * null.
	 */
	public static Map<String, List<Cookie>> getCookiesMap(Collection<Cookie> cookies) {
		Map<String, List<Cookie>> map = new HashMap<>();
		for(Cookie cookie : cookies) {
			if (cookie != null) {
				List<Cookie> list = map.get(cookie.getName());
				if (list == null) {
					list = new ArrayList<>();
					map.put(cookie.getName(), list);
				}
				list.add(cookie);
			}
		}
		return map;
	}
	
	/**
	 * Parses a raw Cookie header, so "a=1; b=2; a=3" gives a -> [1, 3] and b -> [2].
	 */
	public static Map<String, List<Cookie>> getCookiesMap(String cookies) {
		Map<String, List<Cookie>> map = new HashMap<>();
		if (cookies != null) {
			// Splits only on the exact two-character separator; a part without '=' is dropped.
			String[] split = cookies.split("; ");
			for (String pair : split) {
				int idx = pair.indexOf("=");
				if (idx != -1) {
					// Only the first '=' splits, and only the name is trimmed, so "t=x=y" gives
					// name t and value x=y.
					String name = pair.substring(0, idx).trim();
					String value = pair.substring(idx + 1);
					List<Cookie> list = map.getOrDefault(name, null);
					if (list == null) {
						list = new ArrayList<>();
						map.put(name, list);
					}					
					Cookie cookie = new Cookie();
					cookie.setName(name);
					cookie.setValue(value);
					list.add(cookie);
				}
			}
		}		
		return map;
	}
}
