/*
 * Maps the api_connect table: one row per connect code, with an optional description and a
 * required one-character active flag, alongside what EntityAudit adds.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.entity.EntityAudit;

@Entity
@Table(
	name = "api_connect"
)
@Getter
@Setter
public class ApiConnect extends EntityAudit {

	@Id	
	@Column (name = "api_connect_code", unique = true, nullable = false, length = 64)	
	private String apiConnectCode;
	
	@Column (name = "description")
	private String description;
	
	@Column (name = "is_active", nullable = false, length = 1)
	private Character isActive;
	
	public ApiConnect() {
	}
	
	/**
	 * Sets only the key, so isActive, a non-null column, must still be set before the row is
	 * saved.
	 */
	public ApiConnect(String apiConnectCode) {
		this.apiConnectCode = apiConnectCode;
	}
	
}
