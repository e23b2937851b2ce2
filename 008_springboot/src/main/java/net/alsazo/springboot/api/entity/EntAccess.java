package net.alsazo.springboot.api.entity;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Transient;

import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.object.StringMap;

/**
 * Mapped superclass with no table of its own. A concrete entity that extends it gets these columns
 * plus the audit columns inherited from EntityAudit.
 */
@MappedSuperclass
public class EntAccess extends EntityAudit {

	/**
	 * These overrides set the embedded key's columns: source is required, up to 128 characters,
	 * and code is required, up to 32. They take precedence over any column mapping declared inside
	 * EntAccessId.
	 */
	@EmbeddedId
	@AttributeOverrides({
		@AttributeOverride(name = "source", column = @Column(name = "source", nullable = false, length = 128)),
		@AttributeOverride(name = "code", column = @Column(name = "code", nullable = false, length = 32))
	})
	private EntAccessId id;
	
	@Column(name = "expiry")
	private Integer expiry;
	
	@Column(name = "is_active", nullable = false)
	private Character isActive;
	
	@Column(name = "description", length = 1024)
	private String description;
	
	/**
	 * Not persisted. It stays null after loading until a caller sets it.
	 */
	@Transient
	private StringMap config;
	
	/**
	 * Constructor
	 */
	public EntAccess() {
	}
	
	/**
	 * Constructor
	 * 
	 * @param id
	 */
	public EntAccess(EntAccessId id) {
		this.id = id;
	}
	
	/**
	 * 
	 * @param id the id to set
	 */
	public void setId(EntAccessId id) {
		this.id = id;
	}
	
	/**
	 * 
	 * @param expiry the expiry to set
	 */
	public void setExpiry(Integer expiry) {
		this.expiry = expiry;
	}
	
	/**
	 * 
	 * @param isActive the isActive to set
	 */
	public void setIsActive(Character isActive) {
		this.isActive = isActive;
	}
	
	/**
	 * 
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * 
	 * @param config the config to set
	 */
	public void setConfig(StringMap config) {
		this.config = config;
	}

	/**
	 * 
	 * @return the id
	 */
	public EntAccessId getId() {
		return id;
	}

	/**
	 * 
	 * @return the expiry
	 */
	public Integer getExpiry() {
		return expiry;
	}

	/**
	 * 
	 * @return the isActive
	 */
	public Character getIsActive() {
		return isActive;
	}

	/**
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * 
	 * @return the config
	 */
	public StringMap getConfig() {
		return config;
	}
	
}
