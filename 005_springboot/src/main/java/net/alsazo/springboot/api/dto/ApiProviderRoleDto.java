/*
 * Serializable data holder tying a role code to an API name, an API-side role code and an active
 * flag. Each setter returns the same instance, so values can be chained after create().
 */
package net.alsazo.springboot.api.dto;

import java.io.Serializable;

public class ApiProviderRoleDto implements Serializable {

	private static final long serialVersionUID = 4839905360815311485L;
	
	private String roleCode;
	private String apiName;
	private String apiRoleCode;
	/**
	 * This is a boxed Character, so it stays null until setIsActive is called.
	 */
	private Character isActive;
	
	public ApiProviderRoleDto setRoleCode(String roleCode) {
		this.roleCode = roleCode;
		return this;
	}
	
	public ApiProviderRoleDto setApiName(String apiName) {
		this.apiName = apiName;
		return this;
	}
	
	public ApiProviderRoleDto setApiRoleCode(String apiRoleCode) {
		this.apiRoleCode = apiRoleCode;
		return this;
	}
	
	public ApiProviderRoleDto setIsActive(Character isActive) {
		this.isActive = isActive;
		return this;
	}
	
	public static ApiProviderRoleDto create() {
		return new ApiProviderRoleDto();
	}

	public String getRoleCode() {
		return roleCode;
	}

	public String getApiName() {
		return apiName;
	}

	public String getApiRoleCode() {
		return apiRoleCode;
	}

	public Character getIsActive() {
		return isActive;
	}
	
}
