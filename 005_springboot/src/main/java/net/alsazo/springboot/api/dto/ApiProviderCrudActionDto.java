/*
 * Holds one action entry keyed by an API name and a CRUD code, alongside optional linked
 * provider-CRUD, provider and CRUD objects. Lombok generates the getters, while the hand-written
 * setters return this so calls can be chained. The key strings and the linked objects are stored
 * independently, so setting apiProvider does not change apiName or any other field.
 */
package net.alsazo.springboot.api.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

public class ApiProviderCrudActionDto implements Serializable {

	/**
	 * Fixed value, so serialized instances stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = -4989336632283543077L;

	@Getter
	private String apiName;
	
	@Getter
	private String apiCrudCode;
	
	@Getter
	private String action;
	
	@Getter
	@CompareIgnore
	private ApiProviderCrudDto apiProviderCrud;
	
	@Getter
	@CompareIgnore
	private ApiProviderDto apiProvider;
	
	@Getter
	@CompareIgnore
	private ApiCrudDto apiCrud;
	
	public ApiProviderCrudActionDto setApiName(String apiName) {
		this.apiName = apiName;
		return this;
	}
	
	public ApiProviderCrudActionDto setApiCrudCode(String apiCrudCode) {
		this.apiCrudCode = apiCrudCode;
		return this;
	}
	
	public ApiProviderCrudActionDto setAction(String action) {
		this.action = action;
		return this;
	}
	
	public ApiProviderCrudActionDto setApiProviderCrud(ApiProviderCrudDto apiProviderCrud) {
		this.apiProviderCrud = apiProviderCrud;
		return this;
	}
	
	public ApiProviderCrudActionDto setApiProvider(ApiProviderDto apiProvider) {
		this.apiProvider = apiProvider;
		return this;
	}
	
	public ApiProviderCrudActionDto setApiCrud(ApiCrudDto apiCrud) {
		this.apiCrud = apiCrud;
		return this;
	}
	
}
