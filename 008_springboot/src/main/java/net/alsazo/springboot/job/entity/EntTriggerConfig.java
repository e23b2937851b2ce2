/*
 * Mapped superclass for one trigger configuration entry. It is keyed by a composite id of trigger
 * id, type id and name, and holds its value as long text that can be read as other types through
 * StringUtil.valueOf.
 */
package net.alsazo.springboot.job.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Transient;

import java.sql.Types;

import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.util.StringUtil;

import org.hibernate.annotations.JdbcTypeCode;

@MappedSuperclass
public class EntTriggerConfig extends EntityAudit {
	
	/**
	 * The overrides fix the embedded id's three columns: trigger_id and type_id up to 64
	 * characters and name up to 100, all not null.
	 */
	@EmbeddedId
	@AttributeOverrides({
		@AttributeOverride(name = "triggerId", column = 
			@Column(nullable = false, length = 64, name = "trigger_id")),
		@AttributeOverride(name = "typeId", column = 
		@Column(nullable = false, length = 64, name = "type_id")),
		@AttributeOverride(name = "name", column = 
			@Column(nullable = false, length = 100, name = "name"))
	})
	private EntTriggerConfigId id;
	
	/**
	 * Stored as LONGVARCHAR, so values are not held to the default string column length.
	 */
	@JdbcTypeCode(value = Types.LONGVARCHAR)
	@Column(name = "value")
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
	 * Converts the text value to type, with defaultValue used as StringUtil.valueOf decides. It is
	 * marked transient and JSON-ignored so neither JPA nor Jackson treats it as a property.
	 */
	@Transient
	@JsonIgnore
	public <T> T getValue(Class<T> type, T defaultValue) {
		return StringUtil.valueOf(type, value, defaultValue);
	}
	
	@Transient
	@JsonIgnore
	public <T> T getValue(Class<T> type) {
		return StringUtil.valueOf(type, value);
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
