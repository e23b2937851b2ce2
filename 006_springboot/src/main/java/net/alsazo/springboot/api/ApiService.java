/*
 * Contract of the API service. It resolves parameters and access from a request, finds processors
 * by type and sources by name, and checks CRUD properties and handler access. It calls remote
 * endpoints with an optional token and exposes its handler, token and remote-access services.
 */
package net.alsazo.springboot.api;

import net.alsazo.springboot.crud.CrudProperties;
import net.alsazo.springboot.rest.RestRequest;
import net.alsazo.springboot.rest.RestResponse;

import org.springframework.web.method.HandlerMethod;

public interface ApiService {

	ApiParameter getApiParameter(ApiRequest apiRequest);
	
	ApiAccess getApiAccess(ApiRequest apiRequest);
	
	void removeApiAccess(Integer accessType, String... apiKeys);
	
	ApiProcessor getApiProcessor(String apiType);
	
	String getApiName();

	ApiHeaderName getApiHeaderName();

	ApiSource getApiSource(String apiName);
	
	CrudProperties getApiCrudProperties(ApiAccess apiAccess, String crudId);
	
	boolean isApiAccessAllowed(ApiAccess apiAccess, HandlerMethod handlerMethod);
	
	RestResponse callApiEndpoint(ApiSource apiSource, RestRequest restRequest, String apiToken);
	
	/**
	 * Same call as above, but the source is found by its name.
	 */
	RestResponse callApiEndpoint(String apiName, RestRequest restRequest, String apiToken);
	
	ApiHandler getApiHandler();
	
	ApiTokenService getApiTokenService();
	
	ApiAccessRemoteService getApiAccessRemoteService();

}
