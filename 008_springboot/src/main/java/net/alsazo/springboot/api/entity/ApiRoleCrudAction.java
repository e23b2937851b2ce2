/*
 * Maps one row of api_role_crud_action, which attaches one action to a role and CRUD pair. The
 * role code, CRUD code and action together form the key. The first two also carry the declared
 * foreign key to ApiRoleCrud, which cascades on delete and update, and share an index. The class
 * follows the same layout as ApiProviderCrudAction, with the role code in place of the API name.
 * Three transient references, to the pair, the role and the CRUD entry, are filled by callers and
 * never stored.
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
	name = "api_role_crud_action", indexes = {
		@Index(name = "idx_api_role_crud_action__api_role_crud", columnList = "api_role_code,api_crud_code")
	}
)
@ForeignKeyEntity(
	name = "fk_api_role_crud_action__api_role_crud",
	referencedEntity = ApiRoleCrud.class,
	fieldJoins = {
		@ForeignKeyJoin(field = "apiRoleCode", referencedField = "apiRoleCode"),
		@ForeignKeyJoin(field = "apiCrudCode", referencedField = "apiCrudCode")
	},
	onDeleteAction = ForeignKeyAction.CASCADE,
	onUpdateAction = ForeignKeyAction.CASCADE
)
public class ApiRoleCrudAction extends EntityAudit {

	@Id
	@Column(name = "api_role_code", nullable = false, length = 64)
	private String apiRoleCode;
	
	@Id
	@Column(name = "api_crud_code", nullable = false, length = 128)
	private String apiCrudCode;
	
	// Third key part, so a role and CRUD pair can have many rows, one for each distinct action of
	// up to 32 characters.
	@Id
	@Column(name = "action", nullable = false, length = 32)
	private String action;
	
	// Transient like apiRole and apiCrud below: JPA ignores them, and nothing in this class keeps
	// them consistent with the key fields.
	@Transient
	private ApiRoleCrud apiRoleCrud;
	
	@Transient
	private ApiRole apiRole;
	
	@Transient
	private ApiCrud apiCrud;


	public ApiRoleCrudAction() {
		
	}
	
	public ApiRoleCrudAction(String apiRoleCode, String apiCrudCode, String action) {
		this.apiRoleCode 	= apiRoleCode;
		this.apiCrudCode 	= apiCrudCode;
		this.action 		= action;
	}
	
	// Hashes the three key strings, so changing any of them while the object sits in a hash set or
	// map leaves it stored under its old hash.
	@Override
	public int hashCode() {
		return Objects.hash(apiRoleCode, apiCrudCode, action);
	}
	
	// Requires an exact class match, then compares all three keys null-safely. ("r","c","x") and
	// ("r","c","y") are different rows and unequal objects.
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
		ApiRoleCrudAction other = (ApiRoleCrudAction) obj;
		return 
			Objects.equals(apiRoleCode, other.apiRoleCode) &&
			Objects.equals(apiCrudCode, other.apiCrudCode) &&
			Objects.equals(action, other.action);
	}
	



	public void setApiRoleCode(String apiRoleCode) {
		this.apiRoleCode = apiRoleCode;
	}
	public void setApiCrudCode(String apiCrudCode) {
		this.apiCrudCode = apiCrudCode;
	}
	public void setAction(String action) {
		this.action = action;
	}
	
	public void setApiRoleCrud(ApiRoleCrud apiRoleCrud) {
		this.apiRoleCrud = apiRoleCrud;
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
	public String getAction() {
		return action;
	}
	
	public ApiRoleCrud getApiRoleCrud() {
		return apiRoleCrud;
	}
	public ApiRole getApiRole() {
		return apiRole;
	}
	public ApiCrud getApiCrud() {
		return apiCrud;
	}
	
}
