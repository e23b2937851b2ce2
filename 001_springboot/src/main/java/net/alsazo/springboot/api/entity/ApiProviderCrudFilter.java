/*
 * Maps the api_provider_crud_filter table, where each row holds one condition on a named field for
 * a provider and CRUD pair. Unlike the sibling join tables, its key is the single filterId column,
 * so one pair can own any number of filter rows. apiName and apiCrudCode are plain non-null
 * columns, indexed together and declared as a composite foreign key to ApiProviderCrud with
 * CASCADE on delete and update. No equals or hashCode is declared in this class.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.ForeignKeyAction;
import net.alsazo.springboot.generator.GeneratorUUID;

@Getter
@Setter
@Entity
@Table(
	name = "api_provider_crud_filter",
	indexes = {
		@Index(name = "idx_api_provider_crud_filter__api_provider_crud", columnList = "api_name,api_crud_code")
	}
)
@ForeignKeyEntity(
	name = "fk_api_provider_crud_filter__api_provider_crud",
	referencedEntity = ApiProviderCrud.class,
	fieldJoins = { 
		@ForeignKeyJoin(field = "apiName", referencedField = "apiName"),
		@ForeignKeyJoin(field = "apiCrudCode", referencedField = "apiCrudCode")
	},
	onDeleteAction = ForeignKeyAction.CASCADE,
	onUpdateAction = ForeignKeyAction.CASCADE
)
public class ApiProviderCrudFilter extends EntityAudit {

	public ApiProviderCrudFilter() {}
	// Sets only the id, while fieldName, filterCondition, apiName and apiCrudCode are non-null
	// columns that must be filled before the row is stored.
	public ApiProviderCrudFilter(String filterId) {
		this.filterId = filterId;
	}
	
	@Id
	@GeneratorUUID
	@Column(name = "filter_id", unique = true, nullable = false, length = 64)
	private String filterId;
	
	@Column(name = "field_name", nullable = false, length = 128)
	private String fieldName;
	
	// isPlainValue and filterValue are the only nullable persisted columns here, so a filter row
	// may carry no value at all.
	@Column(name = "is_plain_value", nullable = true)
	private Character isPlainValue; 
	
	@Column(name = "filter_value", nullable = true, length = 1024)
	private String filterValue;
	
	@Column(name = "filter_condition", nullable = false, length = 16)
	private String filterCondition;
	
	@Column(name = "api_name", nullable = false, length = 128)
	private String apiName;
	
	@Column(name = "api_crud_code", nullable = false, length = 128)
	private String apiCrudCode;
	
	@Transient
	private ApiProviderCrud apiProviderCrud;
	
	@Transient
	private ApiProvider apiProvider;
	
	@Transient
	private ApiCrud apiCrud;

}
