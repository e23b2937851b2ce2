/*
 * Adds the configured CORS headers to each response and answers OPTIONS with 200 without calling
 * the chain. For other requests, it stores the Accept-Language header as the request language and
 * runs the chain. initialize() fills in the CORS and trace defaults before delegating to the base
 * initialize, which marks the filter usable. With tracing on, a trace value sits in the SLF4J MDC
 * under traceKey while the chain runs. The request context, and the MDC when tracing, are cleared
 * in a finally block even if the chain throws.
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

// ------------------------------------

public class WebMvcRequestFilter extends WebMvcFilterBase<WebMvcRequestFilter>
{
	
	// ------------------------------------
	
	private StringMap 			corsHeaders;
	/**
	 * Only Boolean.TRUE turns tracing on, and initialize() defaults the key and generator only in
	 * that case.
	 */
	private Boolean				traceEnable;
	private MdcTraceGenerator	traceGenerator;
	private String 				traceKey;	
	
	// ------------------------------------
	
	public WebMvcRequestFilter setCorsHeaders(StringMap corsHeaders) {
		this.corsHeaders = corsHeaders != null ? new StringMap(corsHeaders) : null;
		return this;
	}
	
	public WebMvcRequestFilter setCorsHeader(final String key, final String value) {
		if (corsHeaders == null) {
			corsHeaders = new StringMap();
		}
		corsHeaders.put(key, value);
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
	
	// ------------------------------------
	
	@Override
	public WebMvcRequestFilter initialize() {			
		// Null becomes an empty map, so preFilter can iterate without a null check.
		corsHeaders = ObjectHelper.useOrDefault(this.corsHeaders, StringMap::new);
		if (Boolean.TRUE.equals(traceEnable)) {
			traceKey       = ObjectHelper.useOrDefault(this.traceKey, "").trim();
			// A null or blank key, after trimming, falls back to "traceId".
			traceKey       = ObjectHelper.useOrElse(!this.traceKey.isEmpty(), this.traceKey, "traceId");
			// The default generator produces a random 8-character alphanumeric value for each
			// request.
			traceGenerator = ObjectHelper.useOrDefault(traceGenerator, () -> new MdcTraceGenerator() {
				@Override
				public String getMdcTraceValue() {
					return FrameworkHelper.randomAlphanumeric(8);
				}
			});
		}
		// Delegates last, so the base's handler-mapping check and initialized flag come after this
		// class's defaults are in place.
		return super.initialize();
	}	
	
	// -----------------------------------------------------------------------------------------------
	
	@Override
	protected WebMvcRequestFilter getFilter() {
		return this;
	}

	@Override
	protected void preFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException {
		if (ObjectHelper.isInstance(HttpServletResponse.class, response)) {
			HttpServletResponse hresp = (HttpServletResponse)response;  
			for (Map.Entry<String, String> entry : corsHeaders.entrySet()) {
				// setHeader replaces an existing header of the same name rather than adding a
				// second value.
				hresp.setHeader(entry.getKey(), entry.getValue());
			}
		}
	}
	
	@Override
	protected void doFilter(ServletRequest request, ServletResponse response, FilterChain chain, Object handler) throws ServletException, IOException {
		// Both casts below rely on this check.
		if (
				ObjectHelper.isInstance(HttpServletRequest.class, request) &&
				ObjectHelper.isInstance(HttpServletResponse.class, response)
		) {
			HttpServletRequest httpRequest = (HttpServletRequest)request;
			HttpServletResponse httpResponse = (HttpServletResponse)response;
			// If Method OPTIONS, return status OK
			if (HttpMethod.OPTIONS.name().equalsIgnoreCase(httpRequest.getMethod())) {
				httpResponse.setStatus(HttpStatus.OK.value());
				return;
			}
			// Set Context values
			RequestContext.currentContext()
			.setAttribute(MessageHandler.Attribute.LANGUAGE, WebMvcHelper.getHeader(httpRequest, "Accept-Language"));
			// Chain
			if (Boolean.TRUE.equals(traceEnable)) {
				try {
					// The trace value is put before the chain, so log lines written on this thread
					// while the request is handled carry it.
					MDC.put(traceKey, traceGenerator.getMdcTraceValue());
					chain.doFilter(request, response);
				} finally {
					// The finally block runs cleanup even when the chain throws, so the next
					// request on this thread starts without the previous context or MDC entries.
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
	
	// -----------------------------------------------------------------------------------------------
	
}
// ------------------------------------
