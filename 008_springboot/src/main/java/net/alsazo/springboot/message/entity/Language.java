/*
 * JPA entity for rows of sys_language that extends EntityAuditSoftDelete. Its language code is the
 * primary key, which the message entity's foreign key references.
 */
package net.alsazo.springboot.message.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import net.alsazo.springboot.entity.EntityAuditSoftDelete;

@Entity
@Table(name = "sys_language")
public class Language extends EntityAuditSoftDelete {
	
	/**
	 * Primary key of at most 8 characters; the one-argument constructor sets only this field.
	 */
	@Id
	@Column(name = "language_code", unique = true, nullable = false, length = 8)
	private String languageCode;
	
	@Column(name = "name", nullable = false, length = 128)
	private String name;
	
	@Column(name = "icon", length = 1024)
	private String icon;
	
	@Column(name = "seqno")
	private Integer seqno;
	
	@Column(name = "description", length = 1024)
	private String description;
	
	/**
	 * Required one-character flag stored as a Character; this class does not check which values it
	 * holds.
	 */
	@Column(name = "is_active", nullable = false, length = 1)
	private Character isActive;
	
	public Language() {
		
	}
	
	/**
	 * Builds an instance holding only the key, with every other field left null.
	 */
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
