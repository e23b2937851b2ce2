/*
 * Maps the columns of a job instance table as a JPA mapped superclass: a name, a required base
 * URL, and an optional auth header and description. Unlike groups and triggers, no generator is
 * declared for the id, so it must be set before the row is saved.
 */
package net.alsazo.springboot.job.entity;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import net.alsazo.springboot.entity.EntityAudit;

@MappedSuperclass
public class EntInstance extends EntityAudit {

	/**
	 * Up to 100 characters; EntTrigger.instanceId uses the same length so the two can match.
	 */
	@Id
	@javax.persistence.Column(
			name = "instance_id",
			unique = true,
			nullable = false,
			length = 100
	)
	private String instanceId;
	
	@javax.persistence.Column(
			name = "name",
			nullable = false,
			length = 100
	)
	private String name;
	
	@javax.persistence.Column(
			name = "base_url",
			nullable = false
	)
	private String baseUrl;
	
	/**
	 * Nullable and with no declared length, so it uses the provider's default column size.
	 */
	@javax.persistence.Column(
			name = "auth_header"
	)
	private String authHeader;
	
	@javax.persistence.Column(
			name = "description"
	)
	private String description;
	
	public EntInstance() {
	}
	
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
