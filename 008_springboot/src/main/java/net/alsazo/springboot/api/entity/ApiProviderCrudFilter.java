/*
 * Maps one row of api_provider_crud_filter, which holds a field name, a required condition, an
 * optional value and an optional plain-value flag for a provider-CRUD pair. Unlike the sibling
 * entities, the row is keyed by a single filterId column. Here apiName and apiCrudCode are
 * ordinary non-null columns that carry the declared foreign key to ApiProviderCrud, cascading on
 * delete and update, and share an index. Several filters can therefore exist for the same pair and
 * even the same field. The three transient references are for callers to fill and are never
 * stored.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.ForeignKeyAction;
import net.alsazo.springboot.generator.GeneratorUUID;

@Entity
@Table(
	name = "api_provider_crud_filter", indexes = {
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
	
	// Sole key, at most 64 characters and marked unique. The no-argument constructor leaves it
	// null, and the one-argument constructor sets it directly.
	@Id
	@GeneratorUUID
	@Column(name = "filter_id", unique = true, nullable = false, length = 64)
	private String filterId;
	
	@Column(name = "field_name", nullable = false, length = 128)
	private String fieldName;
	
	// Stored as given, and the class reads no meaning into it; the column accepts null.
	@Column(name = "is_plain_value", nullable = true)
	private Character isPlainValue;

	// Nullable and up to 1024 characters, so a row can exist with no value at all.
	@Column(name = "filter_value", nullable = true, length = 1024)
	private String filterValue;
	
	// Required and at most 16 characters, unlike filterValue, which may be null.
	@Column(name = "filter_condition", nullable = false, length = 16)
	private String filterCondition;
	
	// Not part of the key in this entity. Together with apiCrudCode it forms both the indexed
	// column pair and the foreign key to ApiProviderCrud.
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

	// There is no equals or hashCode override, so two instances with the same filterId count as
	// distinct in sets and maps.
	public ApiProviderCrudFilter() {
		
	}
	
	// Sets only the key. Every other field stays null, including fieldName, filterCondition,
	// apiName and apiCrudCode, whose columns are declared non-null and must be set before the row
	// is saved.
	public ApiProviderCrudFilter(String filterId) {
		this.filterId = filterId;
	}
	


	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public void setIsPlainValue(Character isPlainValue) {
		this.isPlainValue = isPlainValue;
	}
	public void setFilterValue(String filterValue) {
		this.filterValue = filterValue;
	}
	public void setFilterCondition(String filterCondition) {
		this.filterCondition = filterCondition;
	}
	public void setApiName(String apiName) {
		this.apiName = apiName;
	}
	public void setApiCrudCode(String apiCrudCode) {
		this.apiCrudCode = apiCrudCode;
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
	
	
	
	public String getFilterId() {
		return filterId;
	}
	public String getFieldName() {
		return fieldName;
	}
	public Character getIsPlainValue() {
		return isPlainValue;
	}
	public String getFilterValue() {
		return filterValue;
	}
	public String getFilterCondition() {
		return filterCondition;
	}
	public String getApiName() {
		return apiName;
	}
	public String getApiCrudCode() {
		return apiCrudCode;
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
