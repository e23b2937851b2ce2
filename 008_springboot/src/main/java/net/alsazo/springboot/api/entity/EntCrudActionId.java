package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

/**
 * Composite key. JPA requires such a class to be Serializable and to define equals and hashCode
 * over all key fields, as both methods here do.
 */
@Embeddable
public class EntCrudActionId implements Serializable {

	@Column(name = "role_code", nullable = false, length = 64)
	private String roleCode;
	
	@Column(name = "crud_code", nullable = false, length = 128)
	private String crudCode;
	
	@Column(name = "action", nullable = false, length = 32)
	private String action;
	
	/**
	 * Constructor
	 */
	public EntCrudActionId() {
	}
	
	/**
	 * Constructor
	 * 
	 * @param roleCode
	 * @param crudCode
	 * @param action
	 */
	public EntCrudActionId(String roleCode, String crudCode, String action) {
		this.roleCode = roleCode;
		this.crudCode = crudCode;
		this.action = action;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal keys always hash alike. Null
		// fields are accepted.
		return Objects.hash(action, crudCode, roleCode);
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
		// Compares exact classes, so an instance of a subclass never equals a plain
		// EntCrudActionId.
		if (getClass() != obj.getClass())
			return false;
		EntCrudActionId other = (EntCrudActionId) obj;
		return Objects.equals(this.action, other.action) && Objects.equals(this.crudCode, other.crudCode)
				&& Objects.equals(this.roleCode, other.roleCode);
	}

	/**
	 * 
	 * @param roleCode the roleCode to set
	 */
	public void setRoleCode(String roleCode) {
		// Key fields are mutable. Changing one while the key sits in a hash set or map leaves it
		// filed under its old hash.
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
	 * @param action the action to set
	 */
	public void setAction(String action) {
		this.action = action;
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

	/**
	 * 
	 * @return the action
	 */
	public String getAction() {
		return action;
	}
	
	
}
