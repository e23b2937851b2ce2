/*
 * Compares the user agent and remote host stored on an ApiAccess with those of the current
 * ApiRequest, and records them on the access in the first place. Each setter writes under the same
 * attribute key ("agent" or "host") that the matching validator reads, so a setter must run on an
 * access before its validator can return true.
 */
package net.alsazo.springboot.api.processor;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.api.ApiAccess;
import net.alsazo.springboot.api.ApiParameter;
import net.alsazo.springboot.api.ApiRequest;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;

@Slf4j
final class ProcessorHelper {

	private ProcessorHelper() {}
	
	/**
	 * If the parameter holds no request, useOrDefault is given ApiRequest::new, so the checks
	 * below read values from a freshly built request.
	 */
	private static ApiRequest getApiRequest(ApiParameter apiParameter) {
		return ObjectHelper.useOrDefault(apiParameter.getApiRequest(), ApiRequest::new);
	}
	
	/**
	 * Returns false when no agent is stored, even if the request has none either. For example,
	 * stored "curl" and request "curl" gives true, and stored "" gives false. Because equals is
	 * called on the stored value, a null request agent gives false and no exception.
	 */
	static boolean isUserAgentValid(ApiParameter apiParameter, ApiAccess apiAccess) {
		ApiRequest apiRequest = getApiRequest(apiParameter);
		String userAgent = apiAccess.getAttribute("agent", "");
		return !userAgent.isEmpty() && userAgent.equals(apiRequest.getUserAgent());
	}
	
	/**
	 * Follows the same rule as the user agent check: an empty stored host never matches, and a
	 * null request host compares as unequal.
	 */
	static boolean isRemoteHostValid(ApiParameter apiParameter, ApiAccess apiAccess) {
		ApiRequest apiRequest = getApiRequest(apiParameter);
		String remoteHost = apiAccess.getAttribute("host", "");
		return !remoteHost.isEmpty() && remoteHost.equals(apiRequest.getRemoteHost());
	}
	
	/**
	 * A null agent becomes "" before the blank check, so a missing agent and an empty one produce
	 * the same "UserAgent required" error. In either case the attribute is left untouched. The
	 * access is returned so the calls can be chained.
	 */
	static ApiAccess setUserAgent(ApiParameter apiParameter, ApiAccess apiAccess) {
		ApiRequest apiRequest = getApiRequest(apiParameter);
		String userAgent = ObjectHelper.useOrDefault(apiRequest.getUserAgent(), "");
		ErrorHelper.throwBlank(userAgent, () -> "UserAgent required");
		apiAccess.setAttribute("agent", userAgent);
		return apiAccess;
	}
	
	static ApiAccess setRemoteHost(ApiParameter apiParameter, ApiAccess apiAccess) {
		ApiRequest apiRequest = getApiRequest(apiParameter);
		String remoteHost = ObjectHelper.useOrDefault(apiRequest.getRemoteHost(), "");
		ErrorHelper.throwBlank(remoteHost, () -> "RemoteHost required");
		apiAccess.setAttribute("host", remoteHost);
		return apiAccess;
	}
	
}
