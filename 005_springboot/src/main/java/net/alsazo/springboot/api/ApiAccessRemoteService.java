/*
 * Contract for producing an ApiAccess from both an ApiSource and an ApiParameter.
 */
package net.alsazo.springboot.api;

public interface ApiAccessRemoteService {
	ApiAccess getApiAccessRemote(ApiSource source, ApiParameter param);
}
