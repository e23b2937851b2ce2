/*
 * JPA entity for table api_connect, keyed by a code of up to 64 characters, with an optional
 * description and a required one-character active flag; audit columns come from the superclass
 * EntityAudit, and ApiConnectRole rows point to it through apiConnectCode.
 */
package net.alsazo.springboot.api.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import net.alsazo.springboot.entity.EntityAudit;

@Entity
@Table(name = "api_connect")
public class ApiConnect extends EntityAudit {

	@Id
    @Column(name = "api_connect_code", unique = true, nullable = false, length = 64)
	private String apiConnectCode;
	
	@Column(name = "description")
	private String description;
	
	/**
	 * Stored as a single Character and declared not null; the setter accepts any character, since
	 * no value check happens here.
	 */
	@Column(name = "is_active", nullable = false, length = 1)
	private Character isActive;
	
	public ApiConnect() { }
	
	/**
	 * Fills only the key and leaves isActive null, although that column is declared not null.
	 */
	public ApiConnect(String apiConnectCode) {
		this.apiConnectCode = apiConnectCode;
	}
	
	public void setApiConnectCode(String apiConnectCode) {
		this.apiConnectCode = apiConnectCode;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public void setIsActive(Character isActive) {
		this.isActive = isActive;
	}

	public String getApiConnectCode() {
		return apiConnectCode;
	}
	
	public String getDescription() {
		return description;
	}

	public Character getIsActive() {
		return isActive;
	}
	
}
