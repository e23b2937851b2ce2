/*
 * Maps one row of job_trigger: a cron-scheduled job bound to a group and a type, and optionally to
 * an instance, with flags and the last run's time and data. The declared foreign keys cascade
 * deletes and updates from JobGroup and JobType. Deleting a JobInstance only nulls instance_id, so
 * the trigger outlives its instance. Each of the three reference columns has its own index, and
 * the group, type and instance objects are transient and are not loaded from these columns.
 */
package net.alsazo.springboot.job.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import net.alsazo.springboot.annotation.ForeignKeyEntities;
import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.ForeignKeyAction;
import net.alsazo.springboot.generator.GeneratorUUID;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(
	name = "job_trigger",
	indexes = {
		@Index(name = "idx_job_trigger__group", columnList = "group_id"),
		@Index(name = "idx_job_trigger__type", columnList = "type_id"),
		@Index(name = "idx_job_trigger__instance", columnList = "instance_id")
	}
)
@ForeignKeyEntities({
	@ForeignKeyEntity(
		name = "fk_job_trigger__group", 
		referencedEntity = JobGroup.class, 
		fieldJoins = @ForeignKeyJoin(field = "groupId", referencedField = "groupId"),
		onDeleteAction = ForeignKeyAction.CASCADE,
		onUpdateAction = ForeignKeyAction.CASCADE
	),
	@ForeignKeyEntity(
		name = "fk_job_trigger__type", 
		referencedEntity = JobType.class, 
		fieldJoins = @ForeignKeyJoin(field = "typeId", referencedField = "typeId"),
		onDeleteAction = ForeignKeyAction.CASCADE,
		onUpdateAction = ForeignKeyAction.CASCADE
	),
	@ForeignKeyEntity(
		name = "fk_job_trigger__instance", 
		referencedEntity = JobInstance.class, 
		fieldJoins = @ForeignKeyJoin(field = "instanceId", referencedField = "instanceId"),
		onDeleteAction = ForeignKeyAction.SET_NULL,
		onUpdateAction = ForeignKeyAction.CASCADE
	)
})
public class JobTrigger extends EntityAudit {

	// Sets only the key; group_id, type_id, name, cron_expression and the three non-null flags
	// must be filled before saving.
	public JobTrigger(String triggerId) {
		this.triggerId = triggerId;
	}
	
    @Id
	@GeneratorUUID
	@Column(name = "trigger_id", unique = true, nullable = false, length = 64)
	private String triggerId;
    
    @Column(name = "group_id", nullable = false, length = 64)
	private String groupId;
	
    @Column(name = "type_id", nullable = false, length = 64)
	private String typeId;

	// Nullable, which matches the SET_NULL delete action on fk_job_trigger__instance.
	@Column(name = "instance_id", length = 128)
	private String instanceId;
    
    @Column(name = "name", nullable = false, length = 128)
    private String name;
    
    @Column(name = "description")
    private String description;
    
    @Column(name = "cron_expression", nullable = false, length = 128)
    private String cronExpression;
    
    // Unlike the JobGroup column, this one may be null.
    @Column(name = "zone_offset_seconds")
    private Integer zoneOffsetSeconds;
    
    @Column(name = "is_run_on_startup", nullable = false, length = 1)
    private Character isRunOnStartup;
    
    @Column(name = "is_active", nullable = false, length = 1)
    private Character isActive;
    
    @Column(name = "is_save_result", nullable = false, length = 1)
    private Character isSaveResult;
    
    // The only flag column without nullable = false.
    @Column(name = "is_locking", length = 1)
    private Character isLocking;
    
    @Column(name = "last_run_time")
    private Long lastRunTime;

    // Mapped as LONGVARCHAR, so the text is not held to the default 255-character length of a
    // String column.
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "last_run_data")
    private String lastRunData;
    
    // Transient: JPA neither writes nor reads it, so it stays null until other code sets it;
    // groupId is the persisted link.
    @Transient
	private JobGroup group;
    
    @Transient
    private JobType type;
    
    @Transient
    private JobInstance instance;
	
}
