/*
 * Adds fixed response headers, the request language and an optional MDC trace id to servlet
 * requests on top of WebMvcFilterBase. The base filter resolves the handler, then calls preFilter
 * and doFilter for each request not on its ignore list. doFilter answers OPTIONS itself; otherwise
 * it runs the rest of the chain and clears the request context and MDC afterwards. initialize must
 * be called before the first request.
 */
package net.alsazo.springboot.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.generator.MdcTraceGenerator;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.WebMvcHelper;
import net.alsazo.springboot.message.MessageHandler;
import net.alsazo.springboot.object.StringMap;

import org.slf4j.MDC;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * 
 * WebMvc Request Filter
 * <br/><br/>
 * dependency required: spring-boot-starter-web
 * 
 */
public class WebMvcRequestFilter extends WebMvcFilterBase<WebMvcRequestFilter> {

	private StringMap headers;
	private Boolean traceEnable;
	private MdcTraceGenerator traceGenerator;
	private String traceKey;
	
	/**
     * Set added response headers
     * @param headers headers
     * @return self
     */
	public WebMvcRequestFilter setHeaders(StringMap headers) {
		this.headers = headers;
		return this;
	}

	/**
     * Add response headers
     * @param key header name
     * @param value header value
     * @return self
     */
	public WebMvcRequestFilter setHeader(String key, String value) {
		if (key != null && value != null) {
			// Creates the map on first use; a null key or value is ignored.
			this.headers = ObjectHelper.useOrDefault(this.headers, StringMap::new);
			this.headers.put(key, value);
		}
		return this;
	}
	
	/**
     * Set trace enable status
     * @param traceEnable trace status
     * @return self
     */
	public WebMvcRequestFilter setTraceEnable(Boolean traceEnable) {
		this.traceEnable = traceEnable;
		return this;
	}

	/**
     * Set mdc trace generator
     * @param traceGenerator trace generator
     * @return self
     */
	public WebMvcRequestFilter setTraceGenerator(MdcTraceGenerator traceGenerator) {
		this.traceGenerator = traceGenerator;
		return this;
	}

	/**
     * Set mdc trace key
     * @param traceKey trace key
     * @return self
     */
	public WebMvcRequestFilter setTraceKey(String traceKey) {
		this.traceKey = traceKey;
		return this;
	}
	
	@Override
	public WebMvcRequestFilter initialize() {
		// Subclass defaults are filled before super.initialize, which checks handlerMapping and
		// marks the filter ready.
		headers = ObjectHelper.useOrDefault(headers, StringMap::new);
		if (Boolean.TRUE.equals(traceEnable)) {
			traceKey		= ObjectHelper.useOrDefault(traceKey, "").trim();
			// A null or blank key becomes traceId, and an unset generator falls back to one
			// calling randomAlphanumeric(8) for each request.
			traceKey		= ObjectHelper.useOrElse(!traceKey.isEmpty(), traceKey, "traceId");
			traceGenerator	= ObjectHelper.useOrDefault(traceGenerator, () -> () -> FrameworkHelper.randomAlphanumeric(8));
		}
		return super.initialize();
	}

	@Override
	protected WebMvcRequestFilter getFilter() {
		return this;
	}

	@Override
	protected void preFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException {
		// Headers use setHeader, so a configured value replaces any same-named header already on
		// the response.
		if (ObjectHelper.isInstance(HttpServletResponse.class, response)) {
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				httpResponse.setHeader(entry.getKey(), entry.getValue());
			}
		}
	}

	@Override
	protected void doFilter(ServletRequest request, ServletResponse response, FilterChain chain, Object handler) throws ServletException, IOException {
		if (ObjectHelper.isInstance(HttpServletRequest.class, request)
		&&  ObjectHelper.isInstance(HttpServletResponse.class, response)) {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			// A preflight gets 200 and the chain is not continued, so no controller runs.
			if (HttpMethod.OPTIONS.name().equalsIgnoreCase(httpRequest.getMethod())) {
				httpResponse.setStatus(HttpStatus.OK.value());
				return;
			}
			// The Accept-Language header value is stored beside the request and response that the
			// base filter put in the context.
			RequestContext
				.currentContext()
				.setAttribute(MessageHandler.Attribute.LANGUAGE, WebMvcHelper.getHeader(httpRequest, "Accept-Language"));
			if (Boolean.TRUE.equals(traceEnable)) {
				// The finally block clears the thread's context and MDC even if the chain throws,
				// so the next request on this thread starts empty.
				try {
	                MDC.put(traceKey, traceGenerator.getMdcTraceValue());
	                chain.doFilter(request, response);
	            } finally {
	            	RequestContext.destroy();
	                MDC.clear();
	            }	
			} else {
				try {
	                chain.doFilter(request, response);
	            } finally {
	            	RequestContext.destroy();
	            }
			}
		}
	}

}
