/*
 * Records one request mapping of an API provider, identified by package, class and function names
 * plus a parameter count, with pattern, method, consumes and produces details kept as single
 * strings. Setters store each value unchanged and return this for chaining. apiProvider is held
 * separately and is not synced with apiName.
 */
package net.alsazo.springboot.api.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

public class ApiProviderRequestDto implements Serializable {

	private static final long serialVersionUID = -1328580800451043785L;

	@Getter
	private String apiName;
	
	@Getter
	private String packageName;
	
	@Getter
	private String className;
	
	@Getter
	private String functionName;
	
	/**
	 * Boxed Integer, so an unset count stays null instead of zero.
	 */
	@Getter
	private Integer parameterCount;
	
	/**
	 * This and the three strings below each hold their data as one String, and no splitting or
	 * parsing happens in this class. All four, like apiProvider, are marked CompareIgnore, whereas
	 * the identifying fields above are not.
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
	private ApiProviderDto apiProvider;
	
	public ApiProviderRequestDto setApiName(String apiName) {
		this.apiName = apiName;
		return this;
	}
	
	public ApiProviderRequestDto setPackageName(String packageName) {
		this.packageName = packageName;
		return this;
	}
	
	public ApiProviderRequestDto setClassName(String className) {
		this.className = className;
		return this;
	}
	
	public ApiProviderRequestDto setFunctionName(String functionName) {
		this.functionName = functionName;
		return this;
	}
	
	public ApiProviderRequestDto setParameterCount(Integer parameterCount) {
		this.parameterCount = parameterCount;
		return this;
	}
	
	public ApiProviderRequestDto setPatterns(String patterns) {
		this.patterns = patterns;
		return this;
	}
	
	public ApiProviderRequestDto setMethods(String methods) {
		this.methods = methods;
		return this;
	}
	
	public ApiProviderRequestDto setConsumes(String consumes) {
		this.consumes = consumes;
		return this;
	}
	
	public ApiProviderRequestDto setProduces(String produces) {
		this.produces = produces;
		return this;
	}
	
	public ApiProviderRequestDto setApiProvider(ApiProviderDto apiProvider) {
		this.apiProvider = apiProvider;
		return this;
	}
	
}
