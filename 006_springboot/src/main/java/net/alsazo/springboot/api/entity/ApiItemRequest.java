/*
 * JPA entity for table api_item_request, describing one function by package, class and function
 * name, its parameter count, and optional pattern, method, consume and produce strings. Unlike the
 * other entities in this package it extends EntityBase instead of EntityAudit. Like ApiItemCrud,
 * its id is produced on persist by the generator class named in the mapping.
 */
package net.alsazo.springboot.api.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import net.alsazo.springboot.entity.EntityBase;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "api_item_request")
public class ApiItemRequest extends EntityBase {

	/**
	 * Hibernate fills this id on persist through the named generator; the value must fit 64
	 * characters.
	 */
	@Id
    @GeneratedValue(generator = "UUIDGenerator")
    @GenericGenerator(name = "UUIDGenerator", strategy = "net.alsazo.springboot.generator.UUIDGenerator")
    @Column(name = "item_id", unique = true, nullable = false, length = 64)
	private String itemId;
	
	@Column(name = "package_name", nullable = false)
	private String packageName;
	
	/**
	 * The class name is capped at 128 characters here, while packageName gets JPA's default length
	 * of 255.
	 */
	@Column(name = "class_name", nullable = false, length = 128)
	private String className;
	
	@Column(name = "function_name", nullable = false, length = 128)
	private String functionName;
	
	/**
	 * Boxed Integer, null until set even though the column is declared not null.
	 */
	@Column(name = "parameter_count", nullable = false)
	private Integer parameterCount;
	
	/**
	 * Patterns may take up to 1024 characters, while methods, consumes and produces declare no
	 * length, so the default of 255 applies to each.
	 */
	@Column(name = "patterns", length = 1024)
	private String patterns;
	
	@Column(name = "methods")
	private String methods;
	
	@Column(name = "consumes")
	private String consumes;
	
	@Column(name = "produces")
	private String produces;
	
	public ApiItemRequest() { }
	
	/**
	 * Sets only the id; the four not-null columns still need their setters before saving.
	 */
	public ApiItemRequest(String itemId) {
		this.itemId = itemId;
	}
	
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
