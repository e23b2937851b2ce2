/*
 * Handles the A01 API type, where request parameters come from an auth header and access data is
 * loaded through the remote access service. Building an ApiAuth sets a random UUID as the
 * parameter content, derives the key, and stores that key on both parameter and access. The
 * authorization is then returned with no scheme, under the header name the service supplies.
 */
package net.alsazo.springboot.api.processor;

import java.util.UUID;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.api.ApiAccess;
import net.alsazo.springboot.api.ApiAuth;
import net.alsazo.springboot.api.ApiHeaderName;
import net.alsazo.springboot.api.ApiParameter;
import net.alsazo.springboot.api.ApiProcessor;
import net.alsazo.springboot.api.ApiRequest;
import net.alsazo.springboot.api.ApiService;
import net.alsazo.springboot.api.ApiSource;

public class StandardHeaderApiProcessor extends ApiProcessor {

	public static final String API_TYPE = "A01";
	
	public StandardHeaderApiProcessor(ApiService apiService) {
		super(apiService);
	}

	@Override
	public String getApiType() {
		return API_TYPE;
	}
	
	@Override
	public ApiParameter getApiParameter(ApiRequest apiRequest) {
		ApiParameter apiParameter = super.getApiParameterFromAuthHeader(apiRequest);
		// A null parameter passes through unchanged, so only a non-null parameter whose type
		// differs from A01 makes this condition true.
		super.throwIf(apiParameter != null && !getApiType().equals(apiParameter.getApiType()), this, ErrorMessage.Api.Processor.INVALID_API_TYPE);
		return apiParameter;
	}
	
	@Override
	public ApiAccess getApiAccess(ApiSource apiSource, ApiParameter apiParameter) {
		return apiService.getApiAccessRemoteService().getApiAccessRemote(apiSource, apiParameter);
	}

	@Override
	public boolean isValidAccess(ApiSource apiSource, ApiParameter apiParameter, ApiAccess apiAccess) {
		return true;
	}
	
	@Override
	public ApiAuth createApiAuth(ApiParameter apiParameter, ApiAccess apiAccess) {
		ApiHeaderName apiHeaderName = apiService.getApiHeaderName();
		// Content is set before createApiKey and createAuthorization are called, so both see a
		// fresh random UUID on every call.
		apiParameter.setContent(UUID.randomUUID().toString());
		String apiKey = super.createApiKey(apiParameter);
		apiParameter.setApiKey(apiKey);
		// The same key goes on both objects so the returned ApiAuth and its access carry matching
		// keys.
		apiAccess.setApiKey(apiKey);
		
		String authorization = super.createAuthorization(apiParameter);
		
		return new ApiAuth()
			.setApiKey(apiKey)
			.setAuthorization(authorization)
			.setScheme(null)
			.setApiAccess(apiAccess)
			.setHeader(apiHeaderName.getAuth(), authorization);
	}
	
}
