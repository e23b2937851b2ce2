package net.alsazo.springboot.api.entity;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Transient;

import net.alsazo.springboot.entity.EntityAudit;

/**
 * Mapped superclass keyed by role code, crud code and action together, so each triple occurs at
 * most once.
 */
@MappedSuperclass
public class EntCrudAction extends EntityAudit {

	@EmbeddedId
	@AttributeOverrides({
		@AttributeOverride(name = "roleCode", column = @Column(name = "role_code", nullable = false, length = 64)),
		@AttributeOverride(name = "crudCode", column = @Column(name = "crud_code", nullable = false, length = 128)),
		@AttributeOverride(name = "action", column = @Column(name = "action", nullable = false, length = 32))
	})
	private EntCrudActionId id;
	
	/**
	 * This field and entCrud are not persisted and not loaded by the mapping. They stay null
	 * unless a caller fills them.
	 */
	@Transient
	private EntRole entRole; 
	
	@Transient
	private EntCrud entCrud;
	
	/**
	 * Constructor
	 */
	public EntCrudAction() {
	}

	/**
	 * Constructor
	 * 
	 * @param id
	 */
	public EntCrudAction(EntCrudActionId id) {
		this.id = id;
	}
	
	/**
	 * 
	 * @param id the id to set
	 */
	public void setId(EntCrudActionId id) {
		this.id = id;
	}

	/**
	 * 
	 * @param entRole the entRole to set
	 */
	public void setEntRole(EntRole entRole) {
		this.entRole = entRole;
	}

	/**
	 * 
	 * @param entCrud the entCrud to set
	 */
	public void setEntCrud(EntCrud entCrud) {
		this.entCrud = entCrud;
	}
	
	/**
	 * 
	 * @return the id
	 */
	public EntCrudActionId getId() {
		return id;
	}

	/**
	 * 
	 * @return the entRole
	 */
	public EntRole getEntRole() {
		return entRole;
	}

	/**
	 * 
	 * @return the entCrud
	 */
	public EntCrud getEntCrud() {
		return entCrud;
	}
	
	
}
