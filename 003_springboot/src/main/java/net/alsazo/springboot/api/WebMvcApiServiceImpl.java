/*
 * Turns a servlet request into an ApiRequest and passes it to the inherited access check.
 * getApiAccess builds its input through getApiRequest, and self() gives the generic parent class
 * this subtype for chaining.
 */
package net.alsazo.springboot.api;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.util.WebMvcUtil;

public class WebMvcApiServiceImpl extends ApiServiceImpl<WebMvcApiServiceImpl> implements WebMvcApiService {

	private static final long serialVersionUID = 1274032075440135410L;

	@Override
	public ApiRequest getApiRequest(HttpServletRequest request, boolean publicMapping) {
		// A LinkedHashMap keeps headers in the order the container lists them, with every value of
		// a repeated header in one list.
		Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
		Enumeration<String> en = request.getHeaderNames();
		// getHeaderNames and getHeaders may return null when the container does not allow header
		// access; in that case the header map stays empty or skips that name.
		if (en != null) {
			while (en.hasMoreElements()) {
				String name = en.nextElement();
				Enumeration<String> values = request.getHeaders(name);
				if (values != null) {
					headers.put(name, Collections.list(values));
				}
			}
		}
		return new ApiRequest()
			.setHeaders(headers)
			.setPath(request.getServletPath())
			.setPublicMapping(publicMapping)
			.setRemoteHost(WebMvcUtil.getRemoteHost(request))
			.setUserAgent(WebMvcUtil.getUserAgent(request))
		;
	}
	
	@Override
	public ApiAccess getApiAccess(HttpServletRequest request, boolean publicMapping) {
		ApiRequest apiRequest = getApiRequest(request, publicMapping);
		// Access is decided by the parent class from the built ApiRequest alone.
		return super.getApiAccess(apiRequest);
	}
	
	@Override
	protected WebMvcApiServiceImpl self() {
		return this;
	}

}
