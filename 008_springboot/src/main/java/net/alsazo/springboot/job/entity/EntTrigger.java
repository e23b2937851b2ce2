/*
 * Mapped superclass for a scheduled trigger. Its columns refer to its group and type by id, and to
 * an optional instance, alongside a cron expression, a zone offset, one-character flags and the
 * last run's time and data. The transient fields hold the configuration map, runtime status and
 * resolved group, type and instance objects. Callers fill these fields, and they are not written
 * with the trigger.
 */
package net.alsazo.springboot.job.entity;

import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Transient;

import java.sql.Types;
import java.util.Map;

import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.generator.OdtIdGenerator;
import net.alsazo.springboot.job.TriggerStatus;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.JdbcTypeCode;

@MappedSuperclass
public class EntTrigger extends EntityAudit {
	
	/**
	 * The id is generated by OdtIdGenerator on persist and is up to 64 characters.
	 */
	@Id @GeneratedValue(generator = "OdtIdGenerator")
	@GenericGenerator(name = "OdtIdGenerator", type = OdtIdGenerator.class)
	@Column(unique = true, nullable = false, length = 64, name = "trigger_id") 
	private String triggerId;
	
	@Column(nullable = false, length = 64, name = "group_id") 
	private String groupId;
	
	@Column(nullable = false, length = 64, name = "type_id") 
	private String typeId;
	
	/**
	 * Nullable, unlike the group and type ids.
	 */
	@Column(length = 100, name = "instance_id")
	private String instanceId;
	
	@Column(nullable = false, length = 100, name = "name")
	private String name;
	
	@Column(name = "description")
	private String description;
	
	@Column(nullable = false, length = 100, name = "cron_expression")
	private String cronExpression;
	
	@Column(name = "zone_offset_seconds")
	private Integer zoneOffsetSeconds;
	
	/**
	 * Each flag is a single non-null character; which characters mean yes or no is decided by
	 * callers.
	 */
	@Column(nullable = false, length = 1, name = "is_run_on_startup")
	private Character isRunOnStartup;
	
	@Column(nullable = false, length = 1, name = "is_active")
	private Character isActive;
	
	@Column(nullable = false, length = 1, name = "is_save_result")
	private Character isSaveResult;
	
	@Column(name = "last_run_time")
	private Long lastRunTime;
	
	/**
	 * Stored as LONGVARCHAR, so run data is not limited to the default string column length.
	 */
	@JdbcTypeCode(Types.LONGVARCHAR)
	@Column(name = "last_run_data")
	private String lastRunData;
	
	/**
	 * Keyed configuration entries; transient, so they must be loaded and saved apart from the
	 * trigger.
	 */
	@Transient
	private Map<String, EntTriggerConfig> configurations;
	
	// not saved on database
	@Transient
	private TriggerStatus status;
	
	/**
	 * These resolved objects are independent of groupId, typeId and instanceId; setting one does
	 * not update the matching id.
	 */
	@Transient
	private EntGroup group;
	
	@Transient
	private EntType type;
	
	@Transient
	private EntInstance instance;
	
	public EntTrigger() {}
	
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
