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

/**
 * Entity {@code api_provider_role} mendeklarasikan role API.
 */

@ApiExclude
@Audit
@Entity
@Table(
	name = "api_provider_role"
)
public class ApiProviderRole extends EntityAudit {

	/**
	 * Role. Wajib di-set.
	 */
	@Id
	@Column(
		name = "role_code",
		nullable = false,
		length = 64
	)
	private String roleCode;

	/**
	 * Nama API. Wajib di-set
	 */
	@Id
	@Column(
		name = "api_name",
		nullable = false,
		length = 128
	)
	private String apiName;
	
	/**
	 * Role API. Wajib di-set.
	 */
	@Column(
		name = "api_role_code",
		nullable = false,
		length = 64
	)
	private String apiRoleCode;
	
	/**
	 * Status aktif.
	 */
	@Column(
		name = "is_active",
		nullable = false,
		length = 1
	)
	private Character isActive;
	

	/**
	 * This shares the api_name column with the apiName key. Only apiName writes the column, so
	 * setting apiProvider never changes the key. Deleting a provider removes its roles in the
	 * database.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(
		name				= "api_name",
		nullable 			= false,
		insertable 			= false,
		updatable 			= false,
		foreignKey 			= @ForeignKey(name = "fk_api_provider_role__api_provider")
	)
	@OnDelete(action = OnDeleteAction.CASCADE)
	private ApiProvider apiProvider;

	@Override
	public int hashCode() {
		// The hash uses only the key fields, matching equals. Changing either key field while the
		// object is in a hash set or map breaks lookup.
		return Objects.hash(apiName, roleCode);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass or proxy class never equals a plain instance.
		if (getClass() != obj.getClass())
			return false;
		ApiProviderRole other = (ApiProviderRole) obj;
		return Objects.equals(apiName, other.apiName) && Objects.equals(roleCode, other.roleCode);
	}

	/**
	 * Set {@link field} {@code roleCode}, lihat {@link #getRoleCode()}
	 * @param roleCode role code
	 */
	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	/**
	 * Set {@link field} {@code apiName}, lihat {@link #getApiName()}
	 * @param apiName API name
	 */
	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	/**
	 * Set {@link field} {@code apiRoleCode}, lihat {@link #getApiRoleCode()}
	 * @param apiRoleCode API role code
	 */
	public void setApiRoleCode(String apiRoleCode) {
		this.apiRoleCode = apiRoleCode;
	}

	/**
	 * Set {@link field} {@code isActive}, lihat {@link #getIsActive()}
	 * @param isActive flag aktif
	 */
	public void setIsActive(Character isActive) {
		this.isActive = isActive;
	}

	/**
	 * Set {@link field} {@code apiProvider}, lihat {@link #getApiProvider()}
	 * @param apiProvider API provider
	 */
	public void setApiProvider(ApiProvider apiProvider) {
		this.apiProvider = apiProvider;
	}

	/**
	 * Return {@link field} {@code roleCode}, Role yang dideklarasikan.
	 * @return role code
	 */
	public String getRoleCode() {
		return roleCode;
	}

	/**
	 * Return {@link field} {@code apiName}, nama API.
	 * @return API name
	 */
	public String getApiName() {
		return apiName;
	}

	/**
	 * Return {@link field} {@code apiRoleCode}, Role API.
	 * @return API role code
	 */
	public String getApiRoleCode() {
		return apiRoleCode;
	}

	/**
	 * Return {@link field} {@code isActive}, status aktif.
	 * @return flag aktif
	 */
	public Character getIsActive() {
		return isActive;
	}

	/**
	 * Return {@link field} {@code apiProvider}, API provider.
	 * @return API provider
	 */
	public ApiProvider getApiProvider() {
		return apiProvider;
	}

}
