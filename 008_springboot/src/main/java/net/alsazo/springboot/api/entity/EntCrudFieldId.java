/*
 * Serves as the serializable composite key for EntCrudField. Identity is value-based: equals and
 * hashCode both use crudCode and fieldName, so two separately built keys with the same pair count
 * as the same row.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

@Embeddable
public class EntCrudFieldId implements Serializable {

	@Column(name = "crud_code", unique = true, nullable = false, length = 128)
	private String crudCode;
	
	@Column(name = "field_name", unique = true, nullable = false, length = 128)
	private String fieldName;

	/**
	 * Constructor
	 */
	public EntCrudFieldId() {
	}
	
	/**
	 * Constructor
	 * 
	 * @param crudCode
	 * @param fieldName
	 */
	public EntCrudFieldId(String crudCode, String fieldName) {
		this.crudCode = crudCode;
		this.fieldName = fieldName;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The hash uses the same two fields as equals, which keeps the equals/hashCode contract.
		// Objects.hash accepts null parts.
		return Objects.hash(crudCode, fieldName);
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
		// Comparing classes exactly, rather than using instanceof, means an instance of a subclass
		// never equals a plain EntCrudFieldId.
		if (getClass() != obj.getClass())
			return false;
		EntCrudFieldId other = (EntCrudFieldId) obj;
		// Objects.equals treats null as equal to null. So ("a","x") equals ("a","x"), and
		// (null,"x") equals (null,"x"), but ("a","x") does not equal ("a","y").
		return Objects.equals(crudCode, other.crudCode) && Objects.equals(fieldName, other.fieldName);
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
	 * @param fieldName the fieldName to set
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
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
	 * @return the fieldName
	 */
	public String getFieldName() {
		return fieldName;
	}
	
	
}
