/*
 * Two-part key of role code and CRUD code for EntCrudRole, compared by value through equals and
 * hashCode over both fields.
 */
package net.alsazo.springboot.api.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class EntCrudRoleId implements Serializable {

	@Column(name = "role_code", length = 64, nullable = false)
	private String								roleCode;
	
	@Column(name = "crud_code", length = 128, nullable = false)
	private String								crudCode;
	
	public EntCrudRoleId() {
	}
	
	public EntCrudRoleId(String roleCode, String crudCode) {
		this.roleCode = roleCode;
		this.crudCode = crudCode;
	}

	/**
	 * Uses the same two fields as equals, so equal keys always hash alike.
	 */
	public int hashCode() {
		return Objects.hash(crudCode, roleCode);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class check: subclass instances never equal this one, and null fields match other
		// null fields.
		if (getClass() != obj.getClass())
			return false;
		EntCrudRoleId other = (EntCrudRoleId) obj;
		return Objects.equals(crudCode, other.crudCode) && Objects.equals(roleCode, other.roleCode);
	}

	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public void setCrudCode(String crudCode) {
		this.crudCode = crudCode;
	}

	public String getRoleCode() {
		return this.roleCode;
	}
	
	public String getCrudCode() {
		return this.crudCode;
	}
	
}
