/*
 * Holds an API role's code, description and active flag, and the setters return this so a role can
 * be built in one chained expression.
 */
package net.alsazo.springboot.api.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

public class ApiRoleDto implements Serializable {

	private static final long serialVersionUID = 5041029549001516872L;

	@Getter
	private String apiRoleCode;
	
	/**
	 * Only description is marked CompareIgnore; the code and active flag are not.
	 */
	@Getter
	@CompareIgnore
	private String description;
	
	@Getter
	private Character isActive;
	
	public ApiRoleDto setApiRoleCode(String apiRoleCode) {
		this.apiRoleCode = apiRoleCode;
		return this;
	}
	
	public ApiRoleDto setDescription(String description) {
		this.description = description;
		return this;
	}
	
	public ApiRoleDto setIsActive(Character isActive) {
		this.isActive = isActive;
		return this;
	}
	
}
