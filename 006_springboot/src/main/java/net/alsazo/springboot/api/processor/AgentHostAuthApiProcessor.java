/*
 * Type A09 variant of StandardAuthApiProcessor that binds access to both the client's remote host
 * and user agent. createApiAuth records the host under "host" and then the agent under "agent", so
 * a blank host is reported before the agent is looked at. isValidAccess needs both stored values
 * to match the request; the host test short-circuits, so the agent is compared only when the host
 * matches.
 */
package net.alsazo.springboot.api.processor;

import net.alsazo.springboot.api.ApiAccess;
import net.alsazo.springboot.api.ApiAuth;
import net.alsazo.springboot.api.ApiParameter;
import net.alsazo.springboot.api.ApiService;
import net.alsazo.springboot.api.ApiSource;

// Standard Auth, Agent & Host Validation
public class AgentHostAuthApiProcessor extends StandardAuthApiProcessor {

	public static final String API_TYPE = "A09";
	
	public AgentHostAuthApiProcessor(ApiService apiService) {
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
