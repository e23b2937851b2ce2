/*
 * JPA entity for the sys_language table, keyed by a language code of at most eight characters,
 * with a display name, icon, order number, description and active flag; the rest of its persisted
 * state and behaviour comes from EntityAuditSoftDelete and the @Audit marker.
 */
package net.alsazo.springboot.message.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import net.alsazo.springboot.annotation.Audit;
import net.alsazo.springboot.entity.EntityAuditSoftDelete;

@Audit
@Entity
@Table(name = "sys_language")
public class Language extends EntityAuditSoftDelete {

	/**
	 * No generator is declared, so the code must be set through the constructor or setter before
	 * the entity is persisted.
	 */
	@Id
	@Column(name = "language_code", unique = true, nullable = false, length = 8)
	private String languageCode;
	
	@Column(name = "name", nullable = false, length = 128)
	private String name;
	
	@Column(name = "icon", length = 1024)
	private String icon;
	
	/**
	 * Nullable ordering number; nothing here makes it unique.
	 */
	@Column(name = "seqno")
	private Integer seqno;
	
	@Column(name = "description", length = 1024)
	private String description;
	
	/**
	 * Held as one character, and the column is not nullable, so it must be set before saving.
	 */
	@Column(name = "is_active", nullable = false, length = 1)
	private Character isActive;
	
	public Language() {}
	
	public Language(String languageCode) {
		this.languageCode = languageCode;
	}
	
	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	public void setSeqno(Integer seqno) {
		this.seqno = seqno;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setIsActive(Character isActive) {
		this.isActive = isActive;
	}
	
	public String getLanguageCode() {
		return languageCode;
	}
	
	public String getName() {
		return name;
	}
	
	public String getIcon() {
		return icon;
	}
	
	public Integer getSeqno() {
		return seqno;
	}
	
	public String getDescription() {
		return description;
	}
	
	public Character getIsActive() {
		return isActive;
	}
	
}
