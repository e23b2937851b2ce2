/*
 * Snapshot row for one web request handler method, rebuilt by ApiHandler1 from RequestInfo
 * entries. Package, class, function name and parameter count identify the method, and role-request
 * rows that match no snapshot row are deleted. The remaining columns are comma-joined lists of URL
 * patterns, HTTP methods and media types.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import net.alsazo.springboot.annotation.ApiExclude;
import net.alsazo.springboot.entity.EntityBase;
import net.alsazo.springboot.generator.UUIDGenerator;

import org.hibernate.annotations.GenericGenerator;

@ApiExclude
@Entity
@Table(name = "api_item_request")
public class ApiItemRequest extends EntityBase {
	
	/**
	 * Generated surrogate key; overloads of one method differ only by parameterCount, and several
	 * URL mappings can give duplicate rows.
	 */
	@Id
	@GeneratedValue(generator = "UUIDGenerator")
	@GenericGenerator(name = "UUIDGenerator", type = UUIDGenerator.class)
	@Column(name = "item_id", unique = true, nullable = false, length = 64)
	private String itemId;
	
	@Column(name = "package_name", nullable = false)
	private String packageName;
	
	/**
	 * Simple class name after the bean name is split at its last dot; package_name holds the part
	 * before it, or "" if there is none.
	 */
	@Column(name = "class_name", nullable = false, length = 128)
	private String className;
	
	@Column(name = "function_name", nullable = false, length = 128)
	private String functionName;
	
	@Column(name = "parameter_count", nullable = false)
	private Integer parameterCount;
	
	/**
	 * ApiHandler1 cuts the joined pattern list to 1024 characters to fit this column, so a long
	 * list may end mid-pattern.
	 */
	@Column(name = "patterns", length = 1024)
	private String patterns;
	
	/**
	 * Comma-separated; an empty source list gives an empty string.
	 */
	@Column(name = "methods")
	private String methods;
	
	@Column(name = "consumes")
	private String consumes;
	
	@Column(name = "produces")
	private String produces;
	
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public void setParameterCount(Integer parameterCount) {
		this.parameterCount = parameterCount;
	}

	public void setPatterns(String patterns) {
		this.patterns = patterns;
	}

	public void setMethods(String methods) {
		this.methods = methods;
	}

	public void setConsumes(String consumes) {
		this.consumes = consumes;
	}

	public void setProduces(String produces) {
		this.produces = produces;
	}

	public String getItemId() {
		return itemId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getClassName() {
		return className;
	}

	public String getFunctionName() {
		return functionName;
	}

	public Integer getParameterCount() {
		return parameterCount;
	}

	public String getPatterns() {
		return patterns;
	}

	public String getMethods() {
		return methods;
	}

	public String getConsumes() {
		return consumes;
	}

	public String getProduces() {
		return produces;
	}
	
}
