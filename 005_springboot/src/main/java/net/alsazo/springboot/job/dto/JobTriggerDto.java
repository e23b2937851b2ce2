/*
 * Carries one trigger's data: ids linking it to a group, type and instance, a cron expression with
 * zone offset, Character flags, last-run time and data, plus attached group, type and status
 * objects and a name-to-value config map. Setters return this for chaining. Entries are added one
 * at a time through setConfig(name, value), which creates the map lazily, and all four getConfig
 * overloads route to the typed three-argument form.
 */
package net.alsazo.springboot.job.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.StringMap;

@Getter
public class JobTriggerDto implements Serializable {

	private static final long serialVersionUID = -7658532182671272092L;
	
	private String triggerId;
	private String groupId;
	private String typeId;
	private String instanceId;
	
	private String name;	
	@CompareIgnore
	private String description;
		
	/**
	 * The zone offset here sits beside the cron expression; JobGroupDto carries a field of the
	 * same name.
	 */
	private String cronExpression;	
	private Integer zoneOffsetSeconds;	
	private Character isRunOnStartup;	
	private Character isActive;
	private Character isSaveResult;	
	/**
	 * The Character flags below can each be null as well as hold a value.
	 */
	private Character isLocking;
	/**
	 * Matches the lastRunTime and lastRunData parameters of JobService.saveTriggerResult.
	 */
	private Long lastRunTime;
	private String lastRunData;
	
	@CompareIgnore
	private boolean remoteDebug;
	@CompareIgnore
	private String unlockUrl;

	/**
	 * The group and type objects sit alongside groupId and typeId; no setter keeps the two in
	 * step.
	 */
	@CompareIgnore
	private JobGroupDto group;	
	@CompareIgnore
	private JobTypeDto type;

	@CompareIgnore
	private TriggerStatus status;
	/**
	 * Either replaced whole by setConfig(StringMap) or filled entry by entry through
	 * setConfig(name, value).
	 */
	@CompareIgnore
	private StringMap config;
	
	public JobTriggerDto setTriggerId(String triggerId) {
		this.triggerId = triggerId;
		return this;
	}

	public JobTriggerDto setGroupId(String groupId) {
		this.groupId = groupId;
		return this;
	}

	public JobTriggerDto setTypeId(String typeId) {
		this.typeId = typeId;
		return this;
	}

	public JobTriggerDto setInstanceId(String instanceId) {
		this.instanceId = instanceId;
		return this;
	}

	public JobTriggerDto setName(String name) {
		this.name = name;
		return this;
	}

	public JobTriggerDto setDescription(String description) {
		this.description = description;
		return this;
	}

	public JobTriggerDto setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
		return this;
	}

	public JobTriggerDto setZoneOffsetSeconds(Integer zoneOffsetSeconds) {
		this.zoneOffsetSeconds = zoneOffsetSeconds;
		return this;
	}

	public JobTriggerDto setIsRunOnStartup(Character isRunOnStartup) {
		this.isRunOnStartup = isRunOnStartup;
		return this;
	}

	public JobTriggerDto setIsActive(Character isActive) {
		this.isActive = isActive;
		return this;
	}
	
	public JobTriggerDto setIsSaveResult(Character isSaveResult) {
		this.isSaveResult = isSaveResult;
		return this;
	}
	
	public JobTriggerDto setIsLocking(Character isLocking) {
		this.isLocking = isLocking;
		return this;
	}
	
	public JobTriggerDto setLastRunTime(Long lastRunTime) {
		this.lastRunTime = lastRunTime;
		return this;
	}
	
	public JobTriggerDto setLastRunData(String lastRunData) {
		this.lastRunData = lastRunData;
		return this;
	}
	
	public JobTriggerDto setRemoteDebug(boolean remoteDebug) {
		this.remoteDebug = remoteDebug;
		return this;
	}
	
	public JobTriggerDto setUnlockUrl(String unlockUrl) {
		this.unlockUrl = unlockUrl;
		return this;
	}
	
	public JobTriggerDto setGroup(JobGroupDto group) {
		this.group = group;
		return this;
	}

	public JobTriggerDto setType(JobTypeDto type) {
		this.type = type;
		return this;
	}

	public JobTriggerDto setStatus(TriggerStatus status) {
		this.status = status;
		return this;
	}

	public JobTriggerDto setConfig(StringMap config) {
		this.config = config;
		return this;
	}
	
	/**
	 * A null name leaves everything untouched, including a null map; otherwise the map is created
	 * on first use, so setConfig("a", "1") on a new trigger yields a map holding only a=1 and
	 * returns this for chaining.
	 */
	public JobTriggerDto setConfig(String name, String value) {
		if (name != null) {
			if (config == null) {
				config = new StringMap();
			}
			// A repeated name replaces the earlier value in the map.
			config.put(name, value);
		}
		return this;
	}
	
	/**
	 * With no map, or no entry for the name, value is null; converting it and any fallback to
	 * defaultValue are left to StringHelper.valueOf, so getConfig(Integer.class, "n", 3) on a
	 * trigger without config passes null and 3 there.
	 */
	public <T> T getConfig(Class<T> type, String name, T defaultValue) {
		String value = config != null ? config.get(name) : null;
		return StringHelper.valueOf(type, value, defaultValue);
	}
	
	/**
	 * Passes null as the default, so a missing entry yields whatever valueOf returns for a null
	 * value and a null default.
	 */
	public <T> T getConfig(Class<T> type, String name) {
		return getConfig(type, name, null);
	}
	
	/**
	 * Reads the raw string through the typed form with String.class.
	 */
	public String getConfig(String name, String defaultValue) {
		return getConfig(String.class, name, defaultValue);
	}
	
	public String getConfig(String name) {
		return getConfig(name, null);
	}
	
}
