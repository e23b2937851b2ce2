/*
 * Maps a filter on one field, keyed by a generated string id and inherited by concrete entities
 * through @MappedSuperclass. Besides the key, it holds the field name, a plain-value flag and the
 * filter value, all required columns.
 */
package net.alsazo.springboot.api.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import net.alsazo.springboot.entity.EntityAudit;

import org.hibernate.annotations.GenericGenerator;

@MappedSuperclass
public class EntCrudFilter extends EntityAudit {

	/**
	 * The key is a string of up to 64 characters; the one-argument constructor or setFilterId
	 * assigns it, else OdtIdGenerator fills it.
	 */
	@Id
	@GenericGenerator(name = "OdtIdGenerator", strategy = "net.alsazo.springboot.generator.OdtIdGenerator")
	@GeneratedValue(generator = "OdtIdGenerator")
	@Column(name = "filter_id", unique = true, length = 64, nullable = false)
	private String								filterId;
	
	/**
	 * fieldName is an ordinary column outside the key, so several filters may name the same field.
	 */
	@Column(name = "field_name", length = 128, nullable = false)
	private String								fieldName;
	
	/**
	 * Required one-character flag; this class stores it unchanged and does not interpret it.
	 */
	@Column(name = "is_plain_value", nullable = false)
	private Character							isPlainValue;
	
	/**
	 * Limited to 1024 characters and required, so an empty filter needs a non-null value.
	 */
	@Column(name = "filter_value", length = 1024, nullable = false)
	private String								filterValue;
	
	public EntCrudFilter() {
	}
	
	/**
	 * Lets a caller supply the key directly instead of creating the filter with the no-argument
	 * constructor.
	 */
	public EntCrudFilter(String filterId) {
		this.filterId = filterId;
	}

	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setIsPlainValue(Character isPlainValue) {
		this.isPlainValue = isPlainValue;
	}

	public void setFilterValue(String filterValue) {
		this.filterValue = filterValue;
	}

	public String getFilterId() {
		return this.filterId;
	}
	
	public String getFieldName() {
		return this.fieldName;
	}
	
	public Character getIsPlainValue() {
		return this.isPlainValue;
	}
	
	public String getFilterValue() {
		return this.filterValue;
	}
	
}
