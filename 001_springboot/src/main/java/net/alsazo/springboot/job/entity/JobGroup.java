/*
 * Maps one row of job_group, a named set of job triggers with an active flag and a zone offset in
 * seconds. Audit fields come from EntityAudit, and JobTrigger rows reference it by groupId with
 * cascading delete and update.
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
import net.alsazo.springboot.generator.GeneratorUUID;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "job_group")
public class JobGroup extends EntityAudit {

	/**
	 * Sets only the key; name, is_active and zone_offset_seconds must still be filled before the
	 * row is written.
	 */
	public JobGroup(String groupId) {
		this.groupId = groupId;
	}
	
	
	@Id
	@GeneratorUUID
	@Column(name = "group_id", unique = true, nullable = false, length = 64)
	private String groupId;
	
	@Column(name = "name", nullable = false, length = 128)
    private String name;
	
	@Column(name = "description")
    private String description;
	
	@Column(name = "is_active", nullable = false, length = 1)
	private Character isActive;
	
	@Column(name = "zone_offset_seconds", nullable = false)
	private Integer zoneOffsetSeconds;
	
}
