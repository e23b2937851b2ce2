/*
 * Hook that builds a RestClient for one API source and request.
 */
package net.alsazo.springboot.api;

import net.alsazo.springboot.rest.RestClient;
import net.alsazo.springboot.rest.RestRequest;

public interface ApiRestClientCreator {
	
	RestClient createRestClient(ApiSource apiSource, RestRequest restRequest);

}
