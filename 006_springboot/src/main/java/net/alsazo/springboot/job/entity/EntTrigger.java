/*
 * Maps a scheduled trigger row as a JPA mapped superclass. It links to a group, a type and an
 * optional instance by their plain string ids, and holds a cron expression, single-character flags
 * and the time and data of the last run. The transient fields for configurations, status, group,
 * type and instance are never persisted. They are null after loading until caller code fills them,
 * so the id fields are the only persisted links.
 */
package net.alsazo.springboot.job.entity;

import java.util.Map;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.job.TriggerStatus;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Type;

@MappedSuperclass
public class EntTrigger extends EntityAudit {
	
	/**
	 * Generated by the same strategy as EntGroup's id, and also up to 64 characters.
	 */
	@Id
	@GeneratedValue(generator = "OdtIdGenerator")
	@GenericGenerator(
			name = "OdtIdGenerator", 
			strategy = "net.alsazo.springboot.generator.OdtIdGenerator"
	)
	@javax.persistence.Column(
			name = "trigger_id",
			unique = true,
			nullable = false,
			length = 64
	)
	private String                           triggerId;
	
	/**
	 * Holds the group's id as a plain string, not a JPA relation, so loading a trigger does not
	 * load its group; the transient group field must be set separately.
	 */
	@javax.persistence.Column(
			name = "group_id",
			nullable = false,
			length = 64
	)
	private String                           groupId;
	
	@javax.persistence.Column(
			name = "type_id",
			nullable = false,
			length = 64
	)
	private String                           typeId;
	
	/**
	 * The only link column that may be null, so a trigger can exist without an instance.
	 */
	@javax.persistence.Column(
			name = "instance_id",
			length = 100
	)
	private String                           instanceId;
	
	@javax.persistence.Column(
			name = "name",
			nullable = false,
			length = 100
	)
	private String                           name;
	
	@javax.persistence.Column(
			name = "description"
	)
	private String                           description;
	
	/**
	 * Required and limited to 100 characters; the text is stored as given, with no check in this
	 * class.
	 */
	@javax.persistence.Column(
			name = "cron_expression",
			nullable = false,
			length = 100
	)
	private String                           cronExpression;
	
	/**
	 * Nullable here, unlike the required column on EntGroup.
	 */
	@javax.persistence.Column(
			name = "zone_offset_seconds"
	)
	private Integer                          zoneOffsetSeconds;
	
	/**
	 * Like the other flags, a one-character column read into a Character; it can be null only
	 * before it is set, since the column is not nullable.
	 */
	@javax.persistence.Column(
			name = "is_run_on_startup",
			nullable = false,
			length = 1
	)
	private Character                        isRunOnStartup;
	
	@javax.persistence.Column(
			name = "is_active",
			nullable = false,
			length = 1
	)
	private Character                        isActive;
	
	@javax.persistence.Column(
			name = "is_save_result",
			nullable = false,
			length = 1
	)
	private Character                        isSaveResult;
	
	/**
	 * Stored as a Long number with no date conversion.
	 */
	@javax.persistence.Column(
			name = "last_run_time"
	)
	private Long                             lastRunTime;
	
	/**
	 * Mapped with Hibernate's TextType, so the column is a large text type rather than a
	 * length-limited varchar.
	 */
	@Type(type = "org.hibernate.type.TextType")
	@javax.persistence.Column(
			name = "last_run_data"
	)
	private String                           lastRunData;

	
	/**
	 * Keyed by a String; this class does not fill the map, and it is not persisted.
	 */
	@Transient
	private Map<String, EntTriggerConfig>    configurations;
	
	/**
	 * A transient TriggerStatus snapshot attached to the trigger; nothing in this class sets it.
	 */
	@Transient
	private TriggerStatus                    status;
	
	@Transient
	private EntGroup                         group;
	
	@Transient
	private EntType                          type;
	
	@Transient
	private EntInstance                      instance;
	
	public EntTrigger() {}
	
	/**
	 * Sets only the id; every other field keeps its default.
	 */
	public EntTrigger(String triggerId) {
		this.triggerId = triggerId;
	}

	public void setTriggerId(String triggerId) {
		this.triggerId = triggerId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	public void setZoneOffsetSeconds(Integer zoneOffsetSeconds) {
		this.zoneOffsetSeconds = zoneOffsetSeconds;
	}

	public void setIsRunOnStartup(Character isRunOnStartup) {
		this.isRunOnStartup = isRunOnStartup;
	}

	public void setIsActive(Character isActive) {
		this.isActive = isActive;
	}

	public void setIsSaveResult(Character isSaveResult) {
		this.isSaveResult = isSaveResult;
	}

	public void setLastRunTime(Long lastRunTime) {
		this.lastRunTime = lastRunTime;
	}

	public void setLastRunData(String lastRunData) {
		this.lastRunData = lastRunData;
	}

	public void setConfigurations(Map<String, EntTriggerConfig> configurations) {
		this.configurations = configurations;
	}

	public void setStatus(TriggerStatus status) {
		this.status = status;
	}

	public void setGroup(EntGroup group) {
		this.group = group;
	}
	
	public void setType(EntType type) {
		this.type = type;
	}
	
	public void setInstance(EntInstance instance) {
		this.instance = instance;
	}

	public String getTriggerId() {
		return triggerId;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getTypeId() {
		return typeId;
	}

	public String getInstanceId() {
		return instanceId;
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

	public Integer getZoneOffsetSeconds() {
		return zoneOffsetSeconds;
	}

	public Character getIsRunOnStartup() {
		return isRunOnStartup;
	}

	public Character getIsActive() {
		return isActive;
	}

	public Character getIsSaveResult() {
		return isSaveResult;
	}

	public Long getLastRunTime() {
		return lastRunTime;
	}

	public String getLastRunData() {
		return lastRunData;
	}

	public Map<String, EntTriggerConfig> getConfigurations() {
		return configurations;
	}

	public TriggerStatus getStatus() {
		return status;
	}

	public EntGroup getGroup() {
		return group;
	}

	public EntType getType() {
		return type;
	}

	public EntInstance getInstance() {
		return instance;
	}
	
}
