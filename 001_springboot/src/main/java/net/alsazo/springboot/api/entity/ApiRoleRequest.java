/*
 * Maps one row of api_role_request. Each row is keyed by a role code together with a package name,
 * class name, function name and parameter count, and it also holds descriptive patterns, methods,
 * consumes and produces strings. Those five key fields are all marked @Id, and equals and hashCode
 * compare exactly the same five values. The role code has its own index and is linked to ApiRole
 * through the ForeignKeyEntity annotation, with CASCADE declared for delete and update. The
 * apiRole reference is @Transient, so JPA never stores it.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.ForeignKeyAction;

@Entity
@Table(
	name = "api_role_request",
	indexes = 
	{
		@Index(name = "idx_api_role_request__api_role", columnList = "api_role_code")
	}
)
@ForeignKeyEntity(
	name				= "fk_api_role_request__api_role",
	referencedEntity	= ApiRole.class,
	fieldJoins			= @ForeignKeyJoin(field = "apiRoleCode", referencedField = "apiRoleCode"),
	onDeleteAction		= ForeignKeyAction.CASCADE,
	onUpdateAction		= ForeignKeyAction.CASCADE
)
public class ApiRoleRequest extends EntityAudit { 

	@Getter
	@Setter
	@Id
	@Column(name = "api_role_code", nullable = false, length = 64)
	private String apiRoleCode;
	
	// No length is given here, so JPA's default column length applies to this key column, unlike
	// the sized class and function name columns.
	@Getter
	@Setter
	@Id
	@Column(name = "package_name", nullable = false)
	private String packageName;
	
	@Getter
	@Setter
	@Id
	@Column(name = "class_name", nullable = false, length = 128)
	private String className;
	
	@Getter
	@Setter
	@Id
	@Column(name = "function_name", nullable = false, length = 128)
	private String functionName;
	
	// Because the count is part of the key, two entries with the same function name but different
	// counts are separate rows, while entries with equal counts collide.
	@Getter
	@Setter
	@Id
	@Column(name = "parameter_count", nullable = false)
	private Integer parameterCount;
	
	// This column is capped at 1024 characters, while methods, consumes and produces use the
	// default length, and none of the four is part of the key.
	@Getter
	@Setter
	@Column(name = "patterns", length = 1024)
	private String patterns;
	
	@Getter
	@Setter
	@Column(name = "methods")
	private String methods;
	
	@Getter
	@Setter
	@Column(name = "consumes")
	private String consumes;
	
	@Getter
	@Setter
	@Column(name = "produces")
	private String produces;
	
	@Getter
	@Setter
	@Transient
	private ApiRole apiRole;
	
	public ApiRoleRequest() {
	}
	
	// Sets only the five key fields, so the four descriptive strings start as null.
	public ApiRoleRequest(String apiRoleCode, String packageName, String className, String functionName, Integer parameterCount) {
		this.apiRoleCode	= apiRoleCode;
		this.packageName	= packageName;
		this.className		= className;
		this.functionName	= functionName;
		this.parameterCount	= parameterCount;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(apiRoleCode, packageName, className, functionName, parameterCount);
	}
	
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
		ApiRoleRequest other = (ApiRoleRequest) obj;
		return Objects.equals(apiRoleCode, other.apiRoleCode) && Objects.equals(packageName, other.packageName)
				&& Objects.equals(className, other.className) && Objects.equals(functionName, other.functionName)
				&& Objects.equals(parameterCount, other.parameterCount);
	}
	
}
