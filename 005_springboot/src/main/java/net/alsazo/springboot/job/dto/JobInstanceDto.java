/*
 * Carries one job instance: its id, name, base URL, auth header and description, each set through
 * a setter that returns this and read through Lombok getters.
 */
package net.alsazo.springboot.job.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

@Getter
public class JobInstanceDto implements Serializable {

	private static final long serialVersionUID = -2584279248485955948L;
	
	private String instanceId;
	private String name;
	@CompareIgnore
	private String baseUrl;
	@CompareIgnore
	private String authHeader;
	@CompareIgnore
	private String description;
	
	public JobInstanceDto setInstanceId(String instanceId) {
		this.instanceId = instanceId;
		return this;
	}
	
	public JobInstanceDto setName(String name) {
		this.name = name;
		return this;
	}
	
	public JobInstanceDto setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
		return this;
	}
	
	public JobInstanceDto setAuthHeader(String authHeader) {
		this.authHeader = authHeader;
		return this;
	}
	
	public JobInstanceDto setDescription(String description) {
		this.description = description;
		return this;
	}

}
