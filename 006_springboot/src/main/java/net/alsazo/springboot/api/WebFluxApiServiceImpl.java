/*
 * Builds an ApiRequest from a WebFlux ServerHttpRequest. The headers are copied into an ordered
 * map, then the path within the application, the remote host and the user agent are added. Header
 * values are read with the configured header name and wrapped as unmodifiable.
 */
package net.alsazo.springboot.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.helper.WebFluxHelper;

import org.springframework.http.server.reactive.ServerHttpRequest;

public class WebFluxApiServiceImpl extends ApiServiceImpl<WebFluxApiServiceImpl> implements WebFluxApiService {

	private static final long serialVersionUID = -8699916122973305952L;

	@Override
	public ApiRequest getApiRequest(ServerHttpRequest request, boolean publicMapping) {
		// A fresh insertion-ordered map keeps the request's header order while detaching the map
		// from the request object.
		Map<String, List<String>> headers = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> entry : request.getHeaders().entrySet()) {
			headers.put(entry.getKey(), entry.getValue());
		}
		// headerName is inherited from ApiServiceImpl and selects which headers hold the API
		// values.
		ApiHeaderValue apiHeaderValue = WebFluxHelper.getApiHeaderValue(request, headerName);
		apiHeaderValue = ApiHeaderValue.unmodifiable(apiHeaderValue);
		return new ApiRequest()
			.setHeaders(headers)
			.setPath(request.getPath().pathWithinApplication().value())
			.setPublicMapping(publicMapping)
			.setRemoteHost(WebFluxHelper.getRemoteHost(request))
			.setUserAgent(WebFluxHelper.getUserAgent(request))
			.setApiHeaderValue(apiHeaderValue);
	}

	/**
	 * Gives the generic base class its concrete type.
	 */
	@Override
	protected WebFluxApiServiceImpl self() {
		return this;
	}

	
}
