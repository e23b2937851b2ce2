package net.alsazo.springboot.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.alsazo.springboot.util.BeanUtil;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.MDC;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 
 * Class untuk mengisi ID custom ke Mapped Diagnostic Context.
 * Digunakan dengan kombinasi instance yang mengimplementasi 
 * {@link jakarta.servlet.Filter Filter} untuk di-register sebagai Bean.<br/>
 * Contoh:<br/>
 * &nbsp;&nbsp;&nbsp;
 * <pre>
 * {@code 
 * @Configuration
 * @ConditionalOnWebApplication(
 * 	type = Type.SERVLET
 * )
 * public class MdcIdConfig {
 * 
 * 	class RequestId implements Generator {
 * 
 * 		@Override
 *		public String generateTraceId() {
 *			return UUID.randomUUID().toString();
 *		}
 *	}
 * 
 *	@Bean
 *	public FilterRegistrationBean<MDCFilter> mdcFilter() { 
 *		FilterRegistrationBean<MDCFilter> registrationBean = new FilterRegistrationBean<>(); 
 *		MDCFilter filter = new MDCFilter()
 *			.setGenerator(new RequestId())
 *			.setTraceId("requestId")
 *			.setIgnorePaths("/api/example/get/**")
 *			.initialize();
 *		registrationBean.setFilter(filter);
 *		return registrationBean; 
 *	}
 * }
 * }
 * </pre>
 *
 */
public class MDCFilter extends OncePerRequestFilter {

	/**
	 * Instance dari Generator untuk men-generate ID.
	 *
	 */
	public interface Generator {
		
		/**
		 * 
		 * Generate ID
		 * 
		 * @return 
		 * ID
		 */
		String generateTraceId();
		
	}

	private final AntPathMatcher matcher = new AntPathMatcher();
	
	private final Set<String> ignorePaths = new HashSet<>();
	
	private static final int NUMRAND = 6;
	
	private boolean initialized = false;
	
	private String traceId;
	
	private Generator generator;
	
	/**
	 * 
	 * Mengambil key dalam Mapped Diagnostic Context untuk menyimpan ID.<br/>
	 * Jika tidak di-set, secara default = <b>traceId</b>.
	 * 
	 * @return 
	 * Key dalam Mapped Diagnostic Context untuk menyimpan ID.
	 */
	public String getTraceId() {
		return traceId;
	}
	
	/**
	 * 
	 * Set key dalam Mapped Diagnostic Context untuk menyimpan ID 
	 * 
	 * @param traceId 
	 * Key Mapped Diagnostic Context
	 * @return 
	 * Instance object
	 */
	public MDCFilter setTraceId(String traceId) {
		this.traceId = traceId;
		return this;
	}
	
	/**
	 * 
	 * Mengambil instance dari Generator untuk men-generate ID
	 * 
	 * @return 
	 * Instance Generator
	 */
	public Generator getGenerator() {
		return generator;
	}
	
	/**
	 * 
	 * Set instance dari Generator untuk men-generate ID.<br/>
	 * Jika tidak di-set, secara default akan men-generate random String dengan panjang 6 karakter.
	 * 
	 * @param generator
	 * Instance Generator untuk men-generate ID.
	 * @return 
	 * Instance object
	 */
	public MDCFilter setGenerator(Generator generator) {
		this.generator = generator;
		return this;
	}
	
	/**
	 * 
	 * Set URL yang tidak perlu diproses oleh filter ini
	 *  
	 * @param paths
	 * Array URL
	 * @return
	 * Instance object
	 */
	public MDCFilter setIgnorePaths(String... paths) {
		// Patterns accumulate across calls, and a null array is ignored.
		if (paths != null) {
			for (String path : paths) {
				ignorePaths.add(path);
			}
		}
		return this;
	}
	
	/**
	 * Inisialisasi
	 * 
	 * @return
	 * Instance object
	 */
	public MDCFilter initialize() {
		// A null or blank key falls back to "traceId", and a non-blank key is stored trimmed.
		traceId = traceId != null ? traceId.trim() : "";
		if (traceId.isEmpty()) {
			traceId = "traceId";
		}
		if (generator == null) {
			// The default generator produces 6 random alphanumeric characters.
			generator = () -> RandomStringUtils.randomAlphanumeric(NUMRAND);
		}
		this.initialized = true;
		return this;
	}
	
	@Override
	public void doFilterInternal(
			HttpServletRequest request, 
			HttpServletResponse response, 
			FilterChain filterChain
	) throws ServletException, IOException {
		// Throws unless initialize() was called first; the setters alone are not enough.
		initialized();
		try {
			MDC.put(traceId, generator.generateTraceId());
			filterChain.doFilter(request, response);
		} finally {			
			// Clears the whole MDC, not only the trace key, so no entry from this request stays on
			// the thread for the next request it serves.
			MDC.clear();
		}
	}

	@Override
	protected boolean shouldNotFilter(HttpServletRequest request) 
	throws ServletException {
		// Patterns are Ant-style and are matched against the servlet path only. Any match skips
		// the filter, so no id is put for that request.
		String path = request.getServletPath();
		for (String ignorePath : ignorePaths) {
			if (matcher.match(ignorePath, path)) {
				return true;
			}
		}
		return false;
	}

	private void initialized() {
		if (!initialized) {
			throw BeanUtil.exception(MDCFilter.class.getName() + " not initialized; call initialize() before using it");			
		}
	}
	
}
