/*
 * Maps the api_provider_request table, with one row per function of a provider, identified by
 * package, class, function name and parameter count. The five key fields are plain columns
 * compared by equals and hashCode. The four descriptive string columns are nullable and take no
 * part in identity. The lazy apiProvider reference reads api_name read-only, and its foreign key
 * removes these rows when the provider row is deleted.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Objects;

import net.alsazo.springboot.annotation.ApiExclude;
import net.alsazo.springboot.annotation.Audit;
import net.alsazo.springboot.entity.EntityAudit;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@ApiExclude
@Audit
@Entity
@Table(name = "api_provider_request")
public class ApiProviderRequest extends EntityAudit {

	@Id
	@Column(name = "api_name", nullable = false, length = 128)
	private String apiName;

	/**
	 * Declared without a length, so the JPA default of 255 applies, unlike the 128-character key
	 * columns around it.
	 */
	@Id
	@Column(name = "package_name", nullable = false)
	private String packageName;
	
	@Id
	@Column(name = "class_name", nullable = false, length = 128)
	private String className;
	
	@Id
	@Column(name = "function_name", nullable = false, length = 128)
	private String functionName;
	
	/**
	 * Keeps overloads apart: the same class and function with parameter counts 1 and 2 give two
	 * distinct keys. It is a boxed Integer, so an unset value is null rather than 0.
	 */
	@Id
	@Column(name = "parameter_count", nullable = false)
	private Integer parameterCount;

	/**
	 * Non-key columns start here and are all nullable; patterns allows 1024 characters, and the
	 * other three use the default length.
	 */
	@Column(name = "patterns", length = 1024)
	private String patterns;
	
	@Column(name = "methods")
	private String methods;
	
	@Column(name = "consumes")
	private String consumes;
	
	@Column(name = "produces")
	private String produces;
	
	@OnDelete(action = OnDeleteAction.CASCADE)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(
		name = "api_name", 
		nullable = false,
		insertable = false, updatable = false,
		foreignKey = @ForeignKey(name = "fk_api_provider_request__api_provider")
	)
	private ApiProvider apiProvider;
	
	/**
	 * Hashes all five key fields; the descriptive columns are left out, so updating them keeps the
	 * hash stable.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(apiName, className, functionName, packageName, parameterCount);
	}

	/**
	 * Equal when the runtime class and all five key values match; e.g. two rows that differ only
	 * in produces compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ApiProviderRequest other = (ApiProviderRequest) obj;
		return Objects.equals(apiName, other.apiName) && Objects.equals(className, other.className)
				&& Objects.equals(functionName, other.functionName)
				&& Objects.equals(packageName, other.packageName)
				&& Objects.equals(parameterCount, other.parameterCount);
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
