/*
 * Holds one action entry keyed by an API role code and a CRUD code, with optional linked
 * role-CRUD, role and CRUD objects. Getters come from Lombok and each setter returns this for
 * chaining. The key strings and linked objects are set separately, so they can disagree unless
 * callers keep them aligned.
 */
package net.alsazo.springboot.api.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

public class ApiRoleCrudActionDto implements Serializable{

	private static final long serialVersionUID = 9029531619252393591L;

	@Getter
	private String apiRoleCode;
	
	@Getter
	private String apiCrudCode;
	
	@Getter
	private String action;
	
	/**
	 * The three object references are marked CompareIgnore; the three strings above are not.
	 */
	@Getter
	@CompareIgnore
	private ApiRoleCrudDto apiRoleCrud;
	
	@Getter
	@CompareIgnore
	private ApiRoleDto apiRole;
	
	@Getter
	@CompareIgnore
	private ApiCrudDto apiCrud;
	
	public ApiRoleCrudActionDto setApiRoleCode(String apiRoleCode) {
		this.apiRoleCode = apiRoleCode;
		return this;
	}
	
	public ApiRoleCrudActionDto setApiCrudCode(String apiCrudCode) {
		this.apiCrudCode = apiCrudCode;
		return this;
	}
	
	public ApiRoleCrudActionDto setAction(String action) {
		this.action = action;
		return this;
	}
	
	public ApiRoleCrudActionDto setApiRoleCrud(ApiRoleCrudDto apiRoleCrud) {
		this.apiRoleCrud = apiRoleCrud;
		return this;
	}
	
	public ApiRoleCrudActionDto setApiRole(ApiRoleDto apiRole) {
		this.apiRole = apiRole;
		return this;
	}
	
	public ApiRoleCrudActionDto setApiCrud(ApiCrudDto apiCrud) {
		this.apiCrud = apiCrud;
		return this;
	}
	
}
