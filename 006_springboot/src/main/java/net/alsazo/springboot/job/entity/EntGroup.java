/*
 * Maps the columns of a job group table as a JPA mapped superclass. The table itself comes from
 * the entity subclass that JobEntityClass names. The id is produced by a custom Hibernate
 * generator, and the group's triggers are held in a transient list that is never persisted.
 * Callers fill that list themselves after loading.
 */
package net.alsazo.springboot.job.entity;

import java.util.List;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import net.alsazo.springboot.entity.EntityAudit;

import org.hibernate.annotations.GenericGenerator;

@MappedSuperclass
public class EntGroup extends EntityAudit {

	/**
	 * The id comes from the named generator strategy when the row is persisted. It is at most 64
	 * characters, the same length as group_id on EntTrigger.
	 */
	@Id
	@GeneratedValue(generator = "OdtIdGenerator")
	@GenericGenerator(
			name = "OdtIdGenerator", 
			strategy = "net.alsazo.springboot.generator.OdtIdGenerator"
	)
	@javax.persistence.Column(
			name = "group_id",
			unique = true,
			nullable = false,
			length = 64
	)
	private String           groupId;
	
	@javax.persistence.Column(
			name = "name",
			nullable = false,
			length = 100
	)
	private String           name;
	
	@javax.persistence.Column(
			name = "description"
	)
	private String           description;
	
	/**
	 * A single-character flag stored as a Character, not a Boolean, so the value written to the
	 * database is exactly the character that was set.
	 */
	@javax.persistence.Column(
			name = "is_active",
			nullable = false,
			length = 1
	)
	private Character        isActive;
	
	/**
	 * Required for every group. On EntTrigger the same column may be null.
	 */
	@javax.persistence.Column(
			name = "zone_offset_seconds",
			nullable = false
	)
	private Integer          zoneOffsetSeconds;
	
	
	/**
	 * Not mapped to any column, so it is null after loading until setTriggers is called.
	 */
	@Transient
	private List<EntTrigger> triggers;
	
	public EntGroup() {}
	
	/**
	 * Builds a group carrying only its id, for example to refer to an existing row without loading
	 * it.
	 */
	public EntGroup(String groupId) {
		this.groupId = groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setIsActive(Character isActive) {
		this.isActive = isActive;
	}

	public void setZoneOffsetSeconds(Integer zoneOffsetSeconds) {
		this.zoneOffsetSeconds = zoneOffsetSeconds;
	}

	public void setTriggers(List<EntTrigger> triggers) {
		this.triggers = triggers;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Character getIsActive() {
		return isActive;
	}

	public Integer getZoneOffsetSeconds() {
		return zoneOffsetSeconds;
	}

	public List<EntTrigger> getTriggers() {
		return triggers;
	}
	
}
