/*
 * Maps one row of job_trigger_config, the value that one trigger gives to one named parameter of a
 * job type. The row is keyed by trigger, type and parameter name together. The declared foreign
 * keys cascade from JobTrigger, and from JobTypeParam through the (type_id, name) pair, which a
 * matching index covers. Equality follows the same three key fields.
 */
package net.alsazo.springboot.job.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import net.alsazo.springboot.annotation.ForeignKeyEntities;
import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.ForeignKeyAction;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(
	name = "job_trigger_config",
	indexes = {
			@Index(name = "idx_job_trigger_config__trigger", columnList = "trigger_id"),
			@Index(name = "idx_job_trigger_config__type_param", columnList = "type_id,name")
	}
)
@ForeignKeyEntities({
	@ForeignKeyEntity(
		name = "fk_job_trigger_config__trigger", 
		referencedEntity = JobTrigger.class, 
		fieldJoins = @ForeignKeyJoin(field = "triggerId", referencedField = "triggerId"),
		onDeleteAction = ForeignKeyAction.CASCADE,
		onUpdateAction = ForeignKeyAction.CASCADE
	),
	@ForeignKeyEntity(
		name = "fk_job_trigger_config__type_param", 
		referencedEntity = JobTypeParam.class, 
		fieldJoins = {
			@ForeignKeyJoin(field = "typeId", referencedField = "typeId"),
			@ForeignKeyJoin(field = "name", referencedField = "name")
		},
		onDeleteAction = ForeignKeyAction.CASCADE,
		onUpdateAction = ForeignKeyAction.CASCADE
	)
})
public class JobTriggerConfig extends EntityAudit {

	// The three arguments form the composite key; value is left null.
	public JobTriggerConfig(String triggerId, String typeId, String name) {
		this.triggerId = triggerId;
		this.typeId = typeId;
		this.name = name;
	}
	
	// Copies the type id and name from the given parameter, so typeParam must not be null; the
	// transient typeParam field itself is not set.
	public JobTriggerConfig(String triggerId, JobTypeParam typeParam) {
		this(triggerId, typeParam.getTypeId(), typeParam.getName());
	}


	@Id
	@Column(name = "trigger_id", nullable = false, length = 64)
	private String triggerId;
	
	@Id
	@Column(name = "type_id", nullable = false, length = 64)
    private String typeId;
	
	@Id
	@Column(name = "name", nullable = false, length = 128)
    private String name;
	
	// Nullable, and held as LONGVARCHAR so that long values fit.
	@JdbcTypeCode(SqlTypes.LONGVARCHAR)
	@Column(name = "value_")
	private String value;
	
	@Transient
	private JobTrigger trigger;
	
	@Transient
	private JobTypeParam typeParam;
	
	@Override
	public int hashCode() {
		// Hashes exactly the fields that equals compares, so equal rows share a hash code.
		return Objects.hash(name, triggerId, typeId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		JobTriggerConfig other = (JobTriggerConfig) obj;
		// Compares key fields only, so two configs for trigger T, type X and name "n" are equal
		// even if their values differ.
		return Objects.equals(name, other.name) && Objects.equals(triggerId, other.triggerId)
				&& Objects.equals(typeId, other.typeId);
	}
	
}
