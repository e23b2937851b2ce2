/*
 * Maps the api_role table: one row per role code of up to 64 characters, with an optional
 * description and a required one-character isActive flag.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.entity.EntityAudit;

@Getter
@Setter
@Entity
@Table(name = "api_role")
public class ApiRole extends EntityAudit {

	public ApiRole() {}
	/**
	 * Leaves isActive null even though its column is declared non-null, so it must be set before
	 * the row is stored.
	 */
	public ApiRole(String apiRoleCode) {
		this.apiRoleCode = apiRoleCode;
	}
	
	@Id
	@Column(name = "api_role_code", unique = true, nullable = false, length = 64)
	private String apiRoleCode;
	
	@Column(name = "description")
	private String description;
	
	@Column(name = "is_active", nullable = false, length = 1)
	private Character isActive;

}
