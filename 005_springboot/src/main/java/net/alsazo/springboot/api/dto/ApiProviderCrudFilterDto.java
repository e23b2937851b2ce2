/*
 * Describes one filter under a provider and CRUD pair: a field name, a value, a condition and a
 * plain-value flag, keyed by apiName and apiCrudCode, with optional linked objects. Every setter
 * stores its argument unchanged and returns this, so a filter can be built in one chained
 * expression. Nothing here checks that apiName and apiCrudCode match the ones inside
 * apiProviderCrud, apiProvider or apiCrud, so callers must keep them aligned.
 */
package net.alsazo.springboot.api.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

public class ApiProviderCrudFilterDto implements Serializable {

	private static final long serialVersionUID = -6687752791417748151L;

	/**
	 * filterId is marked CompareIgnore, unlike the field name, value and condition that follow it.
	 */
	@Getter
	@CompareIgnore
	private String filterId;
	
	@Getter
	private String fieldName;
	
	/**
	 * A boxed Character, so it can be null when unset, and getIsPlainValue then returns null
	 * rather than a default.
	 */
	@Getter
	private Character isPlainValue;
	
	@Getter
	private String filterValue;
	
	@Getter
	private String filterCondition;
	
	@Getter
	private String apiName;
	
	@Getter
	private String apiCrudCode;
	
	@Getter
	@CompareIgnore
	private ApiProviderCrudDto apiProviderCrud;
	
	@Getter
	@CompareIgnore
	private ApiProviderDto apiProvider;
	
	@Getter
	@CompareIgnore
	private ApiCrudDto apiCrud;
	
	public ApiProviderCrudFilterDto setFilterId(String filterId) {
		this.filterId = filterId;
		return this;
	}
	
	public ApiProviderCrudFilterDto setFieldName(String fieldName) {
		this.fieldName = fieldName;
		return this;
	}
	
	public ApiProviderCrudFilterDto setIsPlainValue(Character isPlainValue) {
		this.isPlainValue = isPlainValue;
		return this;
	}
	
	public ApiProviderCrudFilterDto setFilterValue(String filterValue) {
		this.filterValue = filterValue;
		return this;
	}
	
	public ApiProviderCrudFilterDto setFilterCondition(String filterCondition) {
		this.filterCondition = filterCondition;
		return this;
	}
	
	public ApiProviderCrudFilterDto setApiName(String apiName) {
		this.apiName = apiName;
		return this;
	}
	
	public ApiProviderCrudFilterDto setApiCrudCode(String apiCrudCode) {
		this.apiCrudCode = apiCrudCode;
		return this;
	}
	
	public ApiProviderCrudFilterDto setApiProviderCrud(ApiProviderCrudDto apiProviderCrud) {
		this.apiProviderCrud = apiProviderCrud;
		return this;
	}
	
	public ApiProviderCrudFilterDto setApiProvider(ApiProviderDto apiProvider) {
		this.apiProvider = apiProvider;
		return this;
	}
	
	public ApiProviderCrudFilterDto setApiCrud(ApiCrudDto apiCrud) {
		this.apiCrud = apiCrud;
		return this;
	}
	
}
