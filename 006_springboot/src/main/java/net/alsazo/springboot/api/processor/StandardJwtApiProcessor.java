/*
 * Handles the A02 API type, where parameters come from the Authorization value and must carry the
 * Bearer scheme. createApiAuth runs in a fixed order: it derives the key and writes it onto the
 * parameter and the access, asks the token service for a JWT built from that access, stores the
 * token as parameter content, and only then derives the authorization. The returned header holds
 * the scheme and the authorization, while ApiAuth also keeps the bare authorization and the scheme
 * separately.
 */
package net.alsazo.springboot.api.processor;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.api.ApiAccess;
import net.alsazo.springboot.api.ApiAuth;
import net.alsazo.springboot.api.ApiParameter;
import net.alsazo.springboot.api.ApiProcessor;
import net.alsazo.springboot.api.ApiRequest;
import net.alsazo.springboot.api.ApiService;
import net.alsazo.springboot.api.ApiSource;
import net.alsazo.springboot.api.ApiTokenService;

public class StandardJwtApiProcessor extends ApiProcessor {

	public static final String API_TYPE = "A02";
	private static final String SCHEME = "Bearer"; 
	
	public StandardJwtApiProcessor(ApiService apiService) {
		super(apiService);
	}

	@Override
	public String getApiType() {
		return API_TYPE;
	}

	@Override
	public ApiParameter getApiParameter(ApiRequest apiRequest) {
		ApiParameter apiParameter = super.getApiParameterFromAuthorization(apiRequest);
		if (apiParameter != null) {
			super.throwIf(!getApiType().equals(apiParameter.getApiType()), this, ErrorMessage.Api.Processor.INVALID_API_TYPE);
			// A missing scheme is compared as an empty string, which never equals Bearer, so a
			// null scheme and a wrong scheme are rejected the same way.
			String scheme = apiParameter.getScheme() != null ? apiParameter.getScheme() : "";
			super.throwIf(!SCHEME.equals(scheme), this, ErrorMessage.Api.Processor.INVALID_SCHEME);
		}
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
		String apiKey = super.createApiKey(apiParameter);
		apiParameter.setApiKey(apiKey);
		// The access reaches the token service only after its key has been set here.
		apiAccess.setApiKey(apiKey);

		ApiTokenService apiTokenService = apiService.getApiTokenService();
		String jwtToken = apiTokenService.createJwtProcessorAccessToken(apiAccess);
		// The JWT becomes the content before createAuthorization runs, so the authorization is
		// derived from the token rather than from any earlier content.
		apiParameter.setContent(jwtToken);
		
		String authorization = super.createAuthorization(apiParameter);
		// The header value is the scheme, a space and the authorization; for example,
		// authorization abc gives "Bearer abc".
		String header = SCHEME + " " + authorization;
		
		return new ApiAuth()
			.setApiKey(apiKey)
			.setAuthorization(authorization)
			.setScheme(SCHEME)
			.setApiAccess(apiAccess)
			.setHeader("Authorization", header);
	}
}
