/*
 * Maps one row of api_role_request, tying a role (apiRoleCode) to a handler method described by
 * package, class, method name and parameter count, plus request-mapping details stored as strings:
 * patterns, methods, consumes and produces. Those five identifying fields are all marked @Id, and
 * equals and hashCode use exactly these five, so two instances naming the same role and method
 * compare equal even when their mapping strings differ. A cascading foreign key on apiRoleCode,
 * backed by an index on that column, ties each row to ApiRole. apiRole is a transient holder
 * filled by callers.
 */
package net.alsazo.springboot.api.entity;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Transient;

import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.ForeignKeyAction;

@Entity
@Table(
	name 		= "api_role_request",
	indexes = {
		@Index(
			name = "idx_api_role_request__api_role",
			columnList = "api_role_code"
		)
	}
)
@ForeignKeyEntity(
	name 	= "fk_api_role_request__api_role",
	referencedEntity 	= ApiRole.class,
	fieldJoins 	= @ForeignKeyJoin(field = "apiRoleCode", referencedField = "apiRoleCode"),
	onDeleteAction = ForeignKeyAction.CASCADE, 
	onUpdateAction = ForeignKeyAction.CASCADE
)
public class ApiRoleRequest extends EntityAudit {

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
	
	// Counting parameters lets overloads of one method name in one class be stored as separate
	// rows, for example two rows identical except for parameterCount 1 and 2.
	@Id
	@Column(name = "parameter_count", nullable = false)
	private Integer parameterCount;
	
	// Only patterns has an explicit length (1024); methods, consumes and produces, like
	// packageName, use the provider's default column length.
	@Column(name = "patterns", length = 1024)
	private String patterns;
	
	@Column(name = "methods")
	private String methods;
	
	@Column(name = "consumes")
	private String consumes;
	
	@Column(name = "produces")
	private String produces;
	
	@Transient
	private ApiRole apiRole;
	
	public ApiRoleRequest() {}
	
	// Sets only the five key fields; the four mapping strings stay null until set, which suits
	// instances used only for comparison through equals or hashCode.
	public ApiRoleRequest(String apiRoleCode, String packageName, String className, String functionName, Integer parameterCount) {
		this.apiRoleCode 	= apiRoleCode;
		this.packageName 	= packageName;
		this.className 		= className;
		this.functionName 	= functionName;
		this.parameterCount = parameterCount;
	}
	
	// Objects.hash tolerates null fields, so a partly filled key still hashes; since the key
	// fields have setters, changing one after the instance is stored as a HashSet element or
	// HashMap key leaves it unfindable there.
	@Override
	public int hashCode() {
		return Objects.hash(apiRoleCode, packageName, className, functionName, parameterCount);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ApiRoleRequest other = (ApiRoleRequest) obj;
		return 
			Objects.equals(apiRoleCode, other.apiRoleCode) &&
			Objects.equals(packageName, other.packageName) && 
			Objects.equals(className, other.className) &&
			Objects.equals(functionName, other.functionName) && 
			Objects.equals(parameterCount, other.parameterCount);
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
