/*
 * Maps one row of api_provider_request, which ties an API name to a package, class and function
 * with a parameter count, plus optional patterns, methods, consumes and produces text. The five
 * identifying fields are all key parts, so two functions of the same name in one class are told
 * apart by parameter count. A declared foreign key on apiName refers to ApiProvider and cascades
 * on delete and update. The transient apiProvider reference is left for callers to fill, and
 * equality ignores it and the optional text columns.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.Objects;

import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.ForeignKeyAction;

@Entity
@Table(
	name = "api_provider_request", indexes = {
		@Index(name = "idx_api_provider_request__api_provider", columnList = "api_name")
	}
)
@ForeignKeyEntity(
	name = "fk_api_provider_request__api_provider",
	referencedEntity = ApiProvider.class, 
	fieldJoins = {
		@ForeignKeyJoin(field = "apiName", referencedField = "apiName")
	}, 
	onDeleteAction = ForeignKeyAction.CASCADE, 
	onUpdateAction = ForeignKeyAction.CASCADE
)

public class ApiProviderRequest extends EntityAudit {

	@Id
	@Column(name = "api_name", nullable = false, length = 128)
	private String apiName;
	
	// No length is given, so the JPA default of 255 characters applies, unlike the 128 set for the
	// class and function names.
	@Id
	@Column(name = "package_name", nullable = false)
	private String packageName;
	
	@Id
	@Column(name = "class_name", nullable = false, length = 128)
	private String className;
	
	@Id
	@Column(name = "function_name", nullable = false, length = 128)
	private String functionName;
	
	// As an Integer it is null on a new instance until set, and equals compares it by value
	// through Objects.equals, never by reference.
	@Id
	@Column(name = "parameter_count", nullable = false)
	private Integer parameterCount;
	
	// Optional text of up to 1024 characters; the class stores it as one string and does no
	// splitting.
	@Column(name = "patterns", length = 1024)
	private String patterns;
	
	// methods, consumes and produces are all optional and fall back to the default length of 255.
	@Column(name = "methods")
	private String methods;
	
	@Column(name = "consumes")
	private String consumes;
	
	@Column(name = "produces")
	private String produces;

	@Transient
	private ApiProvider apiProvider;


	public ApiProviderRequest() {
		
	}
	
	// Sets the five key fields only. patterns, methods, consumes and produces stay null, which
	// their columns allow.
	public ApiProviderRequest(String apiName, String packageName, String className, String functionName, Integer parameterCount) {
		
		this.apiName 			= apiName;
		this.packageName 		= packageName;
		this.className 			= className;
		this.functionName 		= functionName;
		this.parameterCount 	= parameterCount;
	}
	
	// Hashes the five key fields in the same order that equals compares them, leaving out the
	// optional text columns and the transient reference.
	@Override
	public int hashCode() {
		return Objects.hash(apiName, packageName, className, functionName, parameterCount);
	}
	
	// Two requests match only when all five keys match. For example, the same function with
	// parameterCount 1 and with parameterCount 2 gives two unequal objects, even if every other
	// field is the same.
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ApiProviderRequest other = (ApiProviderRequest) obj;
		return 
			Objects.equals(apiName, other.apiName) &&
			Objects.equals(packageName, other.packageName) && 
			Objects.equals(className, other.className) &&
			Objects.equals(functionName, other.functionName) &&
			Objects.equals(parameterCount, other.parameterCount);
	}
	



	public void setApiName(String apiName) {
		this.apiName = apiName;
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
	public void setApiProvider(ApiProvider apiProvider) {
		this.apiProvider = apiProvider;
	}
	
	

	
	public String getApiName() {
		return apiName;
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
	public ApiProvider getApiProvider() {
		return apiProvider;
	}

}
