/*
 * Carries one parameter of a job type: the owning type id, the parameter name and a description,
 * with chained setters and Lombok getters.
 */
package net.alsazo.springboot.job.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

@Getter
public class JobTypeParamDto implements Serializable {

	private static final long serialVersionUID = 1502691578118842639L;
	
	/**
	 * Unlike JobTriggerConfigDto, there is no value field here, only the type id and the name.
	 */
	private String typeId;
	private String name;
	@CompareIgnore
	private String description;
	
	public JobTypeParamDto setTypeId(String typeId) {
		this.typeId = typeId;
		return this;
	}
	
	public JobTypeParamDto setName(String name) {
		this.name = name;
		return this;
	}
	
	public JobTypeParamDto setDescription(String description) {
		this.description = description;
		return this;
	}
}
