package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.generator.OdtIdGenerator;

import org.hibernate.annotations.GenericGenerator;

/**
 * Mapped superclass with a single string key. Field name, plain-value flag and filter value are
 * all required, and the value is limited to 1024 characters.
 */
@MappedSuperclass
public class EntCrudFilter extends EntityAudit {
	
	/**
	 * Key column of up to 64 characters. OdtIdGenerator fills it when no id is set.
	 */
	@Id
	@GenericGenerator(name = "OdtIdGenerator", type = OdtIdGenerator.class)
	@GeneratedValue(generator = "OdtIdGenerator")
	@Column(name = "filter_id", unique = true, nullable = false, length = 64)
	private String filterId;
	
	@Column(name = "field_name", nullable = false, length = 128)
	private String fieldName;
	
	/**
	 * Declared non-null, so the flag must be set before the row is written.
	 */
	@Column(name = "is_plain_value", nullable = false)
	private Character isPlainValue;
	
	@Column(name = "filter_value", nullable = false, length = 1024)
	private String filterValue;
	
	/**
	 * Constructor
	 */
	public EntCrudFilter() {
	}

	/**
	 * Constructor
	 * 
	 * @param filterId
	 */
	public EntCrudFilter(String filterId) {
		this.filterId = filterId;
	}

	/**
	 * 
	 * @param filterId the filterId to set
	 */
	public void setFilterId(String filterId) {
		this.filterId = filterId;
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
	 * @param isPlainValue the isPlainValue to set
	 */
	public void setIsPlainValue(Character isPlainValue) {
		this.isPlainValue = isPlainValue;
	}

	/**
	 * 
	 * @param filterValue the filterValue to set
	 */
	public void setFilterValue(String filterValue) {
		this.filterValue = filterValue;
	}

	/**
	 * 
	 * @return the filterId
	 */
	public String getFilterId() {
		return filterId;
	}

	/**
	 * 
	 * @return the fieldName
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * 
	 * @return the isPlainValue
	 */
	public Character getIsPlainValue() {
		return isPlainValue;
	}
	
	/**
	 * 
	 * @return the filterValue
	 */
	public String getFilterValue() {
		return filterValue;
	}	
	
}
