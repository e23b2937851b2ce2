/*
 * JPA entity for the sys_language table, keyed by a language code of up to eight characters and
 * carrying a display name, icon, sequence number, description and a one-character active flag. It
 * extends the soft-delete audit base class and carries the @Audit marker, and its fields are
 * exposed through plain getters and setters.
 */
package net.alsazo.springboot.message.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import net.alsazo.springboot.annotation.Audit;
import net.alsazo.springboot.entity.EntityAuditSoftDelete;

@Audit
@Entity
@Table(name = "sys_language")
public class Language extends EntityAuditSoftDelete {

	/**
	 * The code is the primary key and is assigned by the caller rather than generated; Message
	 * joins to this entity on a column of the same name and length.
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
	 * Stored as a single non-null character column, so a row cannot be saved while this is unset.
	 */
	@Column(name = "is_active", nullable = false, length = 1)
	private Character isActive;

	public Language() {}
	
	/**
	 * Sets only the key, leaving the other fields null.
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
