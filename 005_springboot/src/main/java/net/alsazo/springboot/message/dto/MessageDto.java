/*
 * Serializable holder for one message's language code, message code, type and content, plus an
 * optional LanguageDto, with setters that return this for chaining.
 */
package net.alsazo.springboot.message.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

public class MessageDto implements Serializable {

	private static final long serialVersionUID = 2394077520852464413L;

	@Getter private String languageCode;
	@Getter private String messageCode;
	@Getter private Character messageType;
	@Getter private String content;
	
	/**
	 * language is stored apart from languageCode, and neither setter updates the other, so keeping
	 * the two in agreement is left to the caller.
	 */
	@CompareIgnore
	@Getter private LanguageDto language;
	
	public MessageDto setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
		return this;
	}
	
	public MessageDto setMessageCode(String messageCode) {
		this.messageCode = messageCode;
		return this;
	}
	
	public MessageDto setMessageType(Character messageType) {
		this.messageType = messageType;
		return this;
	}
	
	public MessageDto setContent(String content) {
		this.content = content;
		return this;
	}
	
	public MessageDto setLanguage(LanguageDto language) {
		this.language = language;
		return this;
	}
	
}
