/*
 * Links a crud code to one field name through a two-part composite key. Subclasses supply the
 * table. The related EntCrud rides along in memory only and is never persisted.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Transient;

import net.alsazo.springboot.entity.EntityAudit;

@MappedSuperclass
public class EntCrudField extends EntityAudit {

	/**
	 * These overrides rename the embedded key's properties to snake_case columns, both non-null
	 * with a length of 128.
	 */
	@EmbeddedId
	@AttributeOverrides({
		@AttributeOverride(name = "crudCode", column = @Column(name = "crud_code", nullable = false, length = 128)),
		@AttributeOverride(name = "fieldName", column = @Column(name = "field_name", nullable = false, length = 128))
	})
	private EntCrudFieldId id;
	
	/**
	 * The field is transient, so a row loaded from the database leaves it null until setEntCrud is
	 * called.
	 */
	@Transient
	private EntCrud entCrud;
	
	/**
	 * Constructor
	 */
	public EntCrudField() {
	}
	
	/**
	 * Constructor
	 * 
	 * @param id
	 */
	public EntCrudField(EntCrudFieldId id) {
		this.id = id;
	}
	
	/**
	 * 
	 * @param id the id to set
	 */
	public void setId(EntCrudFieldId id) {
		this.id = id;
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
	public EntCrudFieldId getId() {
		return id;
	}

	/**
	 * 
	 * @return the entCrud
	 */
	public EntCrud getEntCrud() {
		return entCrud;
	}
	
	
}
