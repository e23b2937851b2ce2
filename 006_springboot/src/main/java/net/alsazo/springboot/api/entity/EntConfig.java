/*
 * Maps a configuration value keyed by source, code and name, inherited by concrete entities
 * through @MappedSuperclass alongside the EntityAudit columns.
 */
package net.alsazo.springboot.api.entity;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.MappedSuperclass;

import net.alsazo.springboot.entity.EntityAudit;

import org.hibernate.annotations.Type;

@MappedSuperclass
public class EntConfig extends EntityAudit {

	/**
	 * Each entry is identified by all three key parts together, with the lengths set here.
	 */
	@EmbeddedId
	@AttributeOverrides({
		@AttributeOverride(name = "source", column = @Column(name = "source", length=128, nullable=false)),
		@AttributeOverride(name = "code", column = @Column(name = "code", length=32, nullable=false)),
		@AttributeOverride(name = "name", column = @Column(name = "name", length=128, nullable=false))
	})
	private EntConfigId							id;
	
	/**
	 * Hibernate's TextType maps the value to a text column, so it has no length limit, unlike the
	 * bounded varchar columns elsewhere.
	 */
	@Type(type = "org.hibernate.type.TextType")
	@Column(name = "value")
	private String								value;

	public EntConfig() {
	}
	
	public EntConfig(EntConfigId id) {
		this.id	= id;
	}
	
	public void setId(EntConfigId id) {
		this.id = id;
	}
	
	public void setValue(String value) {
		this.value = value;
	}

	public EntConfigId getId() {
		return this.id;
	}
	
	public String getValue() {
		return this.value;
	}
	
}
