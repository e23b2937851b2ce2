/*
 * Serializable description of a CRUD item: an item id plus the manager, package and class names.
 * Lombok generates the getters, and the setters return this for chaining.
 */
package net.alsazo.springboot.api.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

@Getter
public class ApiItemCrudDto implements Serializable {

	private static final long serialVersionUID = 5169496711493881679L;
	
	/**
	 * Marked CompareIgnore, unlike the manager, package and class names that follow.
	 */
	@CompareIgnore
	private String itemId;
	
	private String manager;
	
	private String packageName;
	
	private String className;

	public ApiItemCrudDto setItemId(String itemId) {
		this.itemId = itemId;
		return this;
	}

	public ApiItemCrudDto setManager(String manager) {
		this.manager = manager;
		return this;
	}

	public ApiItemCrudDto setPackageName(String packageName) {
		this.packageName = packageName;
		return this;
	}

	public ApiItemCrudDto setClassName(String className) {
		this.className = className;
		return this;
	}
	
}
