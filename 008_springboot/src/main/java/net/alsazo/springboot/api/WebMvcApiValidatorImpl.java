/*
 * Adapts servlet requests to ApiValidatorBase. It builds an ApiRequest from the headers, servlet
 * path, remote host and user agent, then delegates the access check, processor lookup and API name
 * to the base class's access method and fields.
 */
package net.alsazo.springboot.api;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.util.WebMvcUtil;

public class WebMvcApiValidatorImpl
	extends ApiValidatorBase<WebMvcApiValidatorImpl>
	implements WebMvcApiValidator
{
	private static final long serialVersionUID = 1274032075440135410L;

	@Override
	public ApiRequest getApiRequest(HttpServletRequest request, boolean isPublicMapping) {
		// The LinkedHashMap keeps headers in the container's enumeration order, each name mapped
		// to all of its values. A null name or value enumeration is skipped, which leaves the map
		// empty or without that header.
		Map<String, List<String>> headers = new LinkedHashMap<>();
		Enumeration<String> en = request.getHeaderNames();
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
			.setPublicMapping(isPublicMapping)
			.setRemoteHost(WebMvcUtil.getRemoteHost(request))
			.setUserAgent(WebMvcUtil.getUserAgent(request));
	}
	
	@Override
	public ApiAccess getApiAccess(HttpServletRequest request, boolean isPublicMapping) {
		ApiRequest apiRequest = getApiRequest(request, isPublicMapping);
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
	 * Returns this with the concrete type, for the base class's generic self-typed calls.
	 */
	@Override
	protected WebMvcApiValidatorImpl self() {
		return this;
	}
	
}
