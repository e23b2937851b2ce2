/*
 * Serializable settings for one CRUD entry, keyed by apiCrudCode: a manager, a target package and
 * class name, a maximum limit and three Character flags. Lombok generates the getters, and each
 * setter stores its value unchecked and returns this for chaining.
 */
package net.alsazo.springboot.api.dto;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class ApiCrudDto implements Serializable {

	private static final long serialVersionUID = -2581979754361695282L;
	
	private String apiCrudCode;
	private String manager;
	private String packageName;
	private String className;
	/**
	 * Boxed Integer, so an unset limit reads as null rather than zero.
	 */
	private Integer maxLimit;
	/**
	 * The flags are Character values stored as given; no setter restricts which characters are
	 * accepted.
	 */
	private Character isUseNative;
	private Character isStackEnabled;
	private Character isLoadEnabled;
	
	public ApiCrudDto setApiCrudCode(String apiCrudCode) {
		this.apiCrudCode = apiCrudCode;
		return this;
	}

	public ApiCrudDto setManager(String manager) {
		this.manager = manager;
		return this;
	}

	public ApiCrudDto setPackageName(String packageName) {
		this.packageName = packageName;
		return this;
	}
	
	public ApiCrudDto setClassName(String className) {
		this.className = className;
		return this;
	}
	
	public ApiCrudDto setMaxLimit(Integer maxLimit) {
		this.maxLimit = maxLimit;
		return this;
	}
	
	public ApiCrudDto setIsUseNative(Character isUseNative) {
		this.isUseNative = isUseNative;
		return this;
	}

	public ApiCrudDto setIsStackEnabled(Character isStackEnabled) {
		this.isStackEnabled = isStackEnabled;
		return this;
	}
	
	public ApiCrudDto setIsLoadEnabled(Character isLoadEnabled) {
		this.isLoadEnabled = isLoadEnabled;
		return this;
	}
	
}
