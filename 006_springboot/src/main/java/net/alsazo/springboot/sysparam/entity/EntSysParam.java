/*
 * Maps one system parameter row for JPA, with a key made of system code and parameter code, a
 * description, a text value and a binary value. The helpers convert the text value to a requested
 * type through StringUtil. As a mapped superclass it has no table of its own, and subclass
 * entities inherit these columns.
 */
package net.alsazo.springboot.sysparam.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;

import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.util.StringUtil;

import org.hibernate.annotations.Type;

@MappedSuperclass
public class EntSysParam extends EntityAudit {

	/**
	 * The key's sysCode and paramCode map to the non-null sys_code and param_code columns, so
	 * every row needs both.
	 */
	@EmbeddedId
	@AttributeOverrides({
		@AttributeOverride(name = "sysCode", column = @Column(name = "sys_code", nullable = false)),
		@AttributeOverride(name = "paramCode", column = @Column(name = "param_code", nullable = false))
	})
	private EntSysParamId id;
	
	@Column(name = "description")
	private String description;
	
	@Type(type = "org.hibernate.type.TextType")
	@Column(name = "value")
	private String value;
	
	@Lob
	@Column(name = "bytes")
	private byte[] bytes;

	/**
	 * JPA needs this no-argument constructor to build instances when it loads rows.
	 */
	public EntSysParam() {		
	}
	
	public EntSysParam(EntSysParamId id) {
		this.id = id;
	}
	
	@JsonIgnore
	public <T> T getValue(Class<T> type, T defaultValue) {
		return StringUtil.valueOf(type, value, defaultValue);
	}
	
	@JsonIgnore
	public <T> T getValue(Class<T> type) {
		return StringUtil.valueOf(type, value);
	}
	
	public void setId(EntSysParamId id) {
		this.id = id;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
	
	public EntSysParamId getId() {
		return id;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getValue() {
		return value;
	}
	
	public byte[] getBytes() {
		return bytes;
	}

}
