/*
 * Composite key of CRUD code and field name used by EntCrudField. It compares by value through
 * equals and hashCode over both fields.
 */
package net.alsazo.springboot.api.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class EntCrudFieldId implements Serializable {

	@Column(name = "crud_code", unique = true, length = 128, nullable = false)
	private String								crudCode;
	
	@Column(name = "field_name", unique = true, length = 128, nullable = false)
	private String								fieldName;
	
	public EntCrudFieldId() {
	}
	
	public EntCrudFieldId(String crudCode, String fieldName) {
		this.crudCode = crudCode;
		this.fieldName = fieldName;
	}

	/**
	 * Hashes exactly the fields equals compares, so equal keys give equal hashes.
	 */
	public int hashCode() {
		return Objects.hash(crudCode, fieldName);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class check: subclass instances never match, and two unset keys with both fields
		// null compare equal.
		if (getClass() != obj.getClass())
			return false;
		EntCrudFieldId other = (EntCrudFieldId) obj;
		return Objects.equals(crudCode, other.crudCode) && Objects.equals(fieldName, other.fieldName);
	}

	public void setCrudCode(String crudCode) {
		this.crudCode = crudCode;
	}
	
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	
	public String getCrudCode() {
		return this.crudCode;
	}
	
	public String getFieldName() {
		return this.fieldName;
	}
	
}
