/*
 * Adds a nullable deletedOn column to audited entities and backs the EntitySoftDelete accessors
 * with it; Jackson keeps the field out of JSON.
 */
package net.alsazo.springboot.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class EntityAuditSoftDelete extends EntityAudit implements EntitySoftDelete {
	
	@JsonIgnore
	@jakarta.persistence.Column(name = "deleted_on")
	private Long deletedOn;
	
	@Override
	public void setDeletedOn(Long deletedOn) {
		this.deletedOn = deletedOn;
	}
	@Override
	public Long getDeletedOn() {
		return deletedOn;
	}
	
}
