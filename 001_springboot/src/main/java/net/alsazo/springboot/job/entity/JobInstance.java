/*
 * Maps one row of job_instance, which holds a name, an optional base URL and auth header, and a
 * description. JobTrigger rows point at it by instanceId, and deleting an instance sets their
 * instance_id to null rather than removing them.
 */
package net.alsazo.springboot.job.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import net.alsazo.springboot.entity.EntityAudit;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "job_instance")
public class JobInstance extends EntityAudit {

	public JobInstance(String instanceId) {
		this.instanceId = instanceId;
	}
	
	
	/**
	 * No generator is declared here, so callers must supply this id.
	 */
	@Id
	@Column(name = "instance_id", unique = true, nullable = false, length = 128)
	private String instanceId;
	
	@Column(name = "name", nullable = false, length = 128)
    private String name;
	
	@Column(name = "base_url")
    private String baseUrl;
	
	@Column(name = "auth_header")
    private String authHeader;
	
	@Column(name = "description")
    private String description;
	
}
