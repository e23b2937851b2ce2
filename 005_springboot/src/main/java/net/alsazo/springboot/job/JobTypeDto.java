/*
 * Serializable description of one job type. It holds the type's id, name, implementing class name
 * and description, three single-character flags, details of the last run including which trigger
 * ran it, a list of named parameters and its list of triggers. It is a plain holder: nothing here
 * checks the flags, fills the lists or keeps the triggers list in step with each trigger's own
 * type link.
 */
package net.alsazo.springboot.job;

import java.io.Serializable;
import java.util.List;

public class JobTypeDto implements Serializable {

	private static final long serialVersionUID = 3407825319197505008L;

	private String typeId;
	@SuppressWarnings("SpellCheckingInspection")
    private String name;
	/**
	 * Class name kept as a string; nothing here loads or checks it.
	 */
	private String classname;
	private String description;
	private Character isSingleRun;
	private Character isRunning;
	private Character isSaveResult;
	
	private Long lastRunTime;
	private String lastRunData;
	/**
	 * Id of the trigger behind the last run, held as a string rather than a JobTriggerDto link.
	 */
	private String  lastRunTriggerId;
	
	/**
	 * Parameter entries carry only a name and a description, with no value or type.
	 */
	private List<Parameter> parameters;
	
	/**
	 * Stored as passed with no copy. Each JobTriggerDto in it may point back here through its type
	 * field, and for serialization the list and its elements must be serializable.
	 */
	private List<JobTriggerDto> triggers;
	
	public JobTypeDto() {}
	
	public JobTypeDto(String typeId) {
		this.typeId = typeId;
	}

	@SuppressWarnings("unused")
	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public void setName(String name) {
		this.name = name;
	}

	@SuppressWarnings("unused")
	public void setClassname(String classname) {
		this.classname = classname;
	}

	@SuppressWarnings("unused")
	public void setDescription(String description) {
		this.description = description;
	}

	@SuppressWarnings("unused")
	public void setIsSingleRun(Character isSingleRun) {
		this.isSingleRun = isSingleRun;
	}

	@SuppressWarnings("unused")
	public void setIsRunning(Character isRunning) {
		this.isRunning = isRunning;
	}

	@SuppressWarnings("unused")
	public void setIsSaveResult(Character isSaveResult) {
		this.isSaveResult = isSaveResult;
	}

    @SuppressWarnings("unused")
    public void setLastRunTime(Long lastRunTime) { this.lastRunTime = lastRunTime; }

    @SuppressWarnings("unused")
    public void setLastRunData(String lastRunData) { this.lastRunData = lastRunData; }

    @SuppressWarnings("unused")
    public void setLastRunTriggerId(String  lastRunTriggerId) { this.lastRunTriggerId = lastRunTriggerId; }

	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters;
	}

	public void setTriggers(List<JobTriggerDto> triggers) {
		this.triggers = triggers;
	}

	@SuppressWarnings("unused")
	public String getTypeId() {
		return typeId;
	}

	public String getName() {
		return name;
	}

	@SuppressWarnings("unused")
	public String getClassname() {
		return classname;
	}

	public String getDescription() {
		return description;
	}

	@SuppressWarnings("unused")
	public Character getIsSingleRun() {
		return isSingleRun;
	}

	@SuppressWarnings("unused")
	public Character getIsRunning() {
		return isRunning;
	}

	@SuppressWarnings("unused")
	public Character getIsSaveResult() {
		return isSaveResult;
	}

    @SuppressWarnings("unused")
    public Long getLastRunTime() { return lastRunTime; }

    @SuppressWarnings("unused")
    public String getLastRunData() { return lastRunData; }

    @SuppressWarnings("unused")
    public String getLastRunTriggerId() { return lastRunTriggerId; }

	public List<Parameter> getParameters() {
		return parameters;
	}

	public List<JobTriggerDto> getTriggers() {
		return triggers;
	}

	/**
	 * Describes one parameter by name and description. Both start null because there is no
	 * constructor taking them.
	 */
	public static class Parameter implements Serializable {
		
		private static final long serialVersionUID = 4552617294700809178L;
		
		private String name;
		private String description;

		public void setName(String name) {
			this.name = name;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}
		
	}
}
