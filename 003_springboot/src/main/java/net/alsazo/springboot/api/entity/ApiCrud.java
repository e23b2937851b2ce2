/*
 * Configuration row for one entity class exposed through CRUD. The row is keyed by a code and
 * names the class by manager, package and class name, the tuple that ApiHandler1.syncEntities uses
 * to prune rows whose class is no longer in the CRUD snapshot. It holds a row limit and three
 * one-character flags whose allowed values the code here does not fix.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import net.alsazo.springboot.annotation.ApiExclude;
import net.alsazo.springboot.annotation.Audit;
import net.alsazo.springboot.entity.EntityAudit;

@ApiExclude
@Audit
@Entity
@Table(name = "api_crud")
public class ApiCrud extends EntityAudit {
	
	/**
	 * Primary key, at most 128 characters; ApiCrudField rows point at it.
	 */
	@Id
	@Column(name = "api_crud_code", unique = true, nullable = false, length = 128)
	private String apiCrudCode;
	
	/**
	 * Matches the snapshot's manager field, where the default manager is an empty string, so a row
	 * for the default manager must use "" to survive pruning.
	 */
	@Column(name = "manager", nullable = false, length = 128)
	private String manager;
	
	@Column(name = "package_name", nullable = false)
	private String packageName;
	
	@Column(name = "class_name", nullable = false)
	private String className;
	
	@Column(name = "max_limit", nullable = false)
	private Integer maxLimit;
	
	@Column(name = "is_use_native", nullable = false)
	private Character isUseNative;
	
	@Column(name = "is_stack_enabled", nullable = false)
	private Character isStackEnabled;
	
	@Column(name = "is_load_enabled", nullable = false)
	private Character isLoadEnabled;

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
