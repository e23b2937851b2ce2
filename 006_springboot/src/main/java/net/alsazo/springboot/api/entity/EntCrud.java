/*
 * Maps the settings row for one CRUD definition, keyed by crudCode and inherited by concrete
 * entities through @MappedSuperclass. The crud_code column width of 128 matches the crud_code key
 * parts in EntCrudAction, EntCrudField and EntCrudRole. Apart from the key, every mapped column
 * here is declared not null, so all fields must be set before persisting.
 */
package net.alsazo.springboot.api.entity;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import net.alsazo.springboot.entity.EntityAudit;

@MappedSuperclass
public class EntCrud extends EntityAudit {

	/**
	 * Single-column natural key; the one-argument constructor or setCrudCode assigns it because no
	 * generator is declared.
	 */
	@Id
	@Column(name = "crud_code", unique = true, length = 128, nullable = false)
	private String								crudCode;
	
	@Column(name = "manager", length = 128, nullable = false)
	private String								manager;
	
	/**
	 * No length is given for packageName or className, so the persistence provider's default
	 * column length applies.
	 */
	@Column(name = "package_name", nullable = false)
	private String								packageName;
	
	@Column(name = "class_name", nullable = false)
	private String								className;
	
	/**
	 * Integer wrapper; a null here fails the not-null constraint on insert.
	 */
	@Column(name = "max_limit", nullable = false)
	private Integer								maxLimit;
	
	/**
	 * The three flags are one-character columns stored as given; no conversion to boolean happens
	 * in this class.
	 */
	@Column(name = "is_use_native", nullable = false)
	private Character							isUseNative;
	
	@Column(name = "is_stack_enabled", nullable = false)
	private Character							isStackEnabled;
	
	@Column(name = "is_load_enabled", nullable = false)
	private Character							isLoadEnabled;
	
	public EntCrud() {
	}
	
	public EntCrud(String crudCode) {
		this.crudCode = crudCode;
	}
	
	public void setCrudCode(String crudCode) {
		this.crudCode = crudCode;
	}

	public void setManager(String manager) {
		this.manager = manager;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setMaxLimit(Integer maxLimit) {
		this.maxLimit = maxLimit;
	}

	public void setIsUseNative(Character isUseNative) {
		this.isUseNative = isUseNative;
	}

	public void setIsStackEnabled(Character isStackEnabled) {
		this.isStackEnabled = isStackEnabled;
	}

	public void setIsLoadEnabled(Character isLoadEnabled) {
		this.isLoadEnabled = isLoadEnabled;
	}

	public String getCrudCode() {
		return this.crudCode;
	}

	public String getManager() {
		return this.manager;
	}
	
	public String getPackageName() {
		return this.packageName;
	}
	
	public String getClassName() {
		return this.className;
	}
	
	public Integer getMaxLimit() {
		return maxLimit;
	}

	public Character getIsUseNative() {
		return this.isUseNative;
	}

	public Character getIsStackEnabled() {
		return this.isStackEnabled;
	}

	public Character getIsLoadEnabled() {
		return this.isLoadEnabled;
	}

}
