/*
 * Pairs an API name with a CRUD code and can carry the matching provider and CRUD objects. Each
 * setter returns this for chaining, and the key strings are never derived from or synced with the
 * linked objects.
 */
package net.alsazo.springboot.api.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

public class ApiProviderCrudDto implements Serializable {

	private static final long serialVersionUID = 1824669452751573147L;

	@Getter
	private String apiName;
	
	@Getter
	private String apiCrudCode;
	
	/**
	 * Marked CompareIgnore, as is apiCrud, unlike the two key strings above.
	 */
	@Getter
	@CompareIgnore
	private ApiProviderDto apiProvider;
	
	@Getter
	@CompareIgnore
	private ApiCrudDto apiCrud;
	
	public ApiProviderCrudDto setApiName(String apiName) {
		this.apiName = apiName;
		return this;
	}
	
	public ApiProviderCrudDto setApiCrudCode(String apiCrudCode) {
		this.apiCrudCode = apiCrudCode;
		return this;
	}
	
	public ApiProviderCrudDto setApiProvider(ApiProviderDto apiProvider) {
		this.apiProvider = apiProvider;
		return this;
	}
	
	public ApiProviderCrudDto setApiCrud(ApiCrudDto apiCrud) {
		this.apiCrud = apiCrud;
		return this;
	}
	
}
