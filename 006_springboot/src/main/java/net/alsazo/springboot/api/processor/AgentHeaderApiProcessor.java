/*
 * Type A04 variant of StandardHeaderApiProcessor that binds access to the client's user agent.
 * createApiAuth stores the request's agent in the access record under "agent" before delegating to
 * the parent, halting on a blank agent; isValidAccess then accepts only requests whose agent
 * equals that stored value.
 */
package net.alsazo.springboot.api.processor;

import net.alsazo.springboot.api.ApiAccess;
import net.alsazo.springboot.api.ApiAuth;
import net.alsazo.springboot.api.ApiParameter;
import net.alsazo.springboot.api.ApiService;
import net.alsazo.springboot.api.ApiSource;

// Standard Header, Agent Validation
public class AgentHeaderApiProcessor extends StandardHeaderApiProcessor {

	public static final String API_TYPE = "A04";
	
	public AgentHeaderApiProcessor(ApiService apiService) {
		super(apiService);
	}
	
	@Override
	public String getApiType() {
		return API_TYPE;
	}
	
	@Override
	public boolean isValidAccess(ApiSource apiSource, ApiParameter apiParameter, ApiAccess apiAccess) {
		return ProcessorHelper.isUserAgentValid(apiParameter, apiAccess);
	}
	
	@Override
	public ApiAuth createApiAuth(ApiParameter apiParameter, ApiAccess apiAccess) {
		apiAccess = ProcessorHelper.setUserAgent(apiParameter, apiAccess);
		return super.createApiAuth(apiParameter, apiAccess);
	}

}
