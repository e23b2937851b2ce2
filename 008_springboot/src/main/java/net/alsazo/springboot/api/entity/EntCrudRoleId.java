package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

/**
 * Composite key for EntCrudRole. It is Serializable and defines equals and hashCode over both
 * fields, as JPA requires.
 */
@Embeddable
public class EntCrudRoleId implements Serializable {

	@Column(name = "role_code", nullable = false, length = 64)
	private String roleCode;
	
	@Column(name = "crud_code", nullable = false, length = 128)
	private String crudCode;

	/**
	 * Constructor
	 */
	public EntCrudRoleId() {
	}
	
	/**
	 * Constructor
	 * 
	 * @param roleCode
	 * @param crudCode
	 */
	public EntCrudRoleId(String roleCode, String crudCode) {
		this.roleCode = roleCode;
		this.crudCode = crudCode;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal keys hash alike. Null fields are
		// accepted.
		return Objects.hash(crudCode, roleCode);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so a subclass instance never equals a plain EntCrudRoleId.
		if (getClass() != obj.getClass())
			return false;
		EntCrudRoleId other = (EntCrudRoleId) obj;
		return Objects.equals(crudCode, other.crudCode) && Objects.equals(roleCode, other.roleCode);
	}

	/**
	 * 
	 * @param roleCode the roleCode to set
	 */
	public void setRoleCode(String roleCode) {
		// Key fields are mutable. Altering one after the key is placed in a hash set or map leaves
		// it under its old hash.
		this.roleCode = roleCode;
	}

	/**
	 * 
	 * @param crudCode the crudCode to set
	 */
	public void setCrudCode(String crudCode) {
		this.crudCode = crudCode;
	}

	/**
	 * 
	 * @return the roleCode
	 */
	public String getRoleCode() {
		return roleCode;
	}

	/**
	 * 
	 * @return the crudCode
	 */
	public String getCrudCode() {
		return crudCode;
	}
	
	
}
