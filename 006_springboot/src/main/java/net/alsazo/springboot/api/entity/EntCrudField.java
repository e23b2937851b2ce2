/*
 * Maps one field belonging to a CRUD definition, keyed by CRUD code plus field name. The linked
 * EntCrud is carried in memory only.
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
public class EntCrudField extends EntityAudit {

	/**
	 * The key pairs crud_code with field_name, both required and 128 characters long.
	 */
	@EmbeddedId
	@AttributeOverrides({
		@AttributeOverride(name = "crudCode", column = @Column(name = "crud_code", length = 128, nullable = false)),
		@AttributeOverride(name = "fieldName", column = @Column(name = "field_name", length = 128, nullable = false))
	})
	private EntCrudFieldId						id;
	
	/**
	 * Transient, so entCrud is not loaded with the row; the caller sets it.
	 */
	@Transient
	private EntCrud								entCrud;
	
	public EntCrudField() {
	}
	
	public EntCrudField(EntCrudFieldId id) {
		this.id	= id;
	}
	
	public void setId(EntCrudFieldId id) {
		this.id = id;
	}
	
	public void setEntCrud(EntCrud entCrud) {
		this.entCrud = entCrud;
	}

	public EntCrudFieldId getId() {
		return this.id;
	}
	
	public EntCrud getEntCrud() {
		return this.entCrud;
	}
	
}
