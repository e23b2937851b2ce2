/*
 * Carries one job group: its id, name, description, a Character active flag, a zone offset in
 * seconds and an optional list of its triggers, with chained setters and Lombok getters.
 */
package net.alsazo.springboot.job.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

@Getter
public class JobGroupDto implements Serializable {

	private static final long serialVersionUID = -8060161476978484910L;
	
	private String groupId;	
	private String name;
	@CompareIgnore
	private String description;
	/**
	 * Kept as a Character rather than a boolean, so it can also be null.
	 */
	private Character isActive;
	private Integer zoneOffsetSeconds;
	
	/**
	 * setTriggers stores the given list itself, so later changes to that list show through this
	 * object.
	 */
	@CompareIgnore
	private List<JobTriggerDto> triggers;
	
	public JobGroupDto setGroupId(String groupId) {
		this.groupId = groupId;
		return this;
	}

	public JobGroupDto setName(String name) {
		this.name = name;
		return this;
	}

	public JobGroupDto setDescription(String description) {
		this.description = description;
		return this;
	}

	public JobGroupDto setIsActive(Character isActive) {
		this.isActive = isActive;
		return this;
	}
	
	public JobGroupDto setZoneOffsetSeconds(Integer zoneOffsetSeconds) {
		this.zoneOffsetSeconds = zoneOffsetSeconds;
		return this;
	}

	public JobGroupDto setTriggers(List<JobTriggerDto> triggers) {
		this.triggers = triggers;
		return this;
	}

}
