/*
 * Pairs an API role code with a CRUD code and may carry the matching role and CRUD objects.
 * Setters return this, and setApiRole or setApiCrud never touch the code strings.
 */
package net.alsazo.springboot.api.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

public class ApiRoleCrudDto implements Serializable {

	private static final long serialVersionUID = -7062856056587900688L;

	@Getter
	private String apiRoleCode;
	
	@Getter
	private String apiCrudCode;
	
	/**
	 * Marked CompareIgnore, as is apiCrud, unlike the two codes.
	 */
	@Getter
	@CompareIgnore
	private ApiRoleDto apiRole;
	
	@Getter
	@CompareIgnore
	private ApiCrudDto apiCrud;
	
	public ApiRoleCrudDto setApiRoleCode(String apiRoleCode) {
		this.apiRoleCode = apiRoleCode;
		return this;
	}
	
	public ApiRoleCrudDto setApiCrudCode(String apiCrudCode) {
		this.apiCrudCode = apiCrudCode;
		return this;
	}
	
	public ApiRoleCrudDto setApiRole(ApiRoleDto apiRole) {
		this.apiRole = apiRole;
		return this;
	}
	
	public ApiRoleCrudDto setApiCrud(ApiCrudDto apiCrud) {
		this.apiCrud = apiCrud;
		return this;
	}
	
}
