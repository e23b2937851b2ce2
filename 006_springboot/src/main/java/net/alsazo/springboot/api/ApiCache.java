/*
 * Declares eviction operations for cached API data, selected by role code, provider name, connect
 * code, or CRUD and request DTOs, plus one call that clears everything. EMPTY is a stateless
 * implementation that ignores every call, so callers can run evictions when no caching is wanted
 * without checking for null.
 */
package net.alsazo.springboot.api;

import net.alsazo.springboot.api.dto.ApiProviderCrudDto;
import net.alsazo.springboot.api.dto.ApiProviderRequestDto;
import net.alsazo.springboot.api.dto.ApiRoleCrudDto;
import net.alsazo.springboot.api.dto.ApiRoleRequestDto;

public interface ApiCache {

	/**
	 * Every method here is a no-op, so any method added to the interface also needs a no-op
	 * override here, or this anonymous class stops compiling.
	 */
	public static final ApiCache EMPTY = new ApiCache() {

		@Override
		public void removeApiRole(String... apiRoleCodes) {
			// Do nothing
		}

		@Override
		public void removeApiRequest(ApiProviderRequestDto... apiProviderRequests) {
			// Do nothing
		}

		@Override
		public void removeApiRequest(ApiRoleRequestDto... apiRoleRequests) {
			// Do nothing
		}

		@Override
		public void removeApiProvider(String... apiNames) {
			// Do nothing
		}

		@Override
		public void removeApiCrud(ApiProviderCrudDto... apiProviderCruds) {
			// Do nothing
		}

		@Override
		public void removeApiCrud(ApiRoleCrudDto... apiRoleCruds) {
			// Do nothing
		}
		
		@Override
		public void removeApiConnect(String... apiConnectCodes) {
			// Do nothing
		}

		@Override
		public void clearCache() {
			// Do nothing
		}
		
	};
	
	public void clearCache();
	
	/**
	 * The role and provider overloads are chosen by the DTO type at compile time. A call with no
	 * arguments passes an empty array rather than null.
	 */
	public void removeApiCrud(ApiRoleCrudDto... apiRoleCruds);
	
	public void removeApiCrud(ApiProviderCrudDto... apiProviderCruds);
	
	public void removeApiRequest(ApiRoleRequestDto... apiRoleRequests);
	
	public void removeApiRequest(ApiProviderRequestDto... apiProviderRequests);
	
	public void removeApiProvider(String... apiNames);
	
	public void removeApiRole(String... apiRoleCodes);
	
	public void removeApiConnect(String... apiConnectCodes);
	
}
