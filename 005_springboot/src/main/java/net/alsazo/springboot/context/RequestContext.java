/*
 * Per-thread attribute map. currentContext creates a context on a thread's first use, and destroy
 * removes it so a pooled thread starts empty next time. Keys may be strings or classes, and
 * getRequest reads the HttpServletRequest stored under its class key.
 */
package net.alsazo.springboot.context;

import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Attributes kept for the current thread until destroy() is called.
 */
public final class RequestContext {

	private static final ThreadLocal<RequestContext> CONTEXT = ThreadLocal.withInitial(RequestContext::new);

	private final Map<Object, Object> attributes = new HashMap<>();

	private RequestContext() {
	}

	public static RequestContext currentContext() {
		return CONTEXT.get();
	}

	public static void destroy() {
		CONTEXT.remove();
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public Object getAttribute(String key, Object defaultValue) {
		return attributes.getOrDefault(key, defaultValue);
	}

	@SuppressWarnings("unchecked")
	public <T> T getAttribute(Class<T> key) {
		// Unchecked cast: a value of another type stored under the class key fails only where the
		// caller uses it.
		return (T) attributes.get(key);
	}

	public RequestContext setAttribute(Object key, Object value) {
		attributes.put(key, value);
		return this;
	}

	public HttpServletRequest getRequest() {
		return getAttribute(HttpServletRequest.class);
	}

}
