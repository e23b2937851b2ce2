/*
 * Servlet filter that writes the configured CORS headers on every filtered response, answers
 * OPTIONS requests with status 200 without passing them down the chain, and can put a generated
 * trace value into the SLF4J MDC while the rest of the chain runs. Callers set the fields through
 * the chained setters and then call initialize(). The base class's doFilterInternal calls
 * preFilter first, then doFilter.
 */
package net.alsazo.springboot.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.alsazo.springboot.generator.MdcTraceGenerator;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.MDC;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

public class WebMvcRequestFilter extends WebMvcFilterBase<WebMvcRequestFilter> {
	
	private Map<String, String> corsHeaders;
	private Boolean traceEnable;
	private MdcTraceGenerator traceGenerator;
	private String traceKey;

	public WebMvcRequestFilter setCorsHeaders(Map<String, String> corsHeaders) {
		this.corsHeaders = corsHeaders;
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
		// An empty map as the default lets preFilter loop over the entries without a null check.
		if (this.corsHeaders == null)
			this.corsHeaders = new HashMap<>();	
        if (Boolean.TRUE.equals(this.traceEnable)) {
            // A null or blank key falls back to the default: for example, "  " trims to "", which
            // becomes "traceId".
            this.traceKey = this.traceKey != null ? this.traceKey.trim() : "";
            if (this.traceKey.isEmpty()) 
                this.traceKey = "traceId";
            // The default generator gives a fresh 8-character alphanumeric value on each call, so
            // each request gets its own trace value.
            if (this.traceGenerator == null)
                this.traceGenerator = () -> RandomStringUtils.randomAlphanumeric(8);
        }
		// The base initialize asserts that handlerMapping is set and marks the filter as
		// initialized. Until then shouldNotFilter and doFilterInternal throw.
		return super.initialize();
	}
	
	/**
	 * <p>Implements {@link WebMvcFilterBase#getFilter}.</p>
	 * @return WebMvcRequestFilter
	 * @see WebMvcFilterBase#getFilter
	 */
	@Override
	protected WebMvcRequestFilter getFilter() {
		return this;
	}
	
	/**
	 * <p>Implements {@link WebMvcFilterBase#preFilter}.</p>
	 * @param request
	 * @param response
	 * @param chain
	 * @throws ServletException
	 * @throws IOException
	 * @see WebMvcFilterBase#preFilter
	 */
	@Override
	protected void preFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
			throws ServletException, IOException {
		if (response instanceof HttpServletResponse) {
			HttpServletResponse hresp = (HttpServletResponse) response;
			for (Map.Entry<String, String> entry : corsHeaders.entrySet()) {
				// setHeader replaces any earlier value of the same header name.
				hresp.setHeader(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * <p>Implements {@link WebMvcFilterBase#doFilter}.</p>
	 * @param request
	 * @param response
	 * @param chain
	 * @param handler
	 * @throws ServletException
	 * @throws IOException
	 * @see WebMvcFilterBase#doFilter
	 */
	@Override
	protected void doFilter(ServletRequest request, ServletResponse response, FilterChain chain, Object handler) 
			throws ServletException, IOException {
		if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
			HttpServletRequest httpRequest	= (HttpServletRequest) request;
			HttpServletResponse httpResponse	= (HttpServletResponse) response;
			// The CORS headers are already set in preFilter, so a preflight request returns here
			// with 200 and never reaches a handler.
			if (HttpMethod.OPTIONS.name().equalsIgnoreCase(httpRequest.getMethod())) {
				httpResponse.setStatus(HttpStatus.OK.value());
				return;
			}
			if (Boolean.TRUE.equals(traceEnable)) {
				// The finally block clears the MDC even when the chain throws. MDC.clear removes
				// every key on the thread, not only traceKey.
				try {
					MDC.put(traceKey, traceGenerator.getMdcTraceValue());
					chain.doFilter(request, response);
				} finally {
					MDC.clear();
				}
			} else {
				chain.doFilter(request, response);
			}
		}		
	}
	
}
