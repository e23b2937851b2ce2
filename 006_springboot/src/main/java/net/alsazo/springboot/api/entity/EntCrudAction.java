/*
 * Maps one action allowed for a role on a CRUD definition, keyed by the three-part
 * EntCrudActionId. The role and CRUD objects it can carry are not persisted, so callers attach
 * them after loading.
 */
package net.alsazo.springboot.api.entity;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import net.alsazo.springboot.entity.EntityAudit;

@MappedSuperclass
public class EntCrudAction extends EntityAudit {

	/**
	 * These overrides redeclare the same columns and lengths as EntCrudActionId, so both places
	 * must change together.
	 */
	@EmbeddedId
	@AttributeOverrides({
		@AttributeOverride(name = "roleCode", column = @Column(name = "role_code", length = 64, nullable = false)),
		@AttributeOverride(name = "crudCode", column = @Column(name = "crud_code", length = 128, nullable = false)),
		@AttributeOverride(name = "action", column = @Column(name = "action", length = 32, nullable = false))
	})
	private EntCrudActionId						id;
	
	/**
	 * Transient, so JPA neither loads nor saves entRole or entCrud; each stays null until a setter
	 * fills it.
	 */
	@Transient
	private EntRole								entRole;
	
	@Transient
	private EntCrud								entCrud;
	
	public EntCrudAction() {
	}
	
	/**
	 * Sets only the key; entRole and entCrud still need their setters.
	 */
	public EntCrudAction(EntCrudActionId id) {
		this.id	= id;
	}
	
	public void setId(EntCrudActionId id) {
		this.id = id;
	}
	
	public void setEntRole(EntRole entRole) {
		this.entRole = entRole;
	}

	public void setEntCrud(EntCrud entCrud) {
		this.entCrud = entCrud;
	}

	public EntCrudActionId getId() {
		return this.id;
	}
	
	public EntRole getEntRole() {
		return this.entRole;
	}
	
	public EntCrud getEntCrud() {
		return this.entCrud;
	}
	
}
