package net.alsazo.springboot.api.entity;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Transient;

import net.alsazo.springboot.entity.EntityAudit;

/**
 * Mapped superclass keyed by role code and crud code, so each pair occurs at most once.
 */
@MappedSuperclass
public class EntCrudRole extends EntityAudit {

	/**
	 * These overrides take precedence over the column mappings inside EntCrudRoleId. The role_code
	 * length used for this table is therefore the 128 given here.
	 */
	@EmbeddedId
	@AttributeOverrides({
		@AttributeOverride(name = "roleCode", column = @Column(name = "role_code", nullable = false, length = 128)),
		@AttributeOverride(name = "crudCode", column = @Column(name = "crud_code", nullable = false, length = 128))
	})
	private EntCrudRoleId id;
	
	/**
	 * This field and entCrud are not persisted. They stay null after loading unless a caller sets
	 * them.
	 */
	@Transient
	private EntRole entRole; 
	
	@Transient
	private EntCrud entCrud;
	
	/**
	 * Constructor
	 */
	public EntCrudRole() {
	}

	/**
	 * Constructor
	 * 
	 * @param id
	 */
	public EntCrudRole(EntCrudRoleId id) {
		this.id = id;
	}
	
	/**
	 * 
	 * @param id the id to set
	 */
	public void setId(EntCrudRoleId id) {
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
	public EntCrudRoleId getId() {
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
