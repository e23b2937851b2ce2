/*
 * Maps the api_provider_crud_action table, with one row per action for a provider and CRUD pair,
 * keyed by (api_name, api_crud_code, action). Each of the three String key fields owns its column.
 * The three lazy associations read the same columns without writing them, so a row's keys must be
 * set directly. The foreign keys tie each row to matching ApiProviderCrud, ApiProvider and ApiCrud
 * rows, and deleting any one of those parents cascades in the database.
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
@Table(name = "api_provider_crud_action")
public class ApiProviderCrudAction extends EntityAudit {
	
	@Id
	@Column(name = "api_name", nullable = false, length = 128)
	private String apiName;

	@Id
	@Column(name = "api_crud_code", nullable = false, length = 128)
	private String apiCrudCode;
	
	/**
	 * Third key part, at most 32 characters; the same provider and CRUD code can appear once per
	 * distinct action.
	 */
	@Id
	@Column(name = "action", nullable = false, length = 32)
	private String action;
	
	/**
	 * Composite reference to the parent pairing row, joined on both key columns by name. Because
	 * it is read-only, the stored pair comes from setApiName and setApiCrudCode, not from this
	 * field.
	 */
	@OnDelete(action = OnDeleteAction.CASCADE)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns(
		value = {
			@JoinColumn(
				name = "api_name", referencedColumnName = "api_name",
				nullable = false,
				insertable = false, updatable = false
			),
			@JoinColumn(
				name = "api_crud_code", referencedColumnName = "api_crud_code",
				nullable = false,
				insertable = false, updatable = false
			)
		},
		foreignKey = @ForeignKey(name = "fk_api_provider_crud_action__api_provider_crud")
	)
	private ApiProviderCrud apiProviderCrud;
	
	/**
	 * Overlaps the first column of the composite reference above and adds a separate foreign key
	 * to the provider itself, so several constraints read api_name.
	 */
	@OnDelete(action = OnDeleteAction.CASCADE)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(
		name = "api_name", 
		nullable = false,
		insertable = false, updatable = false,
		foreignKey = @ForeignKey(name = "fk_api_provider_crud_action__api_provider")
	)
	private ApiProvider apiProvider;
	
	@OnDelete(action = OnDeleteAction.CASCADE)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(
		name = "api_crud_code", 
		nullable = false,
		insertable = false, updatable = false,
		foreignKey = @ForeignKey(name = "fk_api_provider_crud_action__api_crud")
	)
	private ApiCrud apiCrud;
	
	/**
	 * Hashes the same three fields that equals compares, so instances that are equal by key share
	 * a hash. Changing a key after adding an instance to a hash-based collection would strand the
	 * entry.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(action, apiCrudCode, apiName);
	}

	/**
	 * Compares the three key fields and nothing else; e.g. ("a","c","x") and ("a","c","y") differ
	 * only by action and so are unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ApiProviderCrudAction other = (ApiProviderCrudAction) obj;
		return Objects.equals(action, other.action) && Objects.equals(apiCrudCode, other.apiCrudCode)
				&& Objects.equals(apiName, other.apiName);
	}
	
	public void setApiName(String apiName) {
		this.apiName = apiName;
	}
	
	public void setApiCrudCode(String apiCrudCode) {
		this.apiCrudCode = apiCrudCode;
	}
	
	public void setAction(String action) {
		this.action = action;
	}
	
	public void setApiProviderCrud(ApiProviderCrud apiProviderCrud) {
		this.apiProviderCrud = apiProviderCrud;
	}
	
	public void setApiProvider(ApiProvider apiProvider) {
		this.apiProvider = apiProvider;
	}
	
	public void setApiCrud(ApiCrud apiCrud) {
		this.apiCrud = apiCrud;
	}
	
	public String getApiName() {
		return apiName;
	}

	public String getApiCrudCode() {
		return apiCrudCode;
	}

	public String getAction() {
		return action;
	}

	public ApiProviderCrud getApiProviderCrud() {
		return apiProviderCrud;
	}

	public ApiProvider getApiProvider() {
		return apiProvider;
	}
	
	public ApiCrud getApiCrud() {
		return apiCrud;
	}

	
}
