/*
 * JPA entity for sys_message rows, holding one content text for each combination of language,
 * message type and message code, which together form its three-column key. The custom
 * ForeignKeyEntity annotation ties languageCode to Language, cascading key updates and taking no
 * action on delete. An index on language_code backs that column. Equality and hashing use only the
 * three key fields.
 */
package net.alsazo.springboot.message.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.Objects;

import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.ForeignKeyAction;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(
	name = "sys_message",
	indexes = {
		@Index(name = "idx_message__language", columnList = "language_code")
	}
)
@ForeignKeyEntity(
	name = "fk_message__language",
	fieldJoins = @ForeignKeyJoin(field = "languageCode", referencedField = "languageCode"),
	referencedEntity = Language.class, 
	onDeleteAction = ForeignKeyAction.NO_ACTION,
	onUpdateAction = ForeignKeyAction.CASCADE
)
public class Message extends EntityAudit {
	
	// All three Id fields together identify a row, so changing any of them after persisting
	// changes the entity's identity and hash code.
	@Id
	@Column(name = "language_code", nullable = false, length = 8)
	private String languageCode;
	
	@Id
	@Column(name = "message_type", nullable = false, length = 1)
	private Character messageType;
	
	@Id
	@Column(name = "message_code", nullable = false)
	private String messageCode;
	
	// Mapped as LONGVARCHAR with no length, so content is not held to the default string column
	// length.
	@JdbcTypeCode(SqlTypes.LONGVARCHAR) 
	@Column(name = "content")
	private String content;
	
	// Not persisted; it holds a Language object only when one is set through setLanguage.
	@Transient
	private Language language;
	
	public Message() {
		
	}
	
	public Message(String languageCode, Character messageType, String messageCode) {
		this.languageCode = languageCode;
		this.messageType = messageType;
		this.messageCode = messageCode;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal messages share a hash code
		// and work as set or map keys.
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
		// Because classes are compared exactly, an instance of a subclass never equals a Message,
		// even with the same key.
		if (getClass() != obj.getClass()) {
			return false;
		}
		Message other = (Message) obj;
		return Objects.equals(languageCode, other.languageCode) && Objects.equals(messageCode, other.messageCode)
				&& Objects.equals(messageType, other.messageType);
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}
	
	public void setMessageType(Character messageType) {
		this.messageType = messageType;
	}
	
	public void setMessageCode(String messageCode) {
		this.messageCode = messageCode;
	}

	public void setContent(String content) {
		this.content = content;
	}
	
	public void setLanguage(Language language) {
		this.language = language;
	}

	public String getLanguageCode() {
		return languageCode;
	}
	
	public Character getMessageType() {
		return messageType;
	}

	public String getMessageCode() {
		return messageCode;
	}

	public String getContent() {
		return content;
	}
	
	public Language getLanguage() {
		return language;
	}
	
}
