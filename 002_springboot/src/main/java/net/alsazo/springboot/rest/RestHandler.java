package net.alsazo.springboot.rest;

import java.util.List;
import java.util.Map;

/**
 * Calls REST endpoints. A null restClient uses the handler's default client. Failures come back
 * as a response with its error set, not as exceptions; list and map calls run in parallel.
 */
public interface RestHandler {
	
	RestResponse call(RestClient restClient, RestRequest restRequest);
	
	List<RestResponse> call(RestClient restClient, List<RestRequest> restRequests);
	
	Map<String, RestResponse> call(RestClient restClient, Map<String, RestRequest> restRequests);
	
}
