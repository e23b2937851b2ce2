/*
 * Builds an ApiRequest from a servlet HttpServletRequest, mirroring the WebFlux variant. It
 * gathers every header's values into an ordered map and uses the servlet path. It adds the remote
 * host, the user agent and unmodifiable API header values read with the configured header name.
 */
package net.alsazo.springboot.api;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

import net.alsazo.springboot.helper.WebMvcHelper;

public class WebMvcApiServiceImpl extends ApiServiceImpl<WebMvcApiServiceImpl> implements WebMvcApiService  {

	private static final long serialVersionUID = 1274032075440135410L;
	
	@Override
	public ApiRequest getApiRequest(HttpServletRequest request, boolean publicMapping) {
		Map<String, List<String>> headers = new LinkedHashMap<>();
		Enumeration<String> en = request.getHeaderNames();
		// The servlet API allows getHeaderNames to return null, which leaves the header map empty.
		if (en != null) {
			while (en.hasMoreElements()) {
				String name = en.nextElement();
				Enumeration<String> values = request.getHeaders(name);
				// A header whose values enumerate as null is left out of the map.
				if (values != null) {
					headers.put(name, Collections.list(values));
				}
			}
		}
		ApiHeaderValue apiHeaderValue = WebMvcHelper.getApiHeaderValue(request, headerName);
		apiHeaderValue = ApiHeaderValue.unmodifiable(apiHeaderValue);
		return new ApiRequest()
			.setHeaders(headers)
			.setPath(request.getServletPath())
			.setPublicMapping(publicMapping)
			.setRemoteHost(WebMvcHelper.getRemoteHost(request))
			.setUserAgent(WebMvcHelper.getUserAgent(request))
			.setApiHeaderValue(apiHeaderValue);
	}
	
	@Override
	protected WebMvcApiServiceImpl self() {
		return this;
	}
	
}
