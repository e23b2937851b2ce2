/*
 * Serializable description of one request-handling item: where its handler lives (package, class,
 * function and parameter count) and its request-mapping strings. Lombok generates the getters, and
 * every setter stores its value unchecked and returns this for chaining.
 */
package net.alsazo.springboot.api.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

@Getter
public class ApiItemRequestDto implements Serializable {

	private static final long serialVersionUID = -7409754292608069365L;
	
	/**
	 * Marked CompareIgnore, as are the mapping strings below; the location fields and
	 * parameterCount are not.
	 */
	@CompareIgnore
	private String itemId;
	
	private String packageName;
	
	private String className;
	
	private String functionName;
	
	/**
	 * Boxed Integer, so an unset count reads as null, which is distinct from a method that takes
	 * zero parameters.
	 */
	private Integer parameterCount;
	
	/**
	 * The patterns, methods, consumes and produces values are each kept as one plain String; no
	 * setter splits or validates them.
	 */
	@CompareIgnore
	private String patterns;
	
	@CompareIgnore
	private String methods;
	
	@CompareIgnore
	private String consumes;
	
	@CompareIgnore
	private String produces;

	public ApiItemRequestDto setItemId(String itemId) {
		this.itemId = itemId;
		return this;
	}

	public ApiItemRequestDto setPackageName(String packageName) {
		this.packageName = packageName;
		return this;
	}

	public ApiItemRequestDto setClassName(String className) {
		this.className = className;
		return this;
	}

	public ApiItemRequestDto setFunctionName(String functionName) {
		this.functionName = functionName;
		return this;
	}

	public ApiItemRequestDto setParameterCount(Integer parameterCount) {
		this.parameterCount = parameterCount;
		return this;
	}

	public ApiItemRequestDto setPatterns(String patterns) {
		this.patterns = patterns;
		return this;
	}

	public ApiItemRequestDto setMethods(String methods) {
		this.methods = methods;
		return this;
	}

	public ApiItemRequestDto setConsumes(String consumes) {
		this.consumes = consumes;
		return this;
	}

	public ApiItemRequestDto setProduces(String produces) {
		this.produces = produces;
		return this;
	}
	
}
