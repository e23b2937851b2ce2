/*
 * Links one host string to an API name, optionally with the full provider object. Setters return
 * this, and setting apiProvider leaves apiName unchanged.
 */
package net.alsazo.springboot.api.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

public class ApiProviderHostDto implements Serializable {

	private static final long serialVersionUID = 3234880671733175643L;

	@Getter
	private String apiName;
	
	@Getter
	private String host;
	
	/**
	 * Only this reference is marked CompareIgnore; apiName and host are not.
	 */
	@Getter
	@CompareIgnore
	private ApiProviderDto apiProvider;
	
	public ApiProviderHostDto setApiName(String apiName) {
		this.apiName = apiName;
		return this;
	}
	
	public ApiProviderHostDto setHost(String host) {
		this.host = host;
		return this;
	}
	
	public ApiProviderHostDto setApiProvider(ApiProviderDto apiProvider) {
		this.apiProvider = apiProvider;
		return this;
	}
	
}
