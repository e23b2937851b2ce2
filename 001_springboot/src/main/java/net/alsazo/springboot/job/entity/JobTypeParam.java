/*
 * Maps one row of job_type_param, a parameter name declared by a job type and keyed by type id and
 * name together. Its foreign key to JobType cascades deletes and updates. JobTriggerConfig rows
 * refer to it by the same pair, so removing a parameter cascades to their values.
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

import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.ForeignKeyAction;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(
	name = "job_type_param",
	indexes = {
		@Index(name = "fk_job_type_param__type", columnList = "type_id")
	}
)
@ForeignKeyEntity(
	name = "fk_job_type_param__type", 
	referencedEntity = JobType.class, 
	fieldJoins = @ForeignKeyJoin(field = "typeId", referencedField = "typeId"),
	onDeleteAction = ForeignKeyAction.CASCADE,
	onUpdateAction = ForeignKeyAction.CASCADE
)
public class JobTypeParam extends EntityAudit {

	// Fills both key fields; description stays null.
	public JobTypeParam(String typeId, String name) {
		this.typeId = typeId;
		this.name = name;
	}
	
	
	@Id
	@Column(name = "type_id", nullable = false, length = 64)
	private String typeId;
	
	@Id
	@Column(name = "name", nullable = false, length = 128)
    private String name;
	
	@Column(name = "description")
    private String description;
	
	
	// Not persisted; typeId is the stored link.
	@Transient
	private JobType type;

	
	@Override
	public int hashCode() {
		return Objects.hash(name, typeId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		JobTypeParam other = (JobTypeParam) obj;
		// Only key fields are compared, matching hashCode, so two objects for the same type and
		// name are equal whatever their description.
		return Objects.equals(name, other.name) && Objects.equals(typeId, other.typeId);
	}
	
}
