/*
 * Mapped superclass for a parameter declared by a job type, keyed by a composite id of type id and
 * parameter name, with an optional description.
 */
package net.alsazo.springboot.job.entity;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.MappedSuperclass;

import net.alsazo.springboot.entity.EntityAudit;

@MappedSuperclass
public class EntTypeParam extends EntityAudit {
	
	/**
	 * The overrides set the embedded id columns: type_id up to 64 and name up to 100 characters,
	 * both not null.
	 */
	@EmbeddedId
	@AttributeOverrides({
		@AttributeOverride(name = "typeId", column = 
			@Column(nullable = false, length = 64, name = "type_id")),
		@AttributeOverride(name = "name", column = 
			@Column(nullable = false, length = 100, name = "name"))
	})
	private EntTypeParamId id;
	
	@Column(name = "description") 
	private String description;
	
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
