/*
 * Serializable link from a connection code to an API name and role code, with optional references
 * to the full connection and provider objects. Lombok generates the getters, and the setters
 * return this for chaining.
 */
package net.alsazo.springboot.api.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

@Getter
public class ApiConnectRoleDto implements Serializable {

	private static final long serialVersionUID = -7309011860076186014L;
	
	private String apiConnectCode;
	
	private String apiName;
	
	private String apiRoleCode;
	
	/**
	 * The code fields and the linked objects are set independently; no setter copies a code from a
	 * linked object or checks that the two match.
	 */
	@CompareIgnore
	private ApiConnectDto apiConnect;
	
	@CompareIgnore
	private ApiProviderDto apiProvider;

	public ApiConnectRoleDto setApiConnectCode(String apiConnectCode) {
		this.apiConnectCode = apiConnectCode;
		return this;
	}

	public ApiConnectRoleDto setApiName(String apiName) {
		this.apiName = apiName;
		return this;
	}

	public ApiConnectRoleDto setApiRoleCode(String apiRoleCode) {
		this.apiRoleCode = apiRoleCode;
		return this;
	}

	public ApiConnectRoleDto setApiConnect(ApiConnectDto apiConnect) {
		this.apiConnect = apiConnect;
		return this;
	}

	public ApiConnectRoleDto setApiProvider(ApiProviderDto apiProvider) {
		this.apiProvider = apiProvider;
		return this;
	}
	
}
