/*
 * JPA entity for sys_message rows holding text content identified by the triple of language code,
 * message type and message code. All three carry @Id, so together they form the row key. The
 * custom @ForeignKeyEntity links languageCode to Language with no action on delete and cascade on
 * update, and the table indexes language_code. equals and hashCode compare only that key triple.
 */
package net.alsazo.springboot.message.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.ForeignKeyAction;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@Entity
@Table(name = "sys_message", 
	   indexes = { 
		  @Index(name = "idx_message__language", columnList = "language_code")
	   } 
)
@ForeignKeyEntity(
	name = "fk_message__language",
	referencedEntity = Language.class,
	fieldJoins = { @ForeignKeyJoin(field = "languageCode", referencedField = "languageCode") },
	onDeleteAction = ForeignKeyAction.NO_ACTION,
	onUpdateAction = ForeignKeyAction.CASCADE
)
public class Message extends EntityAudit {

	@Id
	@Column(name = "language_code", nullable = false, length = 8)
	private String languageCode;
	
	@Id
	@Column(name = "message_type", nullable = false, length = 1)
	private Character messageType;
	
	@Id
	@Column(name = "message_code", nullable = false)
	private String messageCode;
	
	// Hibernate maps content as LONGVARCHAR, a long text column, so it is not held to the default
	// String column length.
	@JdbcTypeCode(SqlTypes.LONGVARCHAR)
	@Column(name = "content")
	private String content;
	
	// Not persisted; the link to Language is declared by the foreign-key annotation, and this
	// field only carries an attached Language in memory.
	@Transient
	private Language language;
	
	public Message() {}
	
	public Message(String languageCode, Character messageType, String messageCode) {
		this.languageCode = languageCode;
		this.messageType = messageType;
		this.messageCode = messageCode;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the three fields equals compares, so equal messages share a hash; content
		// and inherited fields play no part.
		return Objects.hash(languageCode, messageCode, messageType);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes rather than using instanceof, so an instance of a subclass never
		// equals a plain Message.
		if (getClass() != obj.getClass())
			return false;
		Message other = (Message) obj;
		return Objects.equals(languageCode, other.languageCode) && Objects.equals(messageCode, other.messageCode)
				&& Objects.equals(messageType, other.messageType);
	}
	
}
