/*
 * Contract for producing an ApiAccess from an ApiParameter alone, with no ApiSource.
 */
package net.alsazo.springboot.api;

public interface ApiAccessInternalService {
	ApiAccess getApiAccessInternal(ApiParameter param);
}
