/*
 * Declares one method that turns an ApiParameter into an ApiAccess.
 */
package net.alsazo.springboot.api;

public interface ApiInternalValidator {

	ApiAccess getApiAccess(ApiParameter apiParameter);
	
}
