/*
 * Maps a named parameter declared for a job type as a JPA mapped superclass. It is keyed by a
 * composite id of type id and name and carries an optional description.
 */
package net.alsazo.springboot.job.entity;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.EmbeddedId;
import javax.persistence.MappedSuperclass;

import net.alsazo.springboot.entity.EntityAudit;

@MappedSuperclass
public class EntTypeParam extends EntityAudit {
	
	/**
	 * Maps the embedded id parts onto type_id (64 characters) and name (100 characters), the same
	 * lengths as EntTriggerConfig.
	 */
	@EmbeddedId
	@AttributeOverrides({
		@AttributeOverride(
				name = "typeId",
				column = @javax.persistence.Column(
						name = "type_id",
						nullable = false,
						length = 64
				)
		),
		@AttributeOverride(
				name = "name",
				column = @javax.persistence.Column(
						name = "name",
						nullable = false,
						length = 100
				)
		)
	})
	private EntTypeParamId id;
	
	@javax.persistence.Column(
			name = "description"
	)
	private String description;
	
	/**
	 * No-argument constructor, leaving the id null until setId is called.
	 */
	public EntTypeParam() {}
	
	public EntTypeParam(EntTypeParamId id) {
		this.id = id;
	}

	public void setId(EntTypeParamId id) {
		this.id = id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public EntTypeParamId getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}
	
}
