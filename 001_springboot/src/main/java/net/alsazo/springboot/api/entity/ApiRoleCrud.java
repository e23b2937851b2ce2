/*
 * Maps the api_role_crud table, which links one ApiRole to one ApiCrud through the apiRoleCode and
 * apiCrudCode pair that forms its key. Each key column has its own index. Each is also declared as
 * a separate foreign key to its parent, with CASCADE as both the delete and the update action.
 * Equality and hashing rest on the two codes only.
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

@Getter
@Setter
@Entity
@Table(
	name = "api_role_crud",
	indexes = {
		@Index(name = "idx_api_role_crud__api_role", columnList = "api_role_code"),
		@Index(name = "idx_api_role_crud__api_crud", columnList = "api_crud_code")
	}
)
@ForeignKeyEntities({
	@ForeignKeyEntity(
		name = "fk_api_role_crud__api_role",
		referencedEntity = ApiRole.class,
		fieldJoins = { @ForeignKeyJoin(field = "apiRoleCode", referencedField = "apiRoleCode") },
		onDeleteAction = ForeignKeyAction.CASCADE,
		onUpdateAction = ForeignKeyAction.CASCADE
	),
	@ForeignKeyEntity(
		name = "fk_api_role_crud__api_crud",
		referencedEntity = ApiCrud.class,
		fieldJoins = { @ForeignKeyJoin(field = "apiCrudCode", referencedField = "apiCrudCode") },
		onDeleteAction = ForeignKeyAction.CASCADE,
		onUpdateAction = ForeignKeyAction.CASCADE
	)
})
public class ApiRoleCrud extends EntityAudit {

	public ApiRoleCrud() {}
	public ApiRoleCrud(String apiRoleCode, String apiCrudCode) {
		this.apiRoleCode = apiRoleCode;
		this.apiCrudCode = apiCrudCode;
	}
	
	// apiRoleCode is capped at 64 characters, the same as ApiRole's key column, while apiCrudCode
	// allows 128.
	@Id
	@Column(name = "api_role_code", nullable = false, length = 64)
	private String apiRoleCode;
	
	@Id
	@Column(name = "api_crud_code", nullable = false, length = 128)
	private String apiCrudCode;
	
	// The transient ApiRole and ApiCrud references are not persisted and are left out of equals
	// and hashCode.
	@Transient
	private ApiRole apiRole;
	
	@Transient
	private ApiCrud apiCrud;

	@Override
	public int hashCode() {
		return Objects.hash(apiRoleCode, apiCrudCode);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) 
			return true;
		if (obj == null) 
			return false;
		// Requires an exact class match, so a subclass instance with the same two codes is not
		// equal. Objects.equals treats two null codes as equal.
		if (getClass() != obj.getClass())
			return false;
		ApiRoleCrud other = (ApiRoleCrud) obj;
		return 
			Objects.equals(apiRoleCode, other.apiRoleCode) &&
			Objects.equals(apiCrudCode, other.apiCrudCode)
		;
	}

}
