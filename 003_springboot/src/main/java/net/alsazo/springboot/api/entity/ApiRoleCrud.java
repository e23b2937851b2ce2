/*
 * Maps the api_role_crud table, which pairs an ApiRole with an ApiCrud under the key
 * (api_role_code, api_crud_code). The String key fields write both columns. The lazy apiRole and
 * apiCrud references read the same columns only for navigation, so setting them alone leaves the
 * stored key unchanged. Each foreign key cascades in the database, removing the pairing when its
 * role or CRUD row is deleted.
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
@Table(name = "api_role_crud")
public class ApiRoleCrud extends EntityAudit {

	/**
	 * Length 64 matches api_role_code in ApiRole, the column this one references.
	 */
	@Id
	@Column(name = "api_role_code", nullable = false, length = 64)
	private String apiRoleCode;
	
	@Id
	@Column(name = "api_crud_code", nullable = false, length = 128)
	private String apiCrudCode;
	
	@OnDelete(action = OnDeleteAction.CASCADE)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(
		name = "api_role_code", 
		nullable = false,
		insertable = false, updatable = false,
		foreignKey = @ForeignKey(name = "fk_api_role_crud__api_role")
	)
	private ApiRole apiRole;
	
	@OnDelete(action = OnDeleteAction.CASCADE)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(
		name = "api_crud_code", 
		nullable = false,
		insertable = false, updatable = false,
		foreignKey = @ForeignKey(name = "fk_api_role_crud__api_crud")
	)
	private ApiCrud apiCrud;

	/**
	 * Hashes only the two key codes, consistent with equals, so the associations and inherited
	 * fields never change the hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(apiCrudCode, apiRoleCode);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ApiRoleCrud other = (ApiRoleCrud) obj;
		return Objects.equals(apiCrudCode, other.apiCrudCode) && Objects.equals(apiRoleCode, other.apiRoleCode);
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
