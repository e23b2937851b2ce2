/*
 * Maps the api_role_crud_filter table, where each row pairs a field name and a filter value with
 * one role and CRUD pair, plus a flag for whether the value is plain. Only the two-column
 * apiCrudRole association writes api_role_code and api_crud_code. The apiRole and apiCrud
 * associations read those same columns and are marked not insertable or updatable, so the stored
 * codes come from apiCrudRole alone. All three foreign keys carry OnDelete CASCADE, so in
 * generated schema a deleted parent row takes its filter rows with it.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import net.alsazo.springboot.annotation.ApiExclude;
import net.alsazo.springboot.annotation.Audit;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.generator.UUIDGenerator;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@ApiExclude
@Audit
@Entity
@Table(
	name = "api_role_crud_filter"
)
@SuppressWarnings("serial")
public class ApiRoleCrudFilter extends EntityAudit {
	
	/**
	 * The id is filled by UUIDGenerator when the entity is persisted. It is unique and at most 64
	 * characters long, so a caller normally leaves it unset.
	 */
	@Id
	@GeneratedValue(generator = "UUIDGenerator")
	@GenericGenerator(
		name = "UUIDGenerator", 
		type = UUIDGenerator.class
	)
	@Column(name = "filter_id", unique = true, nullable = false, length = 64)
	private String filterId;
	
	@Column(name = "field_name", nullable = false, length = 128)
	private String fieldName;
	
	/**
	 * A single non-null character. Its allowed values are not enforced here, so any character
	 * passes the mapping.
	 */
	@Column(name = "is_plain_value", nullable = false)
	private Character isPlainValue;
	
	/**
	 * Holds up to 1024 characters and may not be null. An empty filter needs an empty string
	 * rather than null.
	 */
	@Column(name = "filter_value", nullable = false, length = 1024)
	private String filterValue;
	
	/**
	 * This association owns both join columns. The entity's api_role_code and api_crud_code are
	 * taken from the referenced ApiRoleCrud row's key when it is inserted or updated.
	 */
	@OnDelete(action = OnDeleteAction.CASCADE)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns(
		value = {
			@JoinColumn(name = "api_role_code", referencedColumnName = "api_role_code", nullable = false, insertable = true, updatable = true),
			@JoinColumn(name = "api_crud_code", referencedColumnName = "api_crud_code", nullable = false, insertable = true, updatable = true)
		},
		foreignKey = @ForeignKey(
			name = "fk_api_role_crud_filter__api_crud_role"
		)
	)
	private ApiRoleCrud apiCrudRole;

	/**
	 * This is a read-only view of api_role_code. Setting apiRole without a matching apiCrudRole
	 * does not change the stored role code.
	 */
	@OnDelete(action = OnDeleteAction.CASCADE)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(
		name = "api_role_code",
		nullable = false,
		insertable = false,
		updatable = false,
		foreignKey = @ForeignKey(
			name = "fk_api_role_crud_filter__api_role"
		)
	)
	private ApiRole apiRole;
	
	/**
	 * This is a read-only view of api_crud_code, filled by the apiCrudRole association.
	 */
	@OnDelete(action = OnDeleteAction.CASCADE)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(
		name = "api_crud_code",
		nullable = false,
		insertable = false,
		updatable = false,
		foreignKey = @ForeignKey(
			name = "fk_api_role_crud_filter__api_crud"
		)
	)
	private ApiCrud apiCrud;

	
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

	/**
	 * This setter decides the role and CRUD codes that are persisted. Keep it consistent with
	 * setApiRole and setApiCrud, which write nothing.
	 */
	public void setApiCrudRole(ApiRoleCrud apiCrudRole) {
		this.apiCrudRole = apiCrudRole;
	}

	public void setApiRole(ApiRole apiRole) {
		this.apiRole = apiRole;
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
