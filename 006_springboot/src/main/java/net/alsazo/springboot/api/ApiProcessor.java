/*
 * Base class for per-type processors, each built with the ApiService it serves. Subclasses supply
 * the type, parameter extraction, access lookup, access validation and auth creation. The helpers
 * reuse an ApiPrimary stored under the request attribute "API_PRIMARY" when its category matches.
 * Otherwise they parse the header again through ApiService1. throwIf raises errors whose code
 * carries the processor type.
 */
package net.alsazo.springboot.api;

import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.Result;

public abstract class ApiProcessor {
	
	protected final ApiService apiService;
	
	protected ApiProcessor(ApiService apiService) {
		this.apiService = apiService;
	}
	
	/**
	 * Returns null when no ApiPrimary is stored or it came from another source. For example, a
	 * primary parsed from Authorization asked for as HEADER gives null, so the caller parses
	 * again. On a match the five parsed fields are copied into a new ApiParameter.
	 */
	private ApiParameter getApiParameterFromApiPrimary(ApiRequest apiRequest, int category) {
		ApiPrimary apiPrimary = (ApiPrimary) apiRequest.getAttribute("API_PRIMARY");
		if (apiPrimary == null || category != apiPrimary.getCategory()) {
			return null;
		}
		return new ApiParameter()
			.setApiKey(apiPrimary.getApiKey())
			.setApiName(apiPrimary.getApiName())
			.setApiType(apiPrimary.getApiType())
			.setContent(apiPrimary.getContent())
			.setScheme(apiPrimary.getScheme());
	}
	
	protected ApiParameter getApiParameterFromAuthorization(ApiRequest apiRequest) {
		ApiParameter apiParameter = getApiParameterFromApiPrimary(apiRequest, ApiPrimary.AUTH);
		if (apiParameter == null) {
			String authorization = apiRequest.getHeader("Authorization", "");
			apiParameter = ApiService1.getApiParameter(authorization);			
		}
		return apiParameter;
	}
	
	/**
	 * The auth header name comes from the service, so it follows whatever prepareApiHeaderName
	 * settled on.
	 */
	protected ApiParameter getApiParameterFromAuthHeader(ApiRequest apiRequest) {
		ApiParameter apiParameter = getApiParameterFromApiPrimary(apiRequest, ApiPrimary.HEADER);
		if (apiParameter == null) {
			ApiHeaderName apiHeader = apiService.getApiHeaderName(); 
			String auth = apiRequest.getHeader(apiHeader.getAuth(), "");
			apiParameter = ApiService1.getApiParameter(auth);			
		}
		return apiParameter;
	}
	
	protected String createApiKey(ApiParameter apiParameter) {
		return ApiService1.createApiKey(apiParameter);
	}
	
	protected String createAuthorization(ApiParameter apiParameter) {
		return ApiService1.createAuthorization(apiParameter);
	}
	
	/**
	 * Prefixes the code with the passed processor's type, not this one's. Type "X" and code "01"
	 * give "X-01".
	 */
	protected void throwIf(boolean isTrue, ApiProcessor processor, String errorCode, String errorText) {
		if (isTrue) {
			throw ResultRuntimeException.of(Result.error(processor.getApiType() + "-" + errorCode, errorText));
		}
	}
	
	/**
	 * Throws with the message's own code and text under the same rule as the overload above.
	 */
	protected void throwIf(boolean isTrue, ApiProcessor processor, Message message) {
		this.throwIf(isTrue, processor, message.getCode(), message.getText());
	}

	public abstract String getApiType(); 
	
	public abstract ApiParameter getApiParameter(ApiRequest apiRequest);
	
	public abstract ApiAccess getApiAccess(ApiSource apiSource, ApiParameter apiParameter);
	
	public abstract boolean isValidAccess(ApiSource apiSource, ApiParameter apiParameter, ApiAccess apiAccess);
	
	public abstract ApiAuth createApiAuth(ApiParameter apiParameter, ApiAccess apiAccess);
	
}
