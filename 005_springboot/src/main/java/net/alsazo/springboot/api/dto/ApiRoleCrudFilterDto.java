/*
 * Describes one filter under a role and CRUD pair: field name, filter value, condition and a
 * plain-value flag, keyed by apiRoleCode and apiCrudCode, with optional linked role-CRUD, role and
 * CRUD objects. Each setter stores its argument unchanged and returns this, so filters can be
 * built in one chained call. The codes are not checked against the linked objects.
 */
package net.alsazo.springboot.api.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

public class ApiRoleCrudFilterDto implements Serializable {

	private static final long serialVersionUID = -4296666696723318604L;

	/**
	 * Of the string fields, only filterId is marked CompareIgnore.
	 */
	@Getter
	@CompareIgnore
	private String filterId;
	
	@Getter
	private String fieldName;
	
	/**
	 * Boxed, so it is null when never set, and callers reading it must handle null.
	 */
	@Getter
	private Character isPlainValue;
	
	@Getter
	private String filterValue;
	
	@Getter
	private String filterCondition;
	
	@Getter
	private String apiRoleCode;
	
	@Getter
	private String apiCrudCode;
	
	/**
	 * The linked objects are all marked CompareIgnore and are independent of the codes above.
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

	public ApiRoleCrudFilterDto setFilterId(String filterId) {
		this.filterId = filterId;
		return this;
	}
	
	public ApiRoleCrudFilterDto setFieldName(String fieldName) {
		this.fieldName = fieldName;
		return this;
	}
	
	public ApiRoleCrudFilterDto setIsPlainValue(Character isPlainValue) {
		this.isPlainValue = isPlainValue;
		return this;
	}
	
	public ApiRoleCrudFilterDto setFilterValue(String filterValue) {
		this.filterValue = filterValue;
		return this;
	}
	
	public ApiRoleCrudFilterDto setFilterCondition(String filterCondition) {
		this.filterCondition = filterCondition;
		return this;
	}
	
	public ApiRoleCrudFilterDto setApiRoleCode(String apiRoleCode) {
		this.apiRoleCode = apiRoleCode;
		return this;
	}
	
	public ApiRoleCrudFilterDto setApiCrudCode(String apiCrudCode) {
		this.apiCrudCode = apiCrudCode;
		return this;
	}
	
	public ApiRoleCrudFilterDto setApiRoleCrud(ApiRoleCrudDto apiRoleCrud) {
		this.apiRoleCrud = apiRoleCrud;
		return this;
	}
	
	public ApiRoleCrudFilterDto setApiRole(ApiRoleDto apiRole) {
		this.apiRole = apiRole;
		return this;
	}
	
	public ApiRoleCrudFilterDto setApiCrud(ApiCrudDto apiCrud) {
		this.apiCrud = apiCrud;
		return this;
	}
	
}
