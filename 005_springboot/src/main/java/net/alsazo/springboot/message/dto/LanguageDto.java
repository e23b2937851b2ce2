/*
 * Serializable holder for one language's code, name, icon, sequence number, description and active
 * flag. It has Lombok getters and hand-written setters that return this, so several fields can be
 * set in one chained expression.
 */
package net.alsazo.springboot.message.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

public class LanguageDto implements Serializable {

	/**
	 * A fixed serialVersionUID keeps streams written earlier readable after compatible changes to
	 * the class.
	 */
	private static final long serialVersionUID = 1981286250427991467L;

	@Getter private String languageCode;
	@Getter private String name;
	@Getter private String icon;
	@Getter private Integer seqno;
	@Getter private String description;
	@CompareIgnore
	@Getter private Character isActive;
	
	public LanguageDto setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
		return this;
	}
	
	public LanguageDto setName(String name) {
		this.name = name;
		return this;
	}
	
	public LanguageDto setIcon(String icon) {
		this.icon = icon;
		return this;
	}
	
	public LanguageDto setSeqno(Integer seqno) {
		this.seqno = seqno;
		return this;
	}
	
	public LanguageDto setDescription(String description) {
		this.description = description;
		return this;
	}
	
	public LanguageDto setIsActive(Character isActive) {
		this.isActive = isActive;
		return this;
	}

}
