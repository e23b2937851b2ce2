/*
 * Servlet filter that copies configured CORS headers onto every response it handles, answers
 * OPTIONS requests itself with 200, and otherwise passes the request down the chain, wrapped in a
 * RequestWrapper when that is enabled, after storing request and response in the RequestContext.
 * It is configured through chained setters and then initialize(), which fills in defaults;
 * shouldNotFilter and doFilterInternal both throw until initialize() has run. Requests whose
 * servlet path matches an ignore pattern skip the filter entirely. When tracing is on, a generated
 * value sits in the SLF4J MDC for the length of the chain call.
 */
package net.alsazo.springboot.filter;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.wrapper.RequestWrapper;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.MDC;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

public class DefaultRequestFilter extends OncePerRequestFilter {
	
	/**
	 * Supplies the per-request value stored in the MDC under traceKey; initialize() installs a
	 * six-character random alphanumeric generator when tracing is on and none is set.
	 */
	public static interface TraceGenerator {
		public String generateTraceValue();
	}

	private final AntPathMatcher antPathMatcher = new AntPathMatcher();
	
	/**
	 * Set only by initialize() and checked by both filter entry points before any configuration is
	 * read.
	 */
	private boolean initialized = false;
	
	private Map<String, String> 	corsHeaders;
	private Set<String> 			ignorePaths;
	
	private Boolean				requestWrapperEnable;
	private Boolean 			traceEnable;
	private TraceGenerator 		traceGenerator;	
	private String 				traceKey;

	public DefaultRequestFilter setCORSHeaders(Map<String, String> headers) {
		if (headers != null) {
			// The map is copied, so later changes to the caller's map are not seen; null gives an
			// empty map rather than keeping the old one.
			this.corsHeaders = new HashMap<String, String>(headers);
		} else {
			this.corsHeaders = new HashMap<String, String>();
		}
		return this;
	}
	
	public DefaultRequestFilter setCORSHeader(String key, String value) {
		if (corsHeaders == null) {
			this.corsHeaders = new HashMap<String, String>();
		}
		this.corsHeaders.put(key, value);
		return this;
	}
	
	public DefaultRequestFilter setIgnorePaths(String... paths) {
		if (paths != null) {
			// A non-null call replaces the whole set instead of adding to it, while null leaves
			// the earlier set untouched.
			this.ignorePaths = new HashSet<String>();
			for (String path : paths) {
				this.ignorePaths.add(path);
			}
		}
		return this;
	}
	
	public DefaultRequestFilter setRequestWrapperEnable(Boolean requestWrapperEnable) {
		this.requestWrapperEnable = requestWrapperEnable;
		return this;
	}
	
	public DefaultRequestFilter setTraceEnable(Boolean traceEnable) {
		this.traceEnable = traceEnable;
		return this;
	}

	public DefaultRequestFilter setTraceGenerator(TraceGenerator traceGenerator) {
		this.traceGenerator = traceGenerator;
		return this;
	}
	
	public DefaultRequestFilter setTraceKey(String traceKey) {
		this.traceKey = traceKey;
		return this;
	}
	
	public DefaultRequestFilter initialize() {
		if (corsHeaders == null) {
			corsHeaders = new HashMap<String, String>();
		}
		if (ignorePaths == null) {
			ignorePaths = new HashSet<String>();
		}
		
		// Trace defaults apply only when traceEnable is TRUE; a null or blank key such as "  "
		// trims to empty and becomes "traceId".
		if (Boolean.TRUE.equals(traceEnable)) {
			traceKey = (traceKey != null ? traceKey.trim() : "");
			if (traceKey.isEmpty()) {
				traceKey = "traceId";
			}
			if (traceGenerator == null) {
				traceGenerator = () -> {
					return RandomStringUtils.randomAlphanumeric(6);
				};
			}
		}
		
		initialized = true;		
		return this;
	}
	
	@Override
	protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
		initialized();
		String path = request.getServletPath();
		for (String ignorePath : ignorePaths) {
			if (antPathMatcher.match(ignorePath, path)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
		// The context is destroyed at the start of every request, before the initialization check
		// and before currentContext() is filled below.
		RequestContext.destroy();
		initialized();
		
		// CORS headers are written before the OPTIONS check so that preflight answers carry them
		// too.
		for (Map.Entry<String, String> entry : corsHeaders.entrySet()) {
			response.setHeader(entry.getKey(), entry.getValue());
		}		
		// Preflight ends here with 200: the chain is not called and the RequestContext is not
		// filled.
		if (HttpMethod.OPTIONS.name().equalsIgnoreCase(request.getMethod())) {
			response.setStatus(HttpStatus.OK.value());
			return;
		}
		// Wrapping happens only for TRUE; a null flag counts as off.
		HttpServletRequest filteredRequest = (Boolean.TRUE.equals(requestWrapperEnable) ? new RequestWrapper(request) : request);
		RequestContext.currentContext().setAttribute(HttpServletRequest.class, filteredRequest).setAttribute(HttpServletResponse.class, response);
		
		if (Boolean.TRUE.equals(traceEnable)) {
			try {
				MDC.put(traceKey, traceGenerator.generateTraceValue());
				filterChain.doFilter(filteredRequest, response);
			} finally {
				// MDC.clear() in finally removes every MDC entry on the thread, not just traceKey,
				// and runs even when the chain throws.
				MDC.clear();
			}
		} else {
			filterChain.doFilter(filteredRequest, response);
		}
	}
	
    /**
     * Guard shared by both filter entry points; the thrown exception names this class.
     */
    private void initialized() {
    	if (!initialized) {
    		throw ErrorHelper.exception(() -> DefaultRequestFilter.class.getName() + " not initialized; call initialize() before using it");
    	}
	}

}
