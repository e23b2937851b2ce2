/*
 * JPA entity for rows of sys_language, keyed by a language code of at most eight characters, with
 * a display name, icon, sort number, description and a mandatory one-character active flag.
 * Further mapped state comes from EntityAuditSoftDelete.
 */
package net.alsazo.springboot.message.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.entity.EntityAuditSoftDelete;

@Getter
@Setter
@Entity
@Table(name = "sys_language")
public class Language extends EntityAuditSoftDelete {
	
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
	 * Stored as a single Character in a NOT NULL column, so a value must be set before persisting.
	 */
	@Column(name = "is_active", nullable = false, length = 1)
	private Character isActive;

	public Language() {}
	
	/**
	 * Sets only the key; name, flag and every other field stay null until set.
	 */
	public Language(String languageCode) {
		this.languageCode = languageCode;
	}
	
}
