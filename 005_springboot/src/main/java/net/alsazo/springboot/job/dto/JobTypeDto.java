/*
 * Carries one job type: its id, name, class name and description, Character flags for single run,
 * running and save result, and the last-run time, data and trigger id, all set through chained
 * setters.
 */
package net.alsazo.springboot.job.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

@Getter
public class JobTypeDto implements Serializable {
	
	private static final long serialVersionUID = 1823333587175722248L;
	
	private String typeId;
	private String name;
	/**
	 * Held only as a String; nothing in this class loads or checks the class it names.
	 */
	private String classname;
	
	@CompareIgnore
	private String description;
	
	private Character isSingleRun;
	/**
	 * Matches the Boolean isRunning that JobService.setTypeIsRunning and saveTypeResult take,
	 * though here it is stored as a Character.
	 */
	private Character isRunning;
	private Character isSaveResult;
	/**
	 * These three match the last-run parameters of JobService.saveTypeResult, lastRunTriggerId
	 * included.
	 */
	private Long lastRunTime;
	private String lastRunData;
	private String lastRunTriggerId;
	
	public JobTypeDto setTypeId(String typeId) {
		this.typeId = typeId;
		return this;
	}

	public JobTypeDto setName(String name) {
		this.name = name;
		return this;
	}
	
	public JobTypeDto setClassname(String classname) {
		this.classname = classname;
		return this;
	}

	public JobTypeDto setDescription(String description) {
		this.description = description;
		return this;
	}

	public JobTypeDto setIsSingleRun(Character isSingleRun) {
		this.isSingleRun = isSingleRun;
		return this;
	}
	
	public JobTypeDto setIsRunning(Character isRunning) {
		this.isRunning = isRunning;
		return this;
	}
	
	public JobTypeDto setIsSaveResult(Character isSaveResult) {
		this.isSaveResult = isSaveResult;
		return this;
	}
	
	public JobTypeDto setLastRunTime(Long lastRunTime) {
		this.lastRunTime = lastRunTime;
		return this;
	}
	
	public JobTypeDto setLastRunData(String lastRunData) {
		this.lastRunData = lastRunData;
		return this;
	}
	
	public JobTypeDto setLastRunTriggerId(String lastRunTriggerId) {
		this.lastRunTriggerId = lastRunTriggerId;
		return this;
	}
	
}
