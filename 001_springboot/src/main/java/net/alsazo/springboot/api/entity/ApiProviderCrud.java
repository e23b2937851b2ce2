/*
 * Maps the api_provider_crud table, whose rows link one ApiProvider, by apiName, to one ApiCrud,
 * by apiCrudCode, and inherits its audit fields from EntityAudit. The two key columns together
 * form the row's identity and are the only fields that equals and hashCode use. Each key column is
 * declared through the project's foreign-key annotations as pointing at its parent, with CASCADE
 * as both the delete and the update action. The transient apiProvider and apiCrud fields have no
 * column and stay null unless set through their Lombok setters.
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
	name = "api_provider_crud",
	indexes = {
		@Index(name = "idx_api_provider_crud__api_provider", columnList = "api_name"),
		@Index(name = "idx_api_provider_crud__api_crud", columnList = "api_crud_code")
	}
)
@ForeignKeyEntities({
	@ForeignKeyEntity(
		name = "fk_api_provider_crud__api_provider",
		referencedEntity = ApiProvider.class,
		fieldJoins = { @ForeignKeyJoin(field = "apiName", referencedField = "apiName") },
		onDeleteAction = ForeignKeyAction.CASCADE,
		onUpdateAction = ForeignKeyAction.CASCADE
	),
	@ForeignKeyEntity(
		name = "fk_api_provider_crud__api_crud",
		referencedEntity = ApiCrud.class,
		fieldJoins = { @ForeignKeyJoin(field = "apiCrudCode", referencedField = "apiCrudCode") },
		onDeleteAction = ForeignKeyAction.CASCADE,
		onUpdateAction = ForeignKeyAction.CASCADE
	)
})
public class ApiProviderCrud extends EntityAudit {

	public ApiProviderCrud() {}
	// Sets both key parts and leaves the audit fields and transient references at their defaults.
	public ApiProviderCrud(String apiName, String apiCrudCode) {
		this.apiName = apiName;
		this.apiCrudCode = apiCrudCode;
	}
	
	@Id
	@Column(name = "api_name", nullable = false, length = 128)
	private String apiName;
	
	@Id
	@Column(name = "api_crud_code", nullable = false, length = 128)
	private String apiCrudCode;
	
	// Neither transient reference takes part in equals or hashCode, so two rows with the same key
	// compare equal whatever these fields hold.
	@Transient
	private ApiProvider apiProvider;
	
	@Transient
	private ApiCrud apiCrud;

	@Override
	public int hashCode() {
		return Objects.hash(apiName, apiCrudCode);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) 
			return true;
		if (obj == null) 
			return false;
		if (getClass() != obj.getClass())
			return false;
		ApiProviderCrud other = (ApiProviderCrud) obj;
		return 
			Objects.equals(apiName, other.apiName) &&
			Objects.equals(apiCrudCode, other.apiCrudCode)
		;
	}

}
