/*
 * Maps api_connect_role, which links a connect code to a provider name and gives that pair a role
 * code. The two @Id fields together form the key. The @ForeignKeyEntities annotation declares two
 * keys that cascade on delete and update: one to ApiConnect by apiConnectCode, and one to
 * ApiProvider by apiName. equals and hashCode use only that key pair.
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

import net.alsazo.springboot.annotation.ForeignKeyEntities;
import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.ForeignKeyAction;

@Entity
@Table(
	name = "api_connect_role",
	indexes = { @Index(name = "idx_api_connect_role__api_connect", columnList = "api_connect_code") }
)
@ForeignKeyEntities({ 
	@ForeignKeyEntity(
		name = "fk_api_connect_role__api_connect",
		referencedEntity = ApiConnect.class, 
		fieldJoins = { @ForeignKeyJoin(field = "apiConnectCode", referencedField = "apiConnectCode") }, 
		onDeleteAction = ForeignKeyAction.CASCADE,
		onUpdateAction = ForeignKeyAction.CASCADE
	),
	@ForeignKeyEntity(
		name = "fk_api_connect_role__api_provider",
		referencedEntity = ApiProvider.class, 
		fieldJoins = { @ForeignKeyJoin(field = "apiName", referencedField = "apiName") }, 
		onDeleteAction = ForeignKeyAction.CASCADE,
		onUpdateAction = ForeignKeyAction.CASCADE
	)
})
@Getter
@Setter
public class ApiConnectRole extends EntityAudit {
	
	@Id
	@Column(name = "api_connect_code", nullable = false, length = 64)
	private String apiConnectCode;
	
	@Id
	@Column(name = "api_name", nullable = false, length = 128)
	private String apiName;
	
	@Column(name = "api_role_code", nullable = false, length = 64)
	private String apiRoleCode;
	
	// Not mapped to a column; it holds a related ApiConnect in memory only and is left out of
	// equals and hashCode.
	@Transient
	private ApiConnect apiConnect;
	
	@Transient
	private ApiProvider apiProvider;

	public ApiConnectRole() {
		
	}
	
	public ApiConnectRole(String apiConnectCode, String apiName) {
		this.apiConnectCode	= apiConnectCode;
		this.apiName 		= apiName;
	}
	
	// Hashes the same two fields that equals compares, so roles that are equal share a hash code.
	@Override
	public int hashCode() {
		return Objects.hash(apiConnectCode, apiName);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ApiConnectRole other = (ApiConnectRole) obj;
		// Example: two roles built as ("C1", "api") are equal even if their apiRoleCode values
		// differ; a null in either field matches only a null.
		return Objects.equals(apiConnectCode, other.apiConnectCode) && Objects.equals(apiName, other.apiName);
	}
	
}
