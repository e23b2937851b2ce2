/*
 * Maps one named configuration value of a trigger as a JPA mapped superclass. Each row is keyed by
 * a composite id of trigger id, type id and name, and holds its value as text. The typed getValue
 * overloads convert that text on each call through StringUtil.valueOf. They are hidden from both
 * JPA and JSON, so only the raw string is stored and serialized.
 */
package net.alsazo.springboot.job.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.EmbeddedId;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.util.StringUtil;

import org.hibernate.annotations.Type;

@MappedSuperclass
public class EntTriggerConfig extends EntityAudit {
	
	/**
	 * The attribute overrides map the three parts of the embedded id onto these columns. The
	 * lengths 64, 64 and 100 match triggerId, typeId and name on the other entities.
	 */
	@EmbeddedId
	@AttributeOverrides({
		@AttributeOverride(
				name = "triggerId",
				column = @javax.persistence.Column(
						name = "trigger_id",
						nullable = false,
						length = 64
				)
		),
		@AttributeOverride(
				name = "typeId",
				column = @javax.persistence.Column(
						name = "type_id",
						nullable = false,
						length = 64
				)
		),
		@AttributeOverride(
				name = "name",
				column = @javax.persistence.Column(
						name = "name",
						nullable = false,
						length = 100
				)
		)
	})
	private EntTriggerConfigId id;
	
	/**
	 * TextType mapping, so a value is not capped at a short varchar length.
	 */
	@Type(type = "org.hibernate.type.TextType")
	@javax.persistence.Column(
			name = "value"
	)
	private String value;
	
	public EntTriggerConfig() {}
	
	public EntTriggerConfig(EntTriggerConfigId id) {
		this.id = id;
	}
	
	public EntTriggerConfig(EntTriggerConfigId id, String value) {
		this.id = id;
		this.value = value;
	}
	
	/**
	 * Marked Transient and JsonIgnore so neither JPA nor Jackson treats this method as a property;
	 * the result of StringUtil.valueOf is cast to T without a check.
	 */
	@Transient
	@JsonIgnore
	public <T> T getValue(Class<T> type, T defaultValue) {
		return (T) StringUtil.valueOf(type, value, defaultValue);
	}
	
	/**
	 * Same conversion as the overload above, but through the StringUtil.valueOf call that takes no
	 * default value.
	 */
	@Transient
	@JsonIgnore
	public <T> T getValue(Class<T> type) {
		return (T) StringUtil.valueOf(type, value);
	}

	public void setId(EntTriggerConfigId id) {
		this.id = id;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public EntTriggerConfigId getId() {
		return id;
	}

	public String getValue() {
		return value;
	}
	
}
