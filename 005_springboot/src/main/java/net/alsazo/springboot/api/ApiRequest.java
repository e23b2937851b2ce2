/*
 * Captures one incoming request: path, multi-valued headers, remote host, user agent, a
 * public-mapping flag and the parsed `ApiHeaderValue`. It also carries a transient attribute map.
 * The header and attribute maps are created lazily by `ObjectHelper.useOrDefault` on the first
 * write. `fromContext` stores one instance per `RequestContext` and returns the same instance on
 * later calls. That lets the stages handling a request share this object.
 */
package net.alsazo.springboot.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.experimental.Accessors;

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.MapStringObject;

@Getter
@Accessors(chain = true)
public class ApiRequest implements Serializable {
	
	private static final long serialVersionUID = -6567574419756717837L;

	private String path;
	/**
	 * Each header name maps to all its values in arrival order; `getHeader` returns only the
	 * first.
	 */
	private Map<String, List<String>> headers;
	private String remoteHost;
	private String userAgent;
	private boolean publicMapping;
	private ApiHeaderValue apiHeaderValue;
	
	private transient MapStringObject attributes;
	
	public ApiRequest setPath(String path) {
		this.path = path;
		return this;
	}
	
	/**
	 * Stores the given map reference itself, so later `setHeader` and `addHeader` calls write into
	 * that same map.
	 */
	public ApiRequest setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
		return this;
	}
	
	public ApiRequest setHeader(String name, List<String> value) {
		// Ignores the call if either the name or the list is null.
		if (name != null && value != null) {
			headers = ObjectHelper.useOrDefault(headers, LinkedHashMap::new);
			headers.put(name, value);
		}
		return this;
	}
	
	/**
	 * Replaces any existing values with a single-element list; a null value is stored as a list
	 * holding null.
	 */
	public ApiRequest setHeader(String name, String value) {
		if (name != null) {
			headers = ObjectHelper.useOrDefault(headers, LinkedHashMap::new);
			List<String> list = new ArrayList<>();
			list.add(value);
			headers.put(name, list);
		}
		return this;
	}
	
	public ApiRequest addHeader(String name, String value) {
		if (name != null) {
			headers = ObjectHelper.useOrDefault(headers, LinkedHashMap::new);
			// Appends to the existing list; the put matters when the list was just created because
			// the name was absent.
			List<String> list = ObjectHelper.useOrDefault(headers.get(name), ArrayList::new);
			list.add(value);
			headers.put(name, list);
		}
		return this;
	}
	
	public ApiRequest setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
		return this;
	}
	
	public ApiRequest setUserAgent(String userAgent) {
		this.userAgent = userAgent;
		return this;
	}
	
	public ApiRequest setPublicMapping(boolean publicMapping) {
		this.publicMapping = publicMapping;
		return this;
	}
	
	public ApiRequest setApiHeaderValue(ApiHeaderValue apiHeaderValue) {
		this.apiHeaderValue = apiHeaderValue;
		return this;
	}
	
	// Attribute
	
	public <T> ApiRequest setAttribute(String name, T value) {
		if (name != null) {
			attributes = ObjectHelper.useOrDefault(attributes, MapStringObject::new);
			attributes.put(name, value);
		}
		return this;
	}
	
	/**
	 * As in `ApiParameter`, a stored null and a missing key both yield the default, and the cast
	 * is unchecked.
	 */
	public <T> T getAttribute(String name, T defaultValue) {
		if (attributes != null) {
			@SuppressWarnings("unchecked")
			T value = (T)attributes.get(name);
			return value != null ? value : defaultValue;
		}
		return defaultValue;
	}
	
	public <T> T getAttribute(String name) {
		return getAttribute(name, null);
	}
	
	public ApiRequest removeAttribute(String...names) {
		if (attributes != null && names != null && names.length != 0) {
			for (String name : names) {
				attributes.remove(name);
			}
		}
		return this;
	}
	
	// HEADER
	
	public String getHeader(String name, String defaultValue) {
		if (headers != null) {
			List<String> values = null;
			values = headers.get(name.toLowerCase());
			if (values == null) {
				values = headers.get(name);
				if (values == null) {
					values = headers.get(name.toUpperCase());
				}
			}
			// An empty value list is treated as absent and gives the default.
			return values != null && !values.isEmpty() ? values.get(0) : defaultValue;
		}
		return defaultValue;
	}
	
	public String getHeader(String name) {
		return getHeader(name, null);
	}
	
	/**
	 * Conversion of the first header value to `type`, and the fallback to `defaultValue`, are left
	 * to `StringHelper.valueOf`.
	 */
	public <T> T getHeader(Class<T> type, String name, T defaultValue) {
		String value = getHeader(name);
		return StringHelper.valueOf(type, value, defaultValue);
	}
	
	public <T> T getHeader(Class<T> type, String name) {
		return getHeader(type, name, null);
	}
	
	/**
	 * Uses the class object as the context key, so every caller in the same request context gets
	 * one shared instance, created on first use.
	 */
	public static ApiRequest fromContext() {
		ApiRequest apiRequest = RequestContext.currentContext().getAttribute(ApiRequest.class);
		if (apiRequest == null) {
			apiRequest = new ApiRequest();
			RequestContext.currentContext().setAttribute(ApiRequest.class, apiRequest);
		}
		return apiRequest;
	}

}
