/*
 * JPA entity for table api_crud, keyed by a code of up to 128 characters, recording a manager
 * name, a package and class name, a maximum limit and three one-character flags, all declared not
 * null. ApiCrudExclude, ApiCrudField and ApiProviderCrud rows point to it through apiCrudCode,
 * with cascading delete and update declared on their side.
 */
package net.alsazo.springboot.api.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import net.alsazo.springboot.entity.EntityAudit;

@Entity
@Table(name = "api_crud")
public class ApiCrud extends EntityAudit {

	@Id
    @Column(name = "api_crud_code", unique = true, nullable = false, length = 128)
	private String apiCrudCode;
	
	@Column(name = "manager", nullable = false, length = 128)
	private String manager;
	
	/**
	 * No length is given, so JPA's default length of 255 applies to the package and class name
	 * columns.
	 */
	@Column(name = "package_name", nullable = false)
	private String packageName;
	
	@Column(name = "class_name", nullable = false)
	private String className;
	
	/**
	 * Boxed Integer, so it is null until set even though the column is not null; nothing here
	 * checks its range.
	 */
	@Column(name = "max_limit", nullable = false)
	private Integer maxLimit;
	
	/**
	 * Unlike the active flags in ApiConnect and ApiProvider, these three flag columns declare no
	 * length; each field holds a single Character.
	 */
	@Column(name = "is_use_native", nullable = false)
	private Character isUseNative;

	@Column(name = "is_stack_enabled", nullable = false)
	private Character isStackEnabled;
	
	@Column(name = "is_load_enabled", nullable = false)
	private Character isLoadEnabled;
	
	public ApiCrud() { }
	
	/**
	 * Fills only the key; the seven other not-null columns stay null until their setters run.
	 */
	public ApiCrud(String apiCrudCode) {
		this.apiCrudCode = apiCrudCode;
	}
	
	public void setApiCrudCode(String apiCrudCode) {
		this.apiCrudCode = apiCrudCode;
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

	public String getApiCrudCode() {
		return apiCrudCode;
	}
	
	public String getManager() {
		return manager;
	}

	public String getPackageName() {
		return packageName;
	}
	
	public String getClassName() {
		return className;
	}
	
	public Integer getMaxLimit() {
		return maxLimit;
	}

	public Character getIsUseNative() {
		return isUseNative;
	}

	public Character getIsStackEnabled() {
		return isStackEnabled;
	}

	public Character getIsLoadEnabled() {
		return isLoadEnabled;
	}
	
}
