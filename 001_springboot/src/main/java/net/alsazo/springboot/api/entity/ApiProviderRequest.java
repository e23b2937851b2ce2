/*
 * Maps the api_provider_request table, where each row names a function under an API name by
 * package, class, function name and parameter count. Each row also carries four free-text columns:
 * patterns, methods, consumes and produces. With the five-column key, two same-named functions
 * with different parameter counts get separate rows, but two with the same count share one key.
 * Only apiName is declared as a foreign key to ApiProvider, with CASCADE on delete and update, and
 * equals and hashCode use all five key fields.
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

@Getter
@Setter
@Entity
@Table(
	name = "api_provider_request",
	indexes = {
		@Index(name = "idx_api_provider_request__api_provider", columnList = "api_name")
	}
)
@ForeignKeyEntity(
	name = "fk_api_provider_request__api_provider",
	referencedEntity = ApiProvider.class,
	fieldJoins = { @ForeignKeyJoin(field = "apiName", referencedField = "apiName") },
	onDeleteAction = ForeignKeyAction.CASCADE,
	onUpdateAction = ForeignKeyAction.CASCADE
)
public class ApiProviderRequest extends EntityAudit {

	public ApiProviderRequest() {}
	// Fills only the five key parts; patterns, methods, consumes and produces stay null, which
	// their nullable columns allow.
	public ApiProviderRequest(final String apiName, final String packageName, final String className, final String functionName, final Integer parameterCount) {
		this.apiName = apiName;
		this.packageName = packageName;
		this.className = className;
		this.functionName = functionName;
		this.parameterCount = parameterCount;
	}
	
	@Id
	@Column(name = "api_name", nullable = false, length = 128)
	private String apiName;
	
	// No length is given, so JPA's default of 255 characters applies here, as it does for methods,
	// consumes and produces.
	@Id
	@Column(name = "package_name", nullable = false)
	private String packageName;
	
	@Id
	@Column(name = "class_name", nullable = false, length = 128)
	private String className;
	
	@Id
	@Column(name = "function_name", nullable = false, length = 128)
	private String functionName;
	
	@Id
	@Column(name = "parameter_count", nullable = false)
	private Integer parameterCount;
	
	// patterns is the one text column widened to 1024 characters.
	@Column(name = "patterns", length = 1024)
	private String patterns;
	
	@Column(name = "methods")
	private String methods;
	
	@Column(name = "consumes")
	private String consumes;
	
	@Column(name = "produces")
	private String produces;
	
	@Transient
	private ApiProvider apiProvider;

	// Uses all five key fields, so the same function recorded with parameterCount 1 and with 2
	// gives two unequal rows.
	@Override
	public int hashCode() {
		return Objects.hash(apiName, packageName, className, functionName, parameterCount);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) 
			return true;
		if (obj == null) 
			return false;
		if (getClass() != obj.getClass())
			return false;
		ApiProviderRequest other = (ApiProviderRequest) obj;
		return 
			Objects.equals(apiName, other.apiName) &&
			Objects.equals(packageName, other.packageName) &&
			Objects.equals(className, other.className) &&
			Objects.equals(functionName, other.functionName) &&
			Objects.equals(parameterCount, other.parameterCount)
		;
	}

}
