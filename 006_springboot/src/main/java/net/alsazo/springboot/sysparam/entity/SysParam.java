/*
 * JPA entity for the sys_parameter table, identified by the pair of system code and parameter code
 * and carrying a description, a text value and a binary payload. It extends EntityAudit. Equality
 * and hashing look only at the two key fields, so two instances with the same codes are equal
 * whatever their value or bytes hold.
 */
package net.alsazo.springboot.sysparam.entity;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import net.alsazo.springboot.entity.EntityAudit;

import org.hibernate.annotations.Type;

@Entity
@Table(name="sys_parameter")
public class SysParam extends EntityAudit {

	@Id
	@Column(name = "sys_code", nullable = false)
	private String sysCode;
	
	@Id
	@Column(name = "param_code", nullable = false)
	private String paramCode;
	
	@Column(name = "description", length = 1024)
	private String description;
	
	/**
	 * Hibernate's TextType maps the value as a text column with no length limit.
	 */
	@Type(type="org.hibernate.type.TextType") 
	@Column(name = "value_")
	private String value;
	
	@Lob
	@Column(name = "bytes")
	private byte[] bytes;
	
	public SysParam() {
		
	}
	
	public SysParam(String sysCode, String paramCode) {
		this.sysCode = sysCode;
		this.paramCode = paramCode;
	}
		
	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, which keeps equal instances in the same
		// hash bucket.
		return Objects.hash(paramCode, sysCode);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Comparing getClass means an instance of a subclass never equals a plain SysParam with
		// the same codes.
		if (getClass() != obj.getClass()) return false;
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
	public byte[] getBytes() {
		return bytes;
	}	
		
}
