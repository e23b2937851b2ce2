/*
 * Builds commons-httpclient request objects for a chosen HTTP verb and applies headers and cookies
 * to them. Each constant caches the public no-argument constructor of its method class, and
 * newHttpMethod instantiates it, points the global https protocol at RestClient's default SSL
 * socket factory, then puts parameters in a form body for POST or in the query string for the
 * other verbs. The static helpers set Cookie and other request headers and convert cookies between
 * a header string, a collection and a name-keyed map.
 */
package net.alsazo.springboot.rest;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.util.FrameworkUtil;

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
	 * Looked up once per constant in the constructor; a lookup failure is rethrown through
	 * FrameworkUtil.exception, so a class without a public no-argument constructor fails enum
	 * initialisation.
	 */
	private final Constructor<? extends HttpMethod> constructor;
	
	private RestMethod(Class <? extends HttpMethod> targetClass) {
		try {
			constructor = targetClass.getConstructor(new Class[0]);
		} catch (Exception e) {
			throw FrameworkUtil.exception(e);
		}
	}
	
	public HttpMethod newHttpMethod(String url) throws Exception {
		return newHttpMethod(url, null, null);
	}
	
	public HttpMethod newHttpMethod(String url, Collection<RestPair> parameters) throws Exception {
		return newHttpMethod(url, null, parameters);
	}
	
	public HttpMethod newHttpMethod(String url, byte[] entity) throws Exception {
		return newHttpMethod(url, entity, null);
	}
	
	/**
	 * All shorter overloads end here with null for the missing entity or parameters. new URL
	 * rejects a malformed url with MalformedURLException before any protocol registration or
	 * method instance is made.
	 */
	public HttpMethod newHttpMethod(String url, byte[] entity, Collection<RestPair> parameters) throws Exception {
		URL u = new URL(url);
		if ("https".equals(u.getProtocol())) {
			boolean set = true;
			Protocol protocol = Protocol.getProtocol("https");
			if (protocol != null) {
				// Protocol registration is process-wide, so https is re-registered on port 443
				// only when it is unregistered or bound to a different socket factory; a matching
				// registration is left alone.
				if (protocol.getSocketFactory().equals(RestClient.getDefaultSSLProtocolSocketFactory())) {
					set = false;
				}
			}
			if (set) {
				Protocol https = new Protocol("https", RestClient.getDefaultSSLProtocolSocketFactory()
						, 443);
				Protocol.registerProtocol("https", https);				
			}
		}
		HttpMethod method = constructor.newInstance(new Object[0]);
		// POST keeps the url as given and sends each parameter with a non-null value as a form
		// field; a null name becomes the text "null" through the + "" concatenation.
		if (method instanceof PostMethod) {
			method.setURI(new URI(url, false));
			if (parameters != null) {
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
					if (parameter.getValue() != null) {
						// Name and value are UTF-8 form-encoded, so a space becomes + and "a&b"
						// becomes a%26b; parameters whose value is null are skipped.
						sb.append(URLEncoder.encode(parameter.getName() + "", "UTF-8")).append("=").append(URLEncoder.encode(parameter.getValue() + "", "UTF-8")).append("&");
					}
				}
				// Drops the trailing & left by the loop, e.g. "x=1&y=2&" becomes "x=1&y=2".
				if (sb.length() != 0) {
					sb.deleteCharAt(sb.length() - 1);
				}
			}
			String curl = new URI(url, false).getEscapedURI() + (url.indexOf("?") != -1 ? "&" : "?") + sb.toString();
			method.setURI(new URI(curl, true));			
		}
		// Only entity-enclosing verbs such as POST and PUT receive the bytes; for GET, DELETE,
		// HEAD and OPTIONS a supplied entity is ignored.
		if (entity != null) {
			if (method instanceof EntityEnclosingMethod) {
				((EntityEnclosingMethod)method).setRequestEntity(new ByteArrayRequestEntity(entity));
			} 
		}
		return method;
	}
	
	/**
	 * Null entries are skipped, and setRequestHeader replaces any earlier header of the same name,
	 * so a later duplicate name wins.
	 */
	public static void setHeaders(HttpMethod method, Collection<RestPair> headers) {
		if (headers != null) {
			for (RestPair header : headers) {
				if (header != null) {
					method.setRequestHeader(header.getName() + "", header.getValue() + "");				
				}
			}
		}		
	}
	
	/**
	 * A null string leaves the request unchanged; otherwise the whole Cookie header is replaced.
	 */
	public static void setCookies(HttpMethod method, String cookies) {
		if (cookies != null) {
			method.setRequestHeader("Cookie", cookies);
		}		
	}
	
	public static void setCookies(HttpMethod method, Collection<Cookie> cookies) {
		StringBuilder sb = new StringBuilder();
		for(Cookie cookie : cookies) {
			sb.append(cookie.getName())
			  .append("=")
			  .append(cookie.getValue())
			  .append("; ");			
		}
		// Cookies are joined as "name=value; " and the final separator trimmed, e.g. a=1 and b=2
		// give "a=1; b=2"; an empty collection sets no header.
		if (sb.length() > 2) {
			sb.delete(sb.length() - 2, sb.length());
			setCookies(method, sb.toString());
		}
	}

	/**
	 * Flattens every list in the map's own iteration order; null lists are skipped, and a null or
	 * empty map sets no header.
	 */
	public static void setCookies(HttpMethod method, Map<String, List<Cookie>> cookies) {
		StringBuilder sb = new StringBuilder();
		if (cookies != null) {
			for (Map.Entry<String, List<Cookie>> entry : cookies.entrySet()) {
				if (entry.getValue() != null) {
					for (Cookie cookie : entry.getValue()) {
						sb.append(cookie.getName())
						.append("=")
						.append(cookie.getValue())
						.append("; ");						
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
	 * Groups cookies by name so several cookies with one name stay together in arrival order; null
	 * cookies are skipped.
	 */
	public static Map<String, List<Cookie>> getCookiesMap(Collection<Cookie> cookies) {
		Map<String, List<Cookie>> map = new HashMap<String, List<Cookie>>();		
		for (Cookie cookie : cookies) {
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
	
	public static Map<String, List<Cookie>> getCookiesMap(String cookies) {
		Map<String, List<Cookie>> map = new HashMap<String, List<Cookie>>();
		if (cookies != null) {
			// Splits the header on "; " and cuts each piece at its first =, so "a=1; b=x=y; junk"
			// gives a->[1] and b->["x=y"], and junk without = is dropped. Names are trimmed,
			// values kept as they are.
			String[] split = cookies.split("; ");
			for (String str : split) {
				int idx = str.indexOf("=");
				if (idx == -1) {
					continue;
				}
				String name = str.substring(0, idx).trim();
				String value = str.substring(idx + 1);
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
		return map;
	}
	
}
