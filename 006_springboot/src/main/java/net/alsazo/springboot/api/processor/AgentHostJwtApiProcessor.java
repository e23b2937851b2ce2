/*
 * Type A11 variant of StandardJwtApiProcessor that pins access to the remote host and user agent
 * seen when the auth was created. createApiAuth writes "host" then "agent" into the access record,
 * halting on whichever is blank first, and only then delegates to the parent. isValidAccess
 * returns true only when both stored values equal the request's, host compared first.
 */
package net.alsazo.springboot.api.processor;

import net.alsazo.springboot.api.ApiAccess;
import net.alsazo.springboot.api.ApiAuth;
import net.alsazo.springboot.api.ApiParameter;
import net.alsazo.springboot.api.ApiService;
import net.alsazo.springboot.api.ApiSource;

// Standard JWT, Agent & Host Validation
public class AgentHostJwtApiProcessor extends StandardJwtApiProcessor {

	public static final String API_TYPE = "A11";

	public AgentHostJwtApiProcessor(ApiService apiService) {
		super(apiService);
	}
	
	@Override
	public String getApiType() {
		return API_TYPE;
	}
	
	@Override
	public boolean isValidAccess(ApiSource apiSource, ApiParameter apiParameter, ApiAccess apiAccess) {
		return 
			ProcessorHelper.isRemoteHostValid(apiParameter, apiAccess) &&
			ProcessorHelper.isUserAgentValid(apiParameter, apiAccess);
	}
	
	@Override
	public ApiAuth createApiAuth(ApiParameter apiParameter, ApiAccess apiAccess) {
		apiAccess = ProcessorHelper.setRemoteHost(apiParameter, apiAccess);
		apiAccess = ProcessorHelper.setUserAgent(apiParameter, apiAccess);
		return super.createApiAuth(apiParameter, apiAccess);
	}
	
}
