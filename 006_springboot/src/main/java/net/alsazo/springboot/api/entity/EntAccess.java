/*
 * Declares the persisted fields of an access record, keyed by source and code, that concrete
 * entities inherit through @MappedSuperclass. The audit columns come from EntityAudit, and config
 * is carried in memory only.
 */
package net.alsazo.springboot.api.entity;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.object.StringMap;

@MappedSuperclass
public class EntAccess extends EntityAudit {

	/**
	 * The overrides fix the key columns at 128 characters for source and 32 for code, both
	 * required.
	 */
	@EmbeddedId
	@AttributeOverrides({
		@AttributeOverride(name = "source", column = @Column(name = "source", length=128, nullable=false)),
		@AttributeOverride(name = "code", column = @Column(name = "code", length=32, nullable=false))
	})
	private EntAccessId							id;
	
	/**
	 * Nullable, so a record may be stored with no expiry value.
	 */
	@Column(name = "expiry")
	private Integer								expiry;
	
	/**
	 * Required one-character flag; it must be set before persisting.
	 */
	@Column(name = "is_active", nullable = false)
	private Character							isActive;
	
	@Column(name = "description", length = 1024)
	private String								description;
	
	/**
	 * Transient, so config is never written to or read from the table and must be filled by the
	 * caller.
	 */
	@Transient
	private StringMap							config;
	
	public EntAccess() {
	}
	
	/**
	 * Sets only the key; the required isActive must still be assigned before saving.
	 */
	public EntAccess(EntAccessId id) {
		this.id	= id;
	}
	
	public void setId(EntAccessId id) {
		this.id = id;
	}

	public void setExpiry(Integer expiry) {
		this.expiry = expiry;
	}

	public void setIsActive(Character isActive) {
		this.isActive = isActive;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public void setConfig(StringMap config) {
		this.config = config;
	}

	public EntAccessId getId() {
		return this.id;
	}

	public Integer getExpiry() {
		return this.expiry;
	}
	
	public Character getIsActive() {
		return this.isActive;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public StringMap getConfig() {
		return this.config;
	}
	
}
