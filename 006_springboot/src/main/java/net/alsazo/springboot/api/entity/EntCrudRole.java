/*
 * Maps the link between a role and a CRUD definition, keyed by EntCrudRoleId. The role and CRUD
 * objects it can hold are carried in memory only.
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
public class EntCrudRole extends EntityAudit {

	@EmbeddedId
	@AttributeOverrides({
		// The overrides declared here decide the mapped key columns, taking precedence over the
		// @Column settings inside EntCrudRoleId.
		@AttributeOverride(name = "roleCode", column = @Column(name = "role_code", length = 128, nullable = false)),
		@AttributeOverride(name = "crudCode", column = @Column(name = "crud_code", length = 128, nullable = false))
	})
	private EntCrudRoleId						id;
	
	/**
	 * Transient, so entRole and entCrud are never persisted and stay null until set.
	 */
	@Transient
	private EntRole								entRole;
	
	@Transient
	private EntCrud								entCrud;
	
	public EntCrudRole() {
	}
	
	public EntCrudRole(EntCrudRoleId id) {
		this.id	= id;
	}
	
	public void setId(EntCrudRoleId id) {
		this.id = id;
	}
	
	public void setEntRole(EntRole entRole) {
		this.entRole = entRole;
	}

	public void setEntCrud(EntCrud entCrud) {
		this.entCrud = entCrud;
	}

	public EntCrudRoleId getId() {
		return this.id;
	}
	
	public EntRole getEntRole() {
		return this.entRole;
	}
	
	public EntCrud getEntCrud() {
		return this.entCrud;
	}
	
}
