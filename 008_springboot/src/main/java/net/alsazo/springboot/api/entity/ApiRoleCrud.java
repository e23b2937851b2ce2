/*
 * Maps one row of api_role_crud, linking a role code to a CRUD code. Both codes form the key, so a
 * role can hold each CRUD code only once, and each code is indexed on its own. Two declared
 * foreign keys point at ApiRole and ApiCrud, each cascading on delete and update, and
 * ForeignKeyEntities groups them because the class carries more than one. The transient apiRole
 * and apiCrud are filled by callers and never stored.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.Objects;

import net.alsazo.springboot.annotation.ForeignKeyEntities;
import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.ForeignKeyAction;

@Entity
@Table(
	name = "api_role_crud", indexes = {
		@Index(name = "idx_api_role_crud__api_role", columnList = "api_role_code"),
		@Index(name = "idx_api_role_crud__api_crud", columnList = "api_crud_code")
	}
)
@ForeignKeyEntities({
	@ForeignKeyEntity(
		name = "fk_api_role_crud__api_role",
		referencedEntity = ApiRole.class,
		fieldJoins = {
			@ForeignKeyJoin(field = "apiRoleCode", referencedField = "apiRoleCode")
		},
		onDeleteAction = ForeignKeyAction.CASCADE,
		onUpdateAction = ForeignKeyAction.CASCADE
	),
	@ForeignKeyEntity(
		name = "fk_api_role_crud__api_crud",
		referencedEntity = ApiCrud.class,
		fieldJoins = {
			@ForeignKeyJoin(field = "apiCrudCode", referencedField = "apiCrudCode")
		},
		onDeleteAction = ForeignKeyAction.CASCADE,
		onUpdateAction = ForeignKeyAction.CASCADE
	)
})
public class ApiRoleCrud extends EntityAudit {

	// At most 64 characters, matching the length of the key in ApiRole.
	@Id
	@Column(name = "api_role_code", nullable = false, length = 64)
	private String apiRoleCode;
	
	// At most 128 characters; this column is the join to ApiCrud.
	@Id
	@Column(name = "api_crud_code", nullable = false, length = 128)
	private String apiCrudCode;
	
	@Transient
	private ApiRole apiRole;
	
	@Transient
	private ApiCrud apiCrud;


	public ApiRoleCrud() {
		
	}
	
	public ApiRoleCrud(String apiRoleCode, String apiCrudCode) {
		this.apiRoleCode = apiRoleCode;
		this.apiCrudCode = apiCrudCode;
	}
	
	// Hashes the two codes only, in step with equals.
	@Override
	public int hashCode() {
		return Objects.hash(apiRoleCode, apiCrudCode);
	}
	
	// Checks for the same class, then matches both codes null-safely. ("r","c") equals another
	// ("r","c") whatever apiRole or apiCrud hold.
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
		ApiRoleCrud other = (ApiRoleCrud) obj;
		return 
			Objects.equals(apiRoleCode, other.apiRoleCode) &&
			Objects.equals(apiCrudCode, other.apiCrudCode);
	}
	



	public void setApiRoleCode(String apiRoleCode) {
		this.apiRoleCode = apiRoleCode;
	}
	public void setApiCrudCode(String apiCrudCode) {
		this.apiCrudCode = apiCrudCode;
	}
	
	public void setApiRole(ApiRole apiRole) {
		this.apiRole = apiRole;
	}
	public void setApiCrud(ApiCrud apiCrud) {
		this.apiCrud = apiCrud;
	}
	
	
	
	public String getApiRoleCode() {
		return apiRoleCode;
	}
	public String getApiCrudCode() {
		return apiCrudCode;
	}
	
	public ApiRole getApiRole() {
		return apiRole;
	}
	public ApiCrud getApiCrud() {
		return apiCrud;
	}
	
}
