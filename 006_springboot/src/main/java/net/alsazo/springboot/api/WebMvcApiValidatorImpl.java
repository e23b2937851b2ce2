/*
 * Turns a servlet request into an ApiRequest and passes it to the access check inherited from
 * ApiValidatorBase. getApiRequest gathers the headers, servlet path, public-mapping flag, remote
 * host and user agent. The request-based getApiAccess builds that ApiRequest first, while the
 * key-based overload skips request parsing entirely. The remaining methods read the processors and
 * apiName held by the base class.
 */
package net.alsazo.springboot.api;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.alsazo.springboot.util.WebMvcUtil;

/**
 * Controller API validator implementation.
 * 
 */
public class WebMvcApiValidatorImpl extends ApiValidatorBase<WebMvcApiValidatorImpl> 
	implements WebMvcApiValidator {

	private static final long serialVersionUID = 1274032075440135410L;
	
	@Override
	public ApiRequest getApiRequest(HttpServletRequest request, boolean publicMapping) {
		// LinkedHashMap keeps the headers in the order the container lists their names.
		Map<String, List<String>> headers = new LinkedHashMap<>();
		Enumeration<String> en = request.getHeaderNames();
		// The servlet API lets getHeaderNames return null when the container refuses header
		// access; the map then stays empty.
		if (en != null) {
			while (en.hasMoreElements()) {
				String name = en.nextElement();
				Enumeration<String> values = request.getHeaders(name);
				if (values != null) {
					// Collections.list copies every value, so a header sent twice maps to one list
					// holding both values.
					headers.put(name, Collections.list(values));
				}
			}
		}
		// getServletPath excludes the context path, so the same mapping yields the same path under
		// any deployment prefix.
		return new ApiRequest()
				.setHeaders(headers)
				.setPath(request.getServletPath())
				.setPublicMapping(publicMapping)
				.setRemoteHost(WebMvcUtil.getRemoteHost(request))
				.setUserAgent(WebMvcUtil.getUserAgent(request));
	}
	
	@Override
	public ApiAccess getApiAccess(HttpServletRequest request, boolean publicMapping) {
		ApiRequest apiRequest = getApiRequest(request, publicMapping);
		return super.access(apiRequest);
	}
	
	@Override
	public ApiAccess getApiAccess(String key) {
		return super.access(key);
	}
	
	@Override
	public ApiProcessor getApiProcessor(String code) {
		return super.processors.get(code);
	}
	
	@Override
	public String getApiName() {
		return super.apiName;
	}
	
	/**
	 * Returns this typed as the concrete class, matching the type argument passed to
	 * ApiValidatorBase.
	 */
	@Override
	protected WebMvcApiValidatorImpl self() {
		return this;
	}
	
}
