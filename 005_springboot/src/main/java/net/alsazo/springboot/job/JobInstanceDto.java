/*
 * Serializable holder describing one job instance by its id, base URL, auth header, description
 * and list of groups; the second constructor presets only the id.
 */
package net.alsazo.springboot.job;

import java.io.Serializable;
import java.util.List;

import net.alsazo.springboot.job.dto.JobGroupDto;

/**
 * Java serialization of this object also serializes the groups list, so the list and each
 * JobGroupDto in it must be serializable at runtime.
 */
public class JobInstanceDto implements Serializable {

	private static final long serialVersionUID = -4423874908663220250L;
	
	private String instanceId;
	private String baseUrl;
	private String authHeader;
	private String description;
	/**
	 * Stored and returned as the same reference, with no copy.
	 */
	private List<JobGroupDto> groups;
	
	public JobInstanceDto() {}
	
	public JobInstanceDto(String instanceId) {
		this.instanceId = instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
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

	public void setGroups(List<JobGroupDto> groups) {
		this.groups = groups;
	}

	public String getInstanceId() {
		return instanceId;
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

	public List<JobGroupDto> getGroups() {
		return groups;
	}
			
}
