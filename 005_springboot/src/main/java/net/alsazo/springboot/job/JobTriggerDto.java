/*
 * Serializable transfer object for one scheduled trigger, holding its identity and cron schedule,
 * links to its instance, group and type, three single-character flags, the last run's time and
 * data, a nested Status snapshot and a name-keyed map of Configuration values. All fields are
 * plain mutable slots with no validation, and unset fields stay null. Configuration is the only
 * part with logic: it turns its stored string into a typed value through StringHelper.valueOf.
 */
package net.alsazo.springboot.job;

import java.io.Serializable;
import java.util.Map;

import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.job.dto.JobGroupDto;

public class JobTriggerDto implements Serializable {

	private static final long serialVersionUID = 2722672583824259951L;

	private String triggerId;
	@SuppressWarnings("SpellCheckingInspection")
    private String name;
	private String description;
	private String cronExpression;
	/**
	 * Kept apart from cronExpression as a whole number of seconds. It is stored as given, so no
	 * range or sign is enforced here.
	 */
	private Integer zoneOffsetSeconds;
	private JobInstanceDto instance;
	/**
	 * The three flags are Character wrappers, so each can be null, and nothing here restricts
	 * which characters they hold.
	 */
	private Character isRunOnStartup;
	private Character isActive;
	private Character isSaveResult;
	
	private Long lastRunTime;
	private String lastRunData;
	
	/**
	 * Group and type are object links rather than ids. A JobTypeDto can also list this trigger
	 * among its triggers, and Java serialization keeps such a shared reference as one object.
	 */
	private JobGroupDto group;
	private JobTypeDto type;
	
	/**
	 * Null until setStatus is called; the nested Status holds only timing and state fields.
	 */
	private Status status;
	
	/**
	 * Configuration entries keyed by name. The map is stored without copying, and for
	 * serialization both the map implementation and every Configuration in it must be
	 * serializable.
	 */
	private Map<String, Configuration> configurations;

	public JobTriggerDto() { }
	
	public JobTriggerDto(String triggerId) {
		this.triggerId = triggerId;
	}

	@SuppressWarnings("unused")
	public void setTriggerId(String triggerId) {
		this.triggerId = triggerId;
	}

	@SuppressWarnings("unused")
	public void setName(String name) {
		this.name = name;
	}

	@SuppressWarnings("unused")
	public void setDescription(String description) {
		this.description = description;
	}

	@SuppressWarnings("unused")
	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	public void setZoneOffsetSeconds(Integer zoneOffsetSeconds) {
		this.zoneOffsetSeconds = zoneOffsetSeconds;
	}

	public void setInstance(JobInstanceDto instance) {
		this.instance = instance;
	}

	@SuppressWarnings("unused")
	public void setIsRunOnStartup(Character isRunOnStartup) {
		this.isRunOnStartup = isRunOnStartup;
	}

	@SuppressWarnings("unused")
	public void setIsActive(Character isActive) {
		this.isActive = isActive;
	}

	@SuppressWarnings("unused")
	public void setIsSaveResult(Character isSaveResult) {
		this.isSaveResult = isSaveResult;
	}

    @SuppressWarnings("unused")
    public void setLastRunTime(Long lastRunTime) { this.lastRunTime = lastRunTime; }

    @SuppressWarnings("unused")
    public void setLastRunData(String lastRunData) { this.lastRunData = lastRunData; }

	public void setGroup(JobGroupDto group) {
		this.group = group;
	}

	public void setType(JobTypeDto type) {
		this.type = type;
	}

	@SuppressWarnings("unused")
	public void setStatus(Status status) {
		this.status = status;
	}

	public void setConfigurations(Map<String, Configuration> configurations) {
		this.configurations = configurations;
	}

	@SuppressWarnings("unused")
	public String getTriggerId() {
		return triggerId;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	@SuppressWarnings("unused")
	public Integer getZoneOffsetSeconds() {
		return zoneOffsetSeconds;
	}

	public JobInstanceDto getInstance() {
		return instance;
	}

	@SuppressWarnings("unused")
	public Character getIsRunOnStartup() {
		return isRunOnStartup;
	}

	public Character getIsActive() {
		return isActive;
	}

	@SuppressWarnings("unused")
	public Character getIsSaveResult() {
		return isSaveResult;
	}

    @SuppressWarnings("unused")
    public Long getLastRunTime() { return lastRunTime; }

    @SuppressWarnings("unused")
    public String getLastRunData() { return lastRunData; }

	public JobGroupDto getGroup() {
		return group;
	}

	public JobTypeDto getType() {
		return type;
	}

	public Status getStatus() {
		return status;
	}

	public Map<String, Configuration> getConfigurations() {
		return configurations;
	}
	
	/**
	 * Snapshot of a trigger's scheduling state. Every field is a wrapper and may be null, so
	 * unboxing an unset time such as getNextFireTime() into a long throws NullPointerException.
	 */
	public static class Status implements Serializable {
		
		private static final long serialVersionUID = 8416693069238298648L;
		
		private Boolean scheduled;
		private String state;
		private Integer priority;
		private Long endTime;
		private Long finalFireTime;
		private Long nextFireTime;
		private Long previousFireTime;
		private Long startTime;
		private Boolean mayFireAgain;
		
		@SuppressWarnings("unused")
		public void setScheduled(Boolean scheduled) {
			this.scheduled = scheduled;
		}
		@SuppressWarnings("unused")
		public void setState(String state) {
			this.state = state;
		}
		@SuppressWarnings("unused")
		public void setPriority(Integer priority) {
			this.priority = priority;
		}
		@SuppressWarnings("unused")
		public void setEndTime(Long endTime) {
			this.endTime = endTime;
		}
		@SuppressWarnings("unused")
		public void setFinalFireTime(Long finalFireTime) {
			this.finalFireTime = finalFireTime;
		}
		@SuppressWarnings("unused")
		public void setNextFireTime(Long nextFireTime) {
			this.nextFireTime = nextFireTime;
		}
		@SuppressWarnings("unused")
		public void setPreviousFireTime(Long previousFireTime) {
			this.previousFireTime = previousFireTime;
		}
		@SuppressWarnings("unused")
		public void setStartTime(Long startTime) {
			this.startTime = startTime;
		}
		@SuppressWarnings("unused")
		public void setMayFireAgain(Boolean mayFireAgain) {
			this.mayFireAgain = mayFireAgain;
		}
		
		@SuppressWarnings("unused")
		public Boolean getScheduled() {
			return scheduled;
		}
		public String getState() {
			return state;
		}
		@SuppressWarnings("unused")
		public Integer getPriority() {
			return priority;
		}
		@SuppressWarnings("unused")
		public Long getEndTime() {
			return endTime;
		}
		@SuppressWarnings("unused")
		public Long getFinalFireTime() {
			return finalFireTime;
		}
		@SuppressWarnings("unused")
		public Long getNextFireTime() {
			return nextFireTime;
		}
		@SuppressWarnings("unused")
		public Long getPreviousFireTime() {
			return previousFireTime;
		}
		@SuppressWarnings("unused")
		public Long getStartTime() {
			return startTime;
		}
		@SuppressWarnings("unused")
		public Boolean getMayFireAgain() {
			return mayFireAgain;
		}
	}
	
	/**
	 * Holds one configuration entry as a string value plus an optional raw byte array; only the
	 * value feeds the typed getters.
	 */
	public static class Configuration implements Serializable {
		
		private static final long serialVersionUID = -4702179267729240535L;
		
		private String value;
		private byte[] bytes;
		
		public Configuration() { }
		
		/**
		 * Takes both parts as given; either may be null, and the array is kept as the same
		 * reference.
		 */
		public Configuration(String value, byte[] bytes) {
			this.value = value;
			this.bytes = bytes;
		}
		
		/**
		 * Converts the stored string into type T by passing it and defaultValue to
		 * StringHelper.valueOf; how a null or unparsable value is handled depends on that helper.
		 */
		@SuppressWarnings("unused")
        public <T> T getConfigValue(Class<T> type, T defaultValue) {
			return StringHelper.valueOf(type, value, defaultValue);
		}
		
		/**
		 * Same conversion without a fallback value, using the StringHelper.valueOf overload that
		 * takes only the type and the string.
		 */
		@SuppressWarnings("unused")
        public <T> T getConfigValue(Class<T> type) {
			return StringHelper.valueOf(type, value);
		}
		
		public void setValue(String value) {
			this.value = value;
		}
		
		public void setBytes(byte[] bytes) {
			this.bytes = bytes;
		}
		
		public String getValue() {
			return value;
		}
		
		/**
		 * Returns the stored array itself, so writes to the returned array change this
		 * Configuration.
		 */
		public byte[] getBytes() {
			return bytes;
		}
		
	}
	
}
