/*
 * Maps the api_provider_crud_action table, where each row adds one action string, up to 32
 * characters, to a provider and CRUD pair. The key is the three columns apiName, apiCrudCode and
 * action. The first two are indexed together and declared as one composite foreign key to
 * ApiProviderCrud, with CASCADE on delete and update. Three transient references sit alongside and
 * are never stored.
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

import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.ForeignKeyAction;

@Getter
@Setter
@Entity
@Table(
	name = "api_provider_crud_action",
	indexes = {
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

	public ApiProviderCrudAction() {}
	// Fills all three key parts, so two instances built from the same three strings, such as ("a",
	// "b", "x") twice, are equal and share a hash code.
	public ApiProviderCrudAction(String apiName, String apiCrudCode, String action) {
		this.apiName = apiName;
		this.apiCrudCode = apiCrudCode;
		this.action = action;
	}
	
	@Id
	@Column(name = "api_name", nullable = false, length = 128)
	private String apiName;
	
	@Id
	@Column(name = "api_crud_code", nullable = false, length = 128)
	private String apiCrudCode;
	
	@Id
	@Column(name = "action", nullable = false, length = 32)
	private String action;
	
	// The transient references have no column and stay null unless set; equals and hashCode ignore
	// them, along with the inherited audit fields.
	@Transient
	private ApiProviderCrud apiProviderCrud;
	
	@Transient
	private ApiProvider apiProvider;
	
	@Transient
	private ApiCrud apiCrud;

	@Override
	public int hashCode() {
		return Objects.hash(apiName, apiCrudCode, action);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) 
			return true;
		if (obj == null) 
			return false;
		if (getClass() != obj.getClass())
			return false;
		ApiProviderCrudAction other = (ApiProviderCrudAction) obj;
		return 
			Objects.equals(apiName, other.apiName) &&
			Objects.equals(apiCrudCode, other.apiCrudCode) &&
			Objects.equals(action, other.action)
		;
	}

}
