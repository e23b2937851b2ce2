/*
 * Adapts a reactive server request to the shared validator. It copies the headers, the path within
 * the application, the remote host and the user agent into an ApiRequest. Access checks, key
 * lookups and processor lookups are delegated to ApiValidatorBase.
 */
package net.alsazo.springboot.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.util.WebFluxUtil;

import org.springframework.http.server.reactive.ServerHttpRequest;

public class WebFluxApiValidatorImpl 
	extends ApiValidatorBase<WebFluxApiValidatorImpl>
	implements WebFluxApiValidator {

	private static final long serialVersionUID = -8699916122973305952L;

	@Override
	public ApiRequest getApiRequest(ServerHttpRequest request, boolean publicMapping) {
		// Copies the headers into an insertion-ordered map, separate from the request's own header
		// object.
		Map<String, List<String>> headers = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> entry : request.getHeaders().entrySet()) {
			headers.put(entry.getKey(), entry.getValue());
		}
		return new ApiRequest()
			.setHeaders(headers)
			.setPath(request.getPath().pathWithinApplication().value())
			.setPublicMapping(publicMapping)
			.setRemoteHost(WebFluxUtil.getRemoteHost(request))
			.setUserAgent(WebFluxUtil.getUserAgent(request));
	}
	
	@Override
	public ApiAccess getApiAccess(ServerHttpRequest request, boolean publicMapping) {
		ApiRequest apiRequest = getApiRequest(request, publicMapping);
		return super.access(apiRequest);
	}
	
	@Override
	public ApiAccess getApiAccess(String key) {
		return super.access(key);
	}
	
	/**
	 * Returns null for an unknown code, unlike the request path, which throws on non-public
	 * mappings.
	 */
	@Override
	public ApiProcessor getApiProcessor(String code) {
		return super.processors.get(code);
	}
	
	@Override
	public String getApiName() {
		return super.apiName;
	}
	
	/**
	 * Lets the inherited fluent setters return this concrete type for chaining.
	 */
	@Override
	protected WebFluxApiValidatorImpl self() {
		return this;
	}
	
}
