/*
 * Composite key combining role code, CRUD code and action for EntCrudAction. Its equals and
 * hashCode cover all three fields, so keys compare by value in persistence contexts and hash-based
 * collections.
 */
package net.alsazo.springboot.api.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class EntCrudActionId implements Serializable {

	@Column(name = "role_code", length = 64, nullable = false)
	private String								roleCode;
	
	@Column(name = "crud_code", length = 128, nullable = false)
	private String								crudCode;
	
	@Column(name = "action", length = 32, nullable = false)
	private String								action;
	
	public EntCrudActionId() {
	}
	
	public EntCrudActionId(String roleCode, String crudCode, String action) {
		this.roleCode = roleCode;
		this.crudCode = crudCode;
		this.action	= action;
	}

	/**
	 * Hashes the same three fields that equals compares, keeping equal keys in the same hash
	 * bucket.
	 */
	public int hashCode() {
		return Objects.hash(action, crudCode, roleCode);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		EntCrudActionId other = (EntCrudActionId) obj;
		// Objects.equals treats two null fields as equal, so two keys built with the no-argument
		// constructor compare equal.
		return Objects.equals(action, other.action) && Objects.equals(crudCode, other.crudCode)
				&& Objects.equals(roleCode, other.roleCode);
	}

	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public void setCrudCode(String crudCode) {
		this.crudCode = crudCode;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getRoleCode() {
		return this.roleCode;
	}
	
	public String getCrudCode() {
		return this.crudCode;
	}

	public String getAction() {
		return this.action;
	}
	
}
