/*
 * Records one request mapping allowed for an API role, identified by package, class and function
 * names and a parameter count, with patterns, methods, consumes and produces stored as plain
 * strings. Setters keep values unchanged and return this. The linked apiRole object is set
 * separately and not checked against apiRoleCode.
 */
package net.alsazo.springboot.api.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

public class ApiRoleRequestDto implements Serializable {

	private static final long serialVersionUID = 3729017471332084235L;

	@Getter
	private String apiRoleCode;
	
	@Getter
	private String packageName;
	
	@Getter
	private String className;
	
	@Getter
	private String functionName;
	
	/**
	 * Boxed Integer, so null marks an unset count, and unboxing it to int without a check would
	 * throw NullPointerException.
	 */
	@Getter
	private Integer parameterCount;
	
	/**
	 * This field through apiRole are marked CompareIgnore, while the five identifying fields above
	 * are not.
	 */
	@Getter
	@CompareIgnore
	private String patterns;
	
	@Getter
	@CompareIgnore
	private String methods;
	
	@Getter
	@CompareIgnore
	private String consumes;
	
	@Getter
	@CompareIgnore
	private String produces;
	
	@Getter
	@CompareIgnore
	private ApiRoleDto apiRole;

	public ApiRoleRequestDto setApiRoleCode(String apiRoleCode) {
		this.apiRoleCode = apiRoleCode;
		return this;
	}
	
	public ApiRoleRequestDto setPackageName(String packageName) {
		this.packageName = packageName;
		return this;
	}
	
	public ApiRoleRequestDto setClassName(String className) {
		this.className = className;
		return this;
	}
	
	public ApiRoleRequestDto setFunctionName(String functionName) {
		this.functionName = functionName;
		return this;
	}
	
	public ApiRoleRequestDto setParameterCount(Integer parameterCount) {
		this.parameterCount = parameterCount;
		return this;
	}
	
	public ApiRoleRequestDto setPatterns(String patterns) {
		this.patterns = patterns;
		return this;
	}
	
	public ApiRoleRequestDto setMethods(String methods) {
		this.methods = methods;
		return this;
	}
	
	public ApiRoleRequestDto setConsumes(String consumes) {
		this.consumes = consumes;
		return this;
	}
	
	public ApiRoleRequestDto setProduces(String produces) {
		this.produces = produces;
		return this;
	}
	
	public ApiRoleRequestDto setApiRole(ApiRoleDto apiRole) {
		this.apiRole = apiRole;
		return this;
	}
	
}
