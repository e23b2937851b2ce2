/*
 * JPA entity for the job_type table describing one kind of scheduled job: its name, the job class
 * to load and a description, plus run state, namely whether a run is active, when the last run
 * happened, which trigger started it and that run's data as long text. Audit columns come from
 * EntityAudit.
 */
package net.alsazo.springboot.job.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.generator.GeneratorUUID;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "job_type")
public class JobType extends EntityAudit {

	/**
	 * Sets only the key; all other columns stay null.
	 */
	public JobType(String typeId) {
		this.typeId = typeId;
	}
	
	
	@Id
	@GeneratorUUID
	@Column(name = "type_id", unique = true, nullable = false, length = 64)
	private String typeId;
	
	@Column(name = "name", nullable = false, length = 128)
    private String name;
	
	// Class of the Quartz job, either full name or relative to the scheduler's job packages.
	@Column(name = "classname", nullable = false)
    private String classname;
	
	@Column(name = "description")
    private String description;
	
	/**
	 * Flags are single characters, and only is_running may be null.
	 */
	@Column(name = "is_single_run", nullable = false, length = 1)
    private Character isSingleRun;
	
	@Column(name = "is_running", length = 1)
    private Character isRunning;
	
	@Column(name = "is_save_result", nullable = false, length = 1)
    private Character isSaveResult;
	
	@Column(name = "last_run_time")
    private Long lastRunTime;
	
	@JdbcTypeCode(SqlTypes.LONGVARCHAR)
	@Column(name = "last_run_data")
    private String lastRunData;
	
	@Column(name = "last_run_trigger_id", length = 64)
    private String lastRunTriggerId;
	
}
