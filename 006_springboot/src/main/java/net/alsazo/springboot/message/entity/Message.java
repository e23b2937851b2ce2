/*
 * JPA entity for the sys_message table that holds the text content for one language, message code
 * and message type. Its key is the composite MessageId, and attribute overrides rename the key's
 * three parts to columns. The language_code column is shared between that key and the Language
 * relation. The relation is mapped read-only, so the embedded key alone decides which language is
 * stored.
 */
package net.alsazo.springboot.message.entity;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import net.alsazo.springboot.annotation.Audit;
import net.alsazo.springboot.entity.EntityAudit;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.Type;

@Audit
@Entity
@Table(name = "sys_message")
public class Message extends EntityAudit {

	@EmbeddedId
    @AttributeOverrides ({
       @AttributeOverride(name = "languageCode", column = @Column(name = "language_code", nullable = false, length = 8)),
       @AttributeOverride(name = "messageCode", column = @Column(name = "message_code", nullable = false)),
       @AttributeOverride(name = "messageType", column = @Column(name = "message_type", nullable = false, length = 1))
    })
	private MessageId id;
	
	/**
	 * Lazily loaded. It is neither insertable nor updatable because the column is already written
	 * through the embedded id, so setLanguage never changes the stored language_code. When
	 * Hibernate generates the schema, it declares the foreign key with ON DELETE CASCADE, so
	 * deleting a language row removes its messages in the database.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@OnDelete(action = OnDeleteAction.CASCADE)
	@JoinColumn(name ="language_code", nullable = false, insertable = false, updatable = false, 
				foreignKey = @ForeignKey(name = "fk_message__language")
	)
	private Language language;
	
	/**
	 * TextType maps the content to a long text column instead of a length-limited varchar.
	 */
	@Type(type = "org.hibernate.type.TextType")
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
		return id;
	}

	public Language getLanguage() {
		return language;
	}

	public String getContent() {
		return content;
	}
}
