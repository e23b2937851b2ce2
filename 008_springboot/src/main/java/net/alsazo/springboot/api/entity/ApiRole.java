/*
 * Maps one row of api_role, with a role code of up to 64 characters as the key, an optional
 * description and a required one-character active flag. There is no equals or hashCode override,
 * so instances compare by identity.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import net.alsazo.springboot.entity.EntityAudit;

@Entity
@Table(name = "api_role")
public class ApiRole extends EntityAudit {

	@Id
	@Column(name = "api_role_code", unique = true, nullable = false, length = 64)
	private String apiRoleCode;
	
	@Column(name = "description")
	private String description;
	
	/**
	 * The column is not null, yet both constructors leave this field null, so it must be set
	 * before saving.
	 */
	@Column(name = "is_active", nullable = false, length = 1)
	private Character isActive;

	
	public ApiRole() {
		
	}
	
	public ApiRole(String apiRoleCode) {
		this.apiRoleCode = apiRoleCode;
	}
	


	public void setApiRoleCode(String apiRoleCode) {
		this.apiRoleCode = apiRoleCode;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setIsActive(Character isActive) {
		this.isActive = isActive;
	}
	
	
	public String getApiRoleCode() {
		return apiRoleCode;
	}
	public String getDescription() {
		return description;
	}
	public Character getIsActive() {
		return isActive;
	}

}
