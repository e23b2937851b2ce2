/*
 * JPA entity for the sys_parameter table, keyed by the pair of system code and parameter code. It
 * holds a description, a long text value and a binary payload, and inherits its audit fields from
 * EntityAudit. Equality and hashing use only the two key codes.
 */
package net.alsazo.springboot.sysparam.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import java.sql.Types;
import java.util.Objects;

import net.alsazo.springboot.entity.EntityAudit;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(
	name = "sys_parameter"
)
public class SysParam extends EntityAudit {

	/**
	 * Together with paramCode, this forms the entity's composite identifier.
	 */
	@Id
	@Column(
		name 	 = "sys_code",
		nullable = false
	)
	private String sysCode;
	
	@Id
	@Column(
		name 	 = "param_code",
		nullable = false
	)
	private String paramCode;
	
	@Column(
		name 	= "description",
		length 	= 1024
	)
	private String description;
	
	/**
	 * Mapped as LONGVARCHAR, so the column takes long text instead of a plain varchar of default
	 * length. The column name carries a trailing underscore.
	 */
	@JdbcTypeCode(Types.LONGVARCHAR)
	@Column(
		name 	= "value_"
	)
	private String value;
	
	/**
	 * Stored as a large binary object.
	 */
	@Lob
	@Column(
		name 	= "bytes"
	)
    private byte[] bytes;
	
	/**
	 * No-argument constructor that JPA needs to create instances when loading rows.
	 */
	public SysParam() {}
	
	public SysParam(String sysCode, String paramCode) {
		this.sysCode 	= sysCode;
		this.paramCode	= paramCode;
	}
	
	/**
	 * Hashes only the key codes, so changing a code after the entity is put in a hash-based
	 * collection makes it unreachable there.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(paramCode, sysCode);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so an instance of any subclass is never equal to a plain
		// SysParam.
		if (getClass() != obj.getClass())
			return false;
		SysParam other = (SysParam) obj;
		return Objects.equals(paramCode, other.paramCode) && Objects.equals(sysCode, other.sysCode);
	}
	
	public void setSysCode(String sysCode) {
		this.sysCode = sysCode;
	}

	public void setParamCode(String paramCode) {
		this.paramCode = paramCode;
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

	public String getSysCode() {
		return sysCode;
	}

	public String getParamCode() {
		return paramCode;
	}

	public String getDescription() {
		return description;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller alter the entity's data.
	 */
	public byte[] getBytes() {
		return bytes;
	}
	
}
