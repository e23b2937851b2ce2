package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import net.alsazo.springboot.entity.EntityAudit;

/**
 * Mapped superclass keyed by crudCode alone. Every column here is non-null, so all fields,
 * including the three flag characters, must be set before the row is written.
 */
@MappedSuperclass
public class EntCrud extends EntityAudit {

	/**
	 * Primary key of up to 128 characters. EntCrudAction, EntCrudField and EntCrudRole carry a
	 * column of the same name, crud_code, in their keys.
	 */
	@Id
	@Column(name = "crud_code", unique = true, nullable = false, length = 128)
	private String crudCode;
	
	@Column(name = "manager", nullable = false, length = 128)
	private String manager;
	
	/**
	 * No length is given here or on className, so the JPA default string length of 255 applies.
	 */
	@Column(name = "package_name", nullable = false)
	private String packageName;
	
	@Column(name = "class_name", nullable = false)
	private String className;
	
	/**
	 * Boxed Integer, yet the column is declared non-null, so it must be set before the row is
	 * written.
	 */
	@Column(name = "max_limit", nullable = false)
	private Integer maxLimit;
	
	@Column(name = "is_use_native", nullable = false)
	private Character isUseNative;
	
	@Column(name = "is_stack_enabled", nullable = false)
	private Character isStackEnabled;
	
	@Column(name = "is_load_enabled", nullable = false)
	private Character isLoadEnabled;
	
	/**
	 * Constructor
	 */
	public EntCrud() {
	}
	
	/**
	 * Constructor
	 * 
	 * @param crudCode
	 */
	public EntCrud(String crudCode) {
		this.crudCode = crudCode;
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
	 * @param manager the manager to set
	 */
	public void setManager(String manager) {
		this.manager = manager;
	}

	/**
	 * 
	 * @param packageName the packageName to set
	 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * 
	 * @param className the className to set
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * 
	 * @param maxLimit the maxLimit to set
	 */
	public void setMaxLimit(Integer maxLimit) {
		this.maxLimit = maxLimit;
	}

	/**
	 * 
	 * @param isUseNative the isUseNative to set
	 */
	public void setIsUseNative(Character isUseNative) {
		this.isUseNative = isUseNative;
	}

	/**
	 * 
	 * @param isStackEnabled the isStackEnabled to set
	 */
	public void setIsStackEnabled(Character isStackEnabled) {
		this.isStackEnabled = isStackEnabled;
	}

	/**
	 * 
	 * @param isLoadEnabled the isLoadEnabled to set
	 */
	public void setIsLoadEnabled(Character isLoadEnabled) {
		this.isLoadEnabled = isLoadEnabled;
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
	 * @return the manager
	 */
	public String getManager() {
		return manager;
	}

	/**
	 * 
	 * @return the packageName
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * 
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * 
	 * @return the maxLimit
	 */
	public Integer getMaxLimit() {
		return maxLimit;
	}

	/**
	 * 
	 * @return the isUseNative
	 */
	public Character getIsUseNative() {
		return isUseNative;
	}

	/**
	 * 
	 * @return the isStackEnabled
	 */
	public Character getIsStackEnabled() {
		return isStackEnabled;
	}

	/**
	 * 
	 * @return the isLoadEnabled
	 */
	public Character getIsLoadEnabled() {
		return isLoadEnabled;
	}
	
}
