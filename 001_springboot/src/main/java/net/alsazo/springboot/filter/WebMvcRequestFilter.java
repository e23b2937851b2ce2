/*
 * Servlet filter that writes the configured CORS headers onto each HTTP response, answers OPTIONS
 * requests with 200 without continuing the chain, stores the Accept-Language header in the request
 * context, and can put a per-request trace value into the SLF4J MDC while the rest of the chain
 * runs. Setters return this for chaining. initialize resolves the defaults that preFilter and
 * doFilter later read.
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

public class WebMvcRequestFilter extends WebMvcFilterBase<WebMvcRequestFilter> {

	/**
	 * Header name and value pairs copied onto every HTTP response in preFilter. preFilter iterates
	 * this map directly, and initialize passes it through useOrDefault with StringMap::new when it
	 * has not been set.
	 */
	private StringMap corsHeaders;
	private Boolean	traceEnable;
	private MdcTraceGenerator traceGenerator;
	private String traceKey;
	
	public WebMvcRequestFilter() {}
	
	public WebMvcRequestFilter setCorsHeaders(StringMap headers) {
		// A null argument clears the headers. Otherwise a new StringMap built from the argument is
		// stored.
		this.corsHeaders = headers != null ? new StringMap(headers) : null;
		return this;
	}
	
	public WebMvcRequestFilter setCorsHeader(String name, String value) {
		if (corsHeaders == null) {
			corsHeaders = new StringMap();
		}
		corsHeaders.put(name, value);
		return this;
	}
	
	public WebMvcRequestFilter setTraceEnable(Boolean traceEnable) {
		this.traceEnable = traceEnable;
		return this;
	}
	
	public WebMvcRequestFilter setTraceGenerator(MdcTraceGenerator traceGenerator) {
		this.traceGenerator = traceGenerator;
		return this;
	}
	
	public WebMvcRequestFilter setTraceKey(String traceKey) {
		this.traceKey = traceKey;
		return this;
	}
	
	@Override
	public WebMvcRequestFilter initialize() {
		corsHeaders = ObjectHelper.useOrDefault(corsHeaders, StringMap::new);
		// Trace defaults are resolved only when tracing is on, which matches doFilter: it reads
		// traceKey and traceGenerator only in that case. A key such as "  " trims to empty and is
		// replaced by traceId. The default generator gives an 8-character random alphanumeric
		// value.
		if (Boolean.TRUE.equals(traceEnable)) {
			traceKey = ObjectHelper.useOrDefault(traceKey, "").trim();
			traceKey = ObjectHelper.useOrElse(!traceKey.isEmpty(), traceKey, "traceId");
			traceGenerator = ObjectHelper.useOrDefault(traceGenerator, () -> () -> FrameworkHelper.randomAlphanumeric(8));
		}
		return super.initialize();
	}
	
	@Override
	protected WebMvcRequestFilter getFilter() {
		return this;
	}
	
	@Override
	protected void preFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException {
		if (ObjectHelper.isInstance(HttpServletResponse.class, response)) {
			HttpServletResponse hresp = (HttpServletResponse)response;
			for (Map.Entry<String, String> entry : corsHeaders.entrySet()) {
				hresp.setHeader(entry.getKey(), entry.getValue());
			}
		}
	}
	
	@Override
	protected void doFilter(ServletRequest request, ServletResponse response, FilterChain chain, Object handler) throws ServletException, IOException {
		
		if (
			!ObjectHelper.isInstance(HttpServletRequest.class, request) ||
			!ObjectHelper.isInstance(HttpServletResponse.class, response)
		) {
			return;
		}
		
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		// A preflight request ends here with status 200 and never reaches a handler.
		if (HttpMethod.OPTIONS.name().equalsIgnoreCase(httpRequest.getMethod())) {
			httpResponse.setStatus(HttpStatus.OK.value());
			return;
		}
		
		// Stores the raw Accept-Language header under the LANGUAGE attribute of the current
		// RequestContext.
		RequestContext.currentContext().setAttribute(MessageHandler.Attribute.LANGUAGE, WebMvcHelper.getHeader(httpRequest, "Accept-Language"));
		if (Boolean.TRUE.equals(traceEnable)) {
			try {
				MDC.put(traceKey, traceGenerator.getMdcTraceValue());
				chain.doFilter(request, response);
			} finally {
				// MDC.clear removes every entry on this thread, not only traceKey, so a reused
				// worker thread does not carry this trace value into its next request.
				MDC.clear();
			}
		} else {
			chain.doFilter(request, response);
		}
		
	}
	
}
