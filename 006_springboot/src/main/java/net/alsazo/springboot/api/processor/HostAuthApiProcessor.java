/*
 * Type A06 variant of StandardAuthApiProcessor that pins access to a remote host. createApiAuth
 * records the request's host under "host" before the parent builds the auth, refusing a blank one;
 * isValidAccess afterwards accepts only requests arriving from exactly that host.
 */
package net.alsazo.springboot.api.processor;

import net.alsazo.springboot.api.ApiAccess;
import net.alsazo.springboot.api.ApiAuth;
import net.alsazo.springboot.api.ApiParameter;
import net.alsazo.springboot.api.ApiService;
import net.alsazo.springboot.api.ApiSource;

// Standard Auth, Host Validation
public class HostAuthApiProcessor extends StandardAuthApiProcessor {

	public static final String API_TYPE = "A06";
	
	public HostAuthApiProcessor(ApiService apiService) {
		super(apiService);
	}

	@Override
	public String getApiType() {
		return API_TYPE;
	}
	
	@Override
	public boolean isValidAccess(ApiSource apiSource, ApiParameter apiParameter, ApiAccess apiAccess) {
		return ProcessorHelper.isRemoteHostValid(apiParameter, apiAccess);
	}
	
	@Override
	public ApiAuth createApiAuth(ApiParameter apiParameter, ApiAccess apiAccess) {
		apiAccess = ProcessorHelper.setRemoteHost(apiParameter, apiAccess);
		return super.createApiAuth(apiParameter, apiAccess);
	}

}
