/*
 * Base processor of type A00 that reads its parameters from the request's authorization data and
 * builds new authorizations; the agent and host variants extend it. getApiParameter rejects a
 * parsed parameter whose type differs from getApiType(), which subclasses override, so each
 * variant accepts only its own type code. Access records come from the remote access service, and
 * isValidAccess accepts every access here, leaving extra checks to subclasses.
 */
package net.alsazo.springboot.api.processor;

import java.util.UUID;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.api.ApiAccess;
import net.alsazo.springboot.api.ApiAuth;
import net.alsazo.springboot.api.ApiParameter;
import net.alsazo.springboot.api.ApiProcessor;
import net.alsazo.springboot.api.ApiRequest;
import net.alsazo.springboot.api.ApiService;
import net.alsazo.springboot.api.ApiSource;
import net.alsazo.springboot.helper.ObjectHelper;

public class StandardAuthApiProcessor extends ApiProcessor {

	public static final String API_TYPE = "A00";
	
	public StandardAuthApiProcessor(ApiService apiService) {
		super(apiService);
	}
	
	@Override
	public String getApiType() {
		return API_TYPE;
	}
	
	@Override
	public ApiParameter getApiParameter(ApiRequest apiRequest) {
		ApiParameter apiParameter = getApiParameterFromAuthorization(apiRequest);
		// A null parameter passes through without error; only a non-null one carrying a different
		// type code is rejected.
		throwIf(
			apiParameter != null && !getApiType().equals(apiParameter.getApiType()), 
			this, ErrorMessage.Api.Processor.INVALID_API_TYPE
		);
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
		String scheme = ObjectHelper.useOrDefault(apiParameter.getScheme(), "").trim();
		// Content
		apiParameter.setContent(UUID.randomUUID().toString());
		// Set API Key
		String apiKey = createApiKey(apiParameter);
		// The same key is stored on both the parameter and the access record, and the access
		// record travels inside the returned ApiAuth.
		apiParameter.setApiKey(apiKey);
		apiAccess.setApiKey(apiKey);
		// Create Authorization
		String authorization = createAuthorization(apiParameter);
		// Example: scheme " Bearer " trims to "Bearer", so authorization "xyz" gives the header
		// "Bearer xyz"; a null or blank scheme gives just "xyz".
		String header = ObjectHelper.callOrElse(
			!scheme.isEmpty(), 
			() -> scheme + " ", 
			() -> ""
		);
		header += authorization;
		return new ApiAuth()
			.setApiKey(apiKey)
			.setAuthorization(authorization)
			.setScheme(scheme)
			.setApiAccess(apiAccess)
			.setHeader("Authorization", header);
	}
	
}
