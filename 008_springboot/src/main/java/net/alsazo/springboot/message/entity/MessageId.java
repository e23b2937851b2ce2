/*
 * Embeddable composite key for message rows, made of a language code, a message code and a
 * one-character message type. equals and hashCode both use all three fields, so two keys built
 * from the same values are interchangeable in persistence contexts and hash-based collections. A
 * key is expected to have every field set before it is persisted, since each column is declared
 * non-nullable.
 */
package net.alsazo.springboot.message.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

@Embeddable
public class MessageId implements Serializable {

	@Column(name = "language_code", length = 8, nullable = false)
	private String languageCode;
	
	@Column(name = "message_code", nullable = false)
	private String messageCode;
	
	@Column(name = "message_type", nullable = false, length = 1)
	private Character messageType;
	
	/**
	 * JPA needs this no-argument constructor to instantiate the key before filling its fields
	 * through access.
	 */
	public MessageId() {}
	
	public MessageId(String languageCode, String messageCode, Character messageType) {
		this.languageCode = languageCode;
		this.messageCode = messageCode;
		this.messageType = messageType;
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
		// Comparing exact classes means an instance of a subclass is never equal to a plain
		// MessageId, even when all three fields match.
		if (getClass() != obj.getClass()) {
			return false;
		}
		MessageId other = (MessageId) obj;
		return Objects.equals(languageCode, other.languageCode) && Objects.equals(messageCode, other.messageCode)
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
