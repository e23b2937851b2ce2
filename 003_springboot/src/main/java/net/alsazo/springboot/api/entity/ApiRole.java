/*
 * Maps the api_role table of roles keyed by a code of up to 64 characters, with a required name,
 * an optional description and a one-character active flag.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import net.alsazo.springboot.annotation.ApiExclude;
import net.alsazo.springboot.annotation.Audit;
import net.alsazo.springboot.entity.EntityAudit;

@ApiExclude
@Audit
@Entity
@Table(name = "api_role")
public class ApiRole extends EntityAudit {

	/**
	 * Primary key; this class declares no equals or hashCode of its own, unlike the join entities
	 * keyed on it.
	 */
	@Id
	@Column(name = "api_role_code", unique = true, nullable = false, length = 64)
	private String apiRoleCode; 

	@Column(name = "name", nullable = false, length = 128)
	private String name;

	@Column(name = "description")
	private String description;

	/**
	 * Stored as a single required character; this class does not check which values are used.
	 */
	@Column(name = "is_active", nullable = false, length = 1)
	private Character isActive; 
	
	public void setApiRoleCode(String apiRoleCode) {
		this.apiRoleCode = apiRoleCode;
	}
	
	public void setName(String name) {
		this.name = name;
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

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Character getIsActive() {
		return isActive;
	}
	
}
