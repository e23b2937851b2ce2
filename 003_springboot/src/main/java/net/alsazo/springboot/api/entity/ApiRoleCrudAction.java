/*
 * Maps the api_role_crud_action table, which grants one action to a role for a CRUD code under the
 * key (api_role_code, api_crud_code, action). The three String key fields write the columns, and
 * the three lazy references reuse them read-only. One reference points at the ApiRoleCrud pairing
 * through both columns, and the others point at ApiRole and ApiCrud alone. Deleting any of these
 * parents cascades to the action rows through its foreign key.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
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
@Table(name = "api_role_crud_action")
public class ApiRoleCrudAction extends EntityAudit {

	@Id
	@Column(name = "api_role_code", nullable = false, length = 64)
	private String apiRoleCode;
	
	@Id
	@Column(name = "api_crud_code", nullable = false, length = 128)
	private String apiCrudCode;
	
	@Id
	@Column(name = "action", nullable = false, length = 32)
	private String action;

	/**
	 * Named apiCrudRole but typed ApiRoleCrud. Its two join columns map to that entity's key
	 * columns, so an action row needs an existing role and CRUD pairing with the same codes.
	 */
	@OnDelete(action = OnDeleteAction.CASCADE)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns(
		value = {
			@JoinColumn(
				name = "api_role_code", referencedColumnName = "api_role_code",
				nullable = false,
				insertable = false, updatable = false
			),
			@JoinColumn(
					name = "api_crud_code", referencedColumnName = "api_crud_code",
					nullable = false,
					insertable = false, updatable = false
			)
		},
		foreignKey = @ForeignKey(name = "fk_api_role_crud_action__api_crud_role")
	)
	private ApiRoleCrud apiCrudRole;
	
	/**
	 * Reads the same api_role_code column as the composite reference above and adds a direct
	 * foreign key to the role.
	 */
	@OnDelete(action = OnDeleteAction.CASCADE)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(
		name = "api_role_code", 
		nullable = false,
		insertable = false, updatable = false,
		foreignKey = @ForeignKey(name = "fk_api_role_crud_action__api_role")
	)
	private ApiRole apiRole;
	
	@OnDelete(action = OnDeleteAction.CASCADE)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(
		name = "api_crud_code", 
		nullable = false,
		insertable = false, updatable = false,
		foreignKey = @ForeignKey(name = "fk_api_role_crud_action__api_crud")
	)
	private ApiCrud apiCrud;
	
	/**
	 * Uses the same three fields as equals, so instances with equal keys hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(action, apiCrudCode, apiRoleCode);
	}

	/**
	 * Equal when the runtime class and all three key strings match; e.g. one role and CRUD code
	 * with two different actions give two unequal instances.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ApiRoleCrudAction other = (ApiRoleCrudAction) obj;
		return Objects.equals(action, other.action) && Objects.equals(apiCrudCode, other.apiCrudCode)
				&& Objects.equals(apiRoleCode, other.apiRoleCode);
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
	
	public void setApiCrudRole(ApiRoleCrud apiCrudRole) {
		this.apiCrudRole = apiCrudRole;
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

	public ApiRoleCrud getApiCrudRole() {
		return apiCrudRole;
	}
	
	public ApiRole getApiRole() {
		return apiRole;
	}

	public ApiCrud getApiCrud() {
		return apiCrud;
	}
	
}
