/*
 * Serializable name/value configuration entry for one API, with an optional link to the provider
 * it configures. Lombok generates the getters, and each setter returns this for chaining.
 */
package net.alsazo.springboot.api.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

@Getter
public class ApiProviderConfigDto implements Serializable {

	private static final long serialVersionUID = -9113409364922843851L;
	
	private String apiName;
	
	private String configName;
	
	private String configValue;
	
	/**
	 * Stored independently of apiName; no setter checks that the provider matches it.
	 */
	@CompareIgnore
	private ApiProviderDto apiProvider;

	public ApiProviderConfigDto setApiName(String apiName) {
		this.apiName = apiName;
		return this;
	}

	public ApiProviderConfigDto setConfigName(String configName) {
		this.configName = configName;
		return this;
	}

	public ApiProviderConfigDto setConfigValue(String configValue) {
		this.configValue = configValue;
		return this;
	}

	public ApiProviderConfigDto setApiProvider(ApiProviderDto apiProvider) {
		this.apiProvider = apiProvider;
		return this;
	}
	
}
