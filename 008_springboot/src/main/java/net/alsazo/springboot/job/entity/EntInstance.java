/*
 * JPA mapped superclass holding an instance's id, name, base URL, optional auth header and
 * description, with plain accessors. Entities that extend it inherit these columns.
 */
package net.alsazo.springboot.job.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import net.alsazo.springboot.entity.EntityAudit;

@MappedSuperclass
public class EntInstance extends EntityAudit {

	/**
	 * No generator is declared, so the id must be set before persisting. It is up to 100
	 * characters and serves as the primary key.
	 */
	@Id 
	@Column(unique = true, nullable = false, length = 100, name = "instance_id") 
	private String instanceId;
	
	@Column(nullable = false, length = 100, name = "name") 
	private String name;	
	
	@Column(nullable = false, name = "base_url") 
	private String baseUrl;
	
	/**
	 * Nullable, unlike name and base URL, and stored as given.
	 */
	@Column(name = "auth_header") 
	private String authHeader;
	
	@Column(name = "description") 
	private String description;
	
	public EntInstance() {}
	
	public EntInstance(String instanceId) {
		this.instanceId = instanceId;
	}
	
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void setAuthHeader(String authHeader) {
		this.authHeader = authHeader;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getInstanceId() {
		return instanceId;
	}	
	
	public String getName() {
		return name;
	}
	
	public String getBaseUrl() {
		return baseUrl;
	}
	
	public String getAuthHeader() {
		return authHeader;
	}
	
	public String getDescription() {
		return description;
	}
	
}
