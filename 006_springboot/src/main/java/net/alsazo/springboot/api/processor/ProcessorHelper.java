/*
 * Shared checks for the agent- and host-bound processors. The two set methods copy the request's
 * user agent or remote host into the ApiAccess attributes "agent" and "host" when an auth is
 * created, and the two isValid methods compare those stored attributes with the current request.
 * Each method reads the request through getApiRequest, which substitutes a new ApiRequest when the
 * parameter carries none.
 */
package net.alsazo.springboot.api.processor;

import net.alsazo.springboot.api.ApiAccess;
import net.alsazo.springboot.api.ApiParameter;
import net.alsazo.springboot.api.ApiRequest;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ProcessorHelper {

	private static final Logger log = (Logger)LoggerFactory.getLogger(ProcessorHelper.class);
	
	private ProcessorHelper() {}
	
	private static ApiRequest getApiRequest(ApiParameter apiParameter) {
		return ObjectHelper.useOrDefault(apiParameter.getApiRequest(), ApiRequest::new);
	}
	
	/**
	 * An empty stored agent never matches, even against an empty request value, and a request
	 * without an agent fails because String.equals(null) is false. For example, stored "abc" with
	 * request "abc" gives true, while a stored "" gives false.
	 */
	static boolean isUserAgentValid(ApiParameter apiParameter, ApiAccess apiAccess) {
		ApiRequest apiRequest = getApiRequest(apiParameter);
		String userAgent = (String)apiAccess.getAttribute("agent", "");
		return !userAgent.isEmpty() && userAgent.equals(apiRequest.getUserAgent());
	}
	
	/**
	 * Same rule as the agent check: an empty stored host is always rejected, and a request with no
	 * host never matches.
	 */
	static boolean isRemoteHostValid(ApiParameter apiParameter, ApiAccess apiAccess) {
		ApiRequest apiRequest = getApiRequest(apiParameter);
		String remoteHost = (String)apiAccess.getAttribute("host", "");
		return !remoteHost.isEmpty() && remoteHost.equals(apiRequest.getRemoteHost());
	}
	
	/**
	 * A null agent becomes "" and goes to ErrorHelper.throwBlank with the "UserAgent required"
	 * message before anything is stored; the same ApiAccess object is returned.
	 */
	static ApiAccess setUserAgent(ApiParameter apiParameter, ApiAccess apiAccess) {
		ApiRequest apiRequest = getApiRequest(apiParameter);
		String userAgent = ObjectHelper.useOrDefault(apiRequest.getUserAgent(), "");
		ErrorHelper.throwBlank(userAgent, "UserAgent required");
		apiAccess.setAttribute("agent", userAgent);
		return apiAccess;
	}
	
	static ApiAccess setRemoteHost(ApiParameter apiParameter, ApiAccess apiAccess) {
		ApiRequest apiRequest = getApiRequest(apiParameter);
		String remoteHost = ObjectHelper.useOrDefault(apiRequest.getRemoteHost(), "");
		ErrorHelper.throwBlank(remoteHost, "RemoteHost required");
		apiAccess.setAttribute("host", remoteHost);
		return apiAccess;
	}

}
