/*
 * JPA entity for message text in sys_message, keyed by the embedded MessageId of language code,
 * message code and message type. The language_code column is shared between that key and the
 * many-to-one link to Language. The key writes the column and the link is read-only, so the id
 * decides the stored language and setLanguage alone does not change it. The database deletes a
 * language's messages when the language row is deleted.
 */
package net.alsazo.springboot.message.entity;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import net.alsazo.springboot.annotation.Audit;
import net.alsazo.springboot.entity.EntityAudit;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.type.SqlTypes;

@Audit
@Entity
@Table(name = "sys_message")
public class Message extends EntityAudit {

	@EmbeddedId
	@AttributeOverrides({
		// Each override maps a MessageId property to its column; language_code keeps length 8 to
		// match the Language key it references.
		@AttributeOverride(name = "languageCode", column = @Column(name = "language_code", nullable = false, length = 8)),
		@AttributeOverride(name = "messageCode" , column = @Column(name = "message_code" , nullable = false)),
		@AttributeOverride(name = "messageType" , column = @Column(name = "message_type" , nullable = false, length = 1))
	})
	private MessageId id;

	/**
	 * Fetched lazily, so the Language is loaded only when first accessed and needs an open
	 * persistence context at that point.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@OnDelete(action = OnDeleteAction.CASCADE)
	@JoinColumn(
		name = "language_code", 
		nullable = false, 
		insertable = false, 
		updatable = false,
		foreignKey = @ForeignKey(name ="fk_message__language")
	)
	private Language language;
	
	/**
	 * Mapped as LONGVARCHAR so content is not held to the default string column length.
	 */
	@JdbcTypeCode(SqlTypes.LONGVARCHAR)
	@Column(name = "content")
	private String content;
		
	public Message() {}
	
	public Message(MessageId id) {
		this.id = id;
	}
	
	public void setId(MessageId id) {
		this.id = id;
	}
	
	public void setLanguage(Language language) {
		this.language = language;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public MessageId getId() {
		return this.id;
	}
	
	public Language getLanguage() {
		return this.language;
	}
	
	public String getContent() {
		return this.content;
	}
	
}
