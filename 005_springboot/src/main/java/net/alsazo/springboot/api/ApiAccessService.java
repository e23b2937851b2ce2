/*
 * Defines a single lookup that maps ApiParameter input to an ApiAccess result.
 */
package net.alsazo.springboot.api;

public interface ApiAccessService {

	ApiAccess getApiAccess(ApiParameter params);
	
}
