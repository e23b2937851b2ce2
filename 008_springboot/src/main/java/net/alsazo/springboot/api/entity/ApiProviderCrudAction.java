/*
 * Maps one row of api_provider_crud_action, which attaches an action name to a provider-CRUD pair
 * identified by apiName and apiCrudCode. The three key columns together identify a row. The first
 * two also carry a declared foreign key to ApiProviderCrud that cascades on delete and update, and
 * they share one index. The three transient references are not persisted: callers fill them
 * through the setters, and they take no part in equality.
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
	name = "api_provider_crud_action", indexes = {
		@Index(name = "idx_api_provider_crud_action__api_provider_crud", columnList = "api_name,api_crud_code")
	}
)
@ForeignKeyEntity(
	name = "fk_api_provider_crud_action__api_provider_crud",
	referencedEntity = ApiProviderCrud.class,
	fieldJoins = {
		@ForeignKeyJoin(field = "apiName", referencedField = "apiName"),
		@ForeignKeyJoin(field = "apiCrudCode", referencedField = "apiCrudCode")
	},
	onDeleteAction = ForeignKeyAction.CASCADE,
	onUpdateAction = ForeignKeyAction.CASCADE
)
public class ApiProviderCrudAction extends EntityAudit {

	// First key part. Together with apiCrudCode it makes up both the foreign key columns and the
	// indexed column pair.
	@Id
	@Column(name = "api_name", nullable = false, length = 128)
	private String apiName;
	
	@Id
	@Column(name = "api_crud_code", nullable = false, length = 128)
	private String apiCrudCode;
	
	// Third key part, so one provider-CRUD pair can hold several rows that differ only in action,
	// each up to 32 characters.
	@Id
	@Column(name = "action", nullable = false, length = 32)
	private String action;
	
	// Transient, so JPA never loads or saves it; it stays null until setApiProviderCrud is called,
	// and the same holds for apiProvider and apiCrud below.
	@Transient
	private ApiProviderCrud apiProviderCrud;
	
	@Transient
	private ApiProvider apiProvider;
	
	@Transient
	private ApiCrud apiCrud;


	// JPA uses this no-argument form to instantiate the entity when reading rows.
	public ApiProviderCrudAction() {
		
	}
	
	public ApiProviderCrudAction(String apiName, String apiCrudCode, String action) {
		this.apiName 		= apiName;
		this.apiCrudCode 	= apiCrudCode;
		this.action 		= action;
	}
	
	// Hashes only the three key fields, matching equals, so setting a transient reference does not
	// move the object within a hash set or map.
	@Override
	public int hashCode() {
		return Objects.hash(apiName, apiCrudCode, action);
	}
	
	// Equal only when the runtime class is exactly the same and all three keys match through
	// Objects.equals, which treats two nulls as equal. For example, ("p","c","x") equals a fresh
	// object built from the same three strings, even if only one of them has apiProvider set.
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
		ApiProviderCrudAction other = (ApiProviderCrudAction) obj;
		return 
			Objects.equals(apiName, other.apiName) &&
			Objects.equals(apiCrudCode, other.apiCrudCode) &&
			Objects.equals(action, other.action);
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
