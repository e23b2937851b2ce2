/*
 * Maps the api_role_request table, keyed by five columns: role code, package name, class name,
 * function name and parameter count. Each row also carries optional strings for patterns, methods,
 * consumes and produces. equals and hashCode use exactly those five key fields and nothing else.
 * The apiRole association reads api_role_code but never writes it, so the role is set through
 * apiRoleCode.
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
@Table(
	name = "api_role_request"
)
@SuppressWarnings("serial")
public class ApiRoleRequest extends EntityAudit {
	
	/**
	 * This field is part of the composite key and is also the column the read-only apiRole
	 * association joins on.
	 */
	@Id
	@Column(name = "api_role_code", nullable = false, length = 64)
	private String apiRoleCode;
	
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
	 * Because the count is part of the key, two functions with the same name but different
	 * parameter counts in the same class get separate rows.
	 */
	@Id
	@Column(name = "parameter_count", nullable = false)
	private Integer parameterCount;
	
	/**
	 * Only patterns has an explicit length of 1024. methods, consumes and produces use the JPA
	 * default length of 255, and all four may be null.
	 */
	@Column(name = "patterns", length = 1024)
	private String patterns;
	
	@Column(name = "methods")
	private String methods;
	
	@Column(name = "consumes")
	private String consumes;
	
	@Column(name = "produces")
	private String produces;
	
	/**
	 * This association is read-only, so calling setApiRole alone leaves the stored api_role_code
	 * unchanged. Use setApiRoleCode to change the role.
	 */
	@OnDelete(action = OnDeleteAction.CASCADE)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(
		name = "api_role_code",
		nullable = false,
		insertable = false,
		updatable = false,
		foreignKey = @ForeignKey(
			name = "fk_api_role_request__api_role"
		)
	)
	private ApiRole apiRole;

	
	@Override
	public int hashCode() {
		// The hash covers the same five key fields that equals compares, so equal instances always
		// hash alike. Objects.hash accepts null fields.
		return Objects.hash(apiRoleCode, className, functionName, packageName, parameterCount);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The classes must match exactly, so an instance of any subclass never equals an instance
		// of this class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ApiRoleRequest other = (ApiRoleRequest) obj;
		// Only key fields are compared. For example, two rows with the same role, package, class,
		// function and a count of 2 are equal even when their patterns or methods differ.
		return Objects.equals(apiRoleCode, other.apiRoleCode) && Objects.equals(className, other.className)
				&& Objects.equals(functionName, other.functionName) && Objects.equals(packageName, other.packageName)
				&& Objects.equals(parameterCount, other.parameterCount);
	}
	
	public void setApiRoleCode(String apiRoleCode) {
		this.apiRoleCode = apiRoleCode;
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

	public void setApiRole(ApiRole apiRole) {
		this.apiRole = apiRole;
	}

	
	public String getApiRoleCode() {
		return apiRoleCode;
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
	
	public ApiRole getApiRole() {
		return apiRole;
	}

}
