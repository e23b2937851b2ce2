/*
 * JPA entity for table api_provider_crud, a link table that pairs an ApiProvider name with an
 * ApiCrud code and holds no other data beyond the inherited audit columns. The two codes form the
 * identity used by equals and hashCode. Each side has its own index and a foreign key declared to
 * cascade on delete and update, and the two referenced objects are transient fields that callers
 * set.
 */
package net.alsazo.springboot.api.entity;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Transient;

import net.alsazo.springboot.annotation.ForeignKeyEntities;
import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.ForeignKeyAction;

/**
 * There is one index per side, so lookups by provider name and by crud code both have an index.
 */
@Entity
@Table(
	name = "api_provider_crud",
	indexes = {
		@Index(
			name = "idx_api_provider_crud__api_provider",
			columnList = "api_name"
		),
		@Index(
			name = "idx_api_provider_crud__api_crud",
			columnList = "api_crud_code"
		)
	}
)
@ForeignKeyEntities({
	// Deleting or rekeying either a provider or a crud definition is declared to carry through to
	// the link rows that name it.
	@ForeignKeyEntity(
		name = "fk_api_provider_crud__api_provider",
		referencedEntity = ApiProvider.class,
		fieldJoins = @ForeignKeyJoin(field = "apiName", referencedField = "apiName"),
		onDeleteAction = ForeignKeyAction.CASCADE,
		onUpdateAction = ForeignKeyAction.CASCADE
	),
	@ForeignKeyEntity(
		name = "fk_api_provider_crud__api_crud",	
		referencedEntity = ApiCrud.class,
		fieldJoins = @ForeignKeyJoin(field = "apiCrudCode", referencedField = "apiCrudCode"),
		onDeleteAction = ForeignKeyAction.CASCADE,
		onUpdateAction = ForeignKeyAction.CASCADE
	)
})
public class ApiProviderCrud extends EntityAudit {

	// In the constructor the name comes first, then the code; swapping the arguments builds a
	// different key.
	@Id
    @Column(name = "api_name", nullable = false, length = 128)
	private String apiName;
	
	@Id
    @Column(name = "api_crud_code", nullable = false, length = 128)
	private String apiCrudCode;
	
	// Neither reference is persisted; both stay null after loading until a caller sets them.
	@Transient
	private ApiProvider apiProvider;
	
	@Transient
	private ApiCrud apiCrud;
	
	public ApiProviderCrud() { }

	public ApiProviderCrud(String apiName, String apiCrudCode) {
		this.apiName = apiName;
		this.apiCrudCode = apiCrudCode;
	}
	
	// new ApiProviderCrud("p","c") hashes and compares equal to another instance built with
	// ("p","c"), but not to one built with ("c","p"), because each field is matched only with its
	// counterpart.
	@Override
	public int hashCode() {
		return Objects.hash(apiName, apiCrudCode);
	}

	// The exact class check means a subclass instance is never equal to an instance of this class,
	// even with the same two codes.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ApiProviderCrud other = (ApiProviderCrud) obj;
		return Objects.equals(apiName, other.apiName) && Objects.equals(apiCrudCode, other.apiCrudCode);
	}
	
	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public void setApiCrudCode(String apiCrudCode) {
		this.apiCrudCode = apiCrudCode;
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

	public ApiProvider getApiProvider() {
		return apiProvider;
	}

	public ApiCrud getApiCrud() {
		return apiCrud;
	}
	
}
