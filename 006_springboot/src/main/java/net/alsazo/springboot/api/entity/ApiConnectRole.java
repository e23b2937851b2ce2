/*
 * JPA entity for table api_connect_role, with one row per pair of an ApiConnect code and an
 * ApiProvider name, carrying the role code that applies to that pair. The pair is the identity:
 * both fields are marked @Id, and equals and hashCode compare only those two, so the role code and
 * the linked objects never affect equality. The ApiConnect and ApiProvider references are
 * transient, kept only in memory and filled by callers through setters. The ties to the parent
 * tables are described by the project's foreign-key annotations rather than by JPA relationships.
 */
package net.alsazo.springboot.api.entity;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Transient;

import net.alsazo.springboot.annotation.ForeignKeyEntities;
import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.ForeignKeyAction;

/**
 * The index on api_connect_code serves lookups of all roles for one connect code; no separate
 * index on api_name is declared here.
 */
@Entity
@Table(
	name = "api_connect_role",
	indexes = {
		@Index(
			name = "idx_api_connect_role__api_connect",
			columnList = "api_connect_code"
		)
	}
)
@ForeignKeyEntities({
	// Both foreign keys are declared with CASCADE, so deleting or rekeying an api_connect or
	// api_provider row is meant to carry through to the role rows that name it.
	@ForeignKeyEntity(
		name = "fk_api_connect_role__api_connect",
		referencedEntity = ApiConnect.class,
		fieldJoins = @ForeignKeyJoin(field = "apiConnectCode", referencedField = "apiConnectCode"),
		onDeleteAction = ForeignKeyAction.CASCADE,
		onUpdateAction = ForeignKeyAction.CASCADE
	),
	@ForeignKeyEntity(
		name = "fk_api_connect_role__api_provider",
		referencedEntity = ApiProvider.class,
		fieldJoins = @ForeignKeyJoin(field = "apiName", referencedField = "apiName"),
		onDeleteAction = ForeignKeyAction.CASCADE,
		onUpdateAction = ForeignKeyAction.CASCADE
	)
})
public class ApiConnectRole extends EntityAudit {

	@Id
    @Column(name = "api_connect_code", nullable = false, length = 64)
	private String apiConnectCode;
	
	@Id
    @Column(name = "api_name", nullable = false, length = 128)
	private String apiName;
	
	// Required non-key column; changing it does not change the row's identity or its equality with
	// other instances.
	@Column(name = "api_role_code", nullable = false, length = 64)
	private String apiRoleCode;
	
	// Not persisted, so after loading it stays null until a caller sets it.
	@Transient
	private ApiConnect apiConnect;
	
	@Transient
	private ApiProvider apiProvider;
	
	public ApiConnectRole() { }

	public ApiConnectRole(String apiConnectCode, String apiName) {
		this.apiConnectCode = apiConnectCode;
		this.apiName = apiName;
	}
	
	@Override
	public int hashCode() {
		// Null key parts hash as 0, so an instance from the no-argument constructor still hashes
		// without error; the hash changes once a key setter runs, so keys should not change while
		// the object sits in a HashSet or HashMap.
		return Objects.hash(apiConnectCode, apiName);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requiring an exact class match means an instance of a subclass never equals an instance
		// of this class, even when the keys match.
		if (getClass() != obj.getClass())
			return false;
		ApiConnectRole other = (ApiConnectRole) obj;
		return Objects.equals(apiConnectCode, other.apiConnectCode) && Objects.equals(apiName, other.apiName);
	}
	
	public void setApiConnectCode(String apiConnectCode) {
		this.apiConnectCode = apiConnectCode;
	}
	
	public void setApiName(String apiName) {
		this.apiName = apiName;
	}
	
	public void setApiRoleCode(String apiRoleCode) {
		this.apiRoleCode = apiRoleCode;
	}

	public void setApiConnect(ApiConnect apiConnect) {
		this.apiConnect = apiConnect;
	}

	public void setApiProvider(ApiProvider apiProvider) {
		this.apiProvider = apiProvider;
	}

	public String getApiConnectCode() {
		return apiConnectCode;
	}
	
	public String getApiName() {
		return apiName;
	}
	
	public String getApiRoleCode() {
		return apiRoleCode;
	}

	public ApiConnect getApiConnect() {
		return apiConnect;
	}

	public ApiProvider getApiProvider() {
		return apiProvider;
	}
	
}
