/*
 * Embeddable composite primary key for a message, made of a language code, a message code and a
 * one-character message type. equals and hashCode both use all three fields, so ids with the same
 * values are treated as the same key, and the class is Serializable.
 */
package net.alsazo.springboot.message.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class MessageId implements Serializable {

	/**
	 * At most 8 characters, and required like the other two columns.
	 */
	@Column(name="language_code", length=8, nullable=false)
	private String languageCode;
	
	@Column(name="message_code", nullable=false)
	private String messageCode;
	
	@Column(name="message_type", length=1, nullable=false)
	private Character messageType;
	
	
	public MessageId() {}
	
	public MessageId(String languageCode, String messageCode, Character messageType) {
		this.languageCode	= languageCode;
		this.messageCode	= messageCode;
		this.messageType 	= messageType;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(languageCode, messageCode, messageType);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison, so an instance of a subclass never equals a MessageId.
		if (getClass() != obj.getClass()) {
			return false;
		}
		MessageId other = (MessageId) obj;
		return 	Objects.equals(languageCode, other.languageCode) 
				&& Objects.equals(messageCode, other.messageCode)
				&& Objects.equals(messageType, other.messageType);
	}
	
	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public void setMessageCode(String messageCode) {
		this.messageCode = messageCode;
	}

	public void setMessageType(Character messageType) {
		this.messageType = messageType;
	}

	public String getLanguageCode() {
		return languageCode;
	}
	public String getMessageCode() {
		return messageCode;
	}
	public Character getMessageType() {
		return messageType;
	}
	
}
