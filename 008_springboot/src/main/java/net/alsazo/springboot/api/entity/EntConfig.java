/*
 * Maps one configuration value per key of source, code and name, with the value stored as long
 * text. Being a mapped superclass, it has no table of its own, so each subclass entity supplies
 * the table and inherits these columns plus the audit ones.
 */
package net.alsazo.springboot.api.entity;

import java.sql.Types;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.MappedSuperclass;

import net.alsazo.springboot.entity.EntityAudit;

import org.hibernate.annotations.JdbcTypeCode;

@MappedSuperclass
public class EntConfig extends EntityAudit {

	/**
	 * The override names must match the property names inside EntConfigId. All three key columns
	 * are non-null, with lengths 128, 32 and 128.
	 */
	@EmbeddedId
	@AttributeOverrides({
		@AttributeOverride(name = "source", column = @Column(name = "source", nullable = false, length = 128)),
		@AttributeOverride(name = "code", column = @Column(name = "code", nullable = false, length = 32)),
		@AttributeOverride(name = "name", column = @Column(name = "name", nullable = false, length = 128))
	})
	private EntConfigId id;
	
	/**
	 * LONGVARCHAR maps the value to a long text type, so it is not held to a plain bounded VARCHAR
	 * length.
	 */
	@JdbcTypeCode(Types.LONGVARCHAR)
	@Column(name = "value")
	private String value;
	
	/**
	 * Constructor
	 */
	public EntConfig() {
	}
	
	/**
	 * Constructor
	 * 
	 * @param id
	 */
	public EntConfig(EntConfigId id) {
		this.id = id;
	}
	
	/**
	 * 
	 * @param id the id to set
	 */
	public void setId(EntConfigId id) {
		this.id = id;
	}
	
	/**
	 * 
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * 
	 * @return the id
	 */
	public EntConfigId getId() {
		return id;
	}

	/**
	 * 
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
	
}
