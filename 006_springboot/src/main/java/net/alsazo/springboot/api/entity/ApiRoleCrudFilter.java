/*
 * Maps one row of api_role_crud_filter: a filter on a named field, with a condition and an
 * optional value, attached to one role/CRUD pairing given by apiRoleCode and apiCrudCode. The
 * class annotations index that code pair and declare a foreign key from it to ApiRoleCrud that
 * cascades deletes and updates, so a filter row follows its parent pairing. Audit columns come
 * from EntityAudit. The three related objects are transient holders that callers fill in; they are
 * neither loaded nor saved with the row.
 */
package net.alsazo.springboot.api.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Transient;

import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.ForeignKeyAction;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(
	name 		= "api_role_crud_filter",
	indexes = {
		@Index(
			name = "idx_api_role_crud_filter__api_role_crud",
			columnList = "api_role_code,api_crud_code"
		)
	}
)
@ForeignKeyEntity(
	name 	= "fk_api_role_crud_filter__api_role_crud",
	referencedEntity 	= ApiRoleCrud.class,
	fieldJoins = {
		@ForeignKeyJoin(field = "apiRoleCode", referencedField = "apiRoleCode"),
		@ForeignKeyJoin(field = "apiCrudCode", referencedField = "apiCrudCode")
	},
	onDeleteAction = ForeignKeyAction.CASCADE, 
	onUpdateAction = ForeignKeyAction.CASCADE
)
public class ApiRoleCrudFilter extends EntityAudit {

	// Primary key of up to 64 characters, produced on insert by the generator strategy class named
	// in @GenericGenerator rather than by the database.
	@Id
	@GeneratedValue(generator = "UUIDGenerator")
	@GenericGenerator(name = "UUIDGenerator", strategy = "net.alsazo.springboot.generator.UUIDGenerator")
	@Column(name = "filter_id", unique = true, nullable = false, length = 64)
	private String filterId;
	
	@Column(name = "field_name", nullable = false, length = 128)
	private String fieldName;
	
	// Nullable, unlike fieldName and filterCondition, so a row may leave both this flag and
	// filterValue unset and readers must expect null here.
	@Column(name = "is_plain_value", nullable = true)
	private Character isPlainValue;
	
	@Column(name = "filter_value", nullable = true, length = 1024)
	private String filterValue;
	
	@Column(name = "filter_condition", nullable = false, length = 16)
	private String filterCondition;
	
	// Together with apiCrudCode this pair must match an existing ApiRoleCrud row under the
	// declared foreign key, so the two setters should be changed together.
	@Column(name = "api_role_code", nullable = false, length = 64)
	private String apiRoleCode;
	
	@Column(name = "api_crud_code", nullable = false, length = 128)
	private String apiCrudCode;
	
	// Not persisted; stays null after loading until a caller sets it, and setting it never changes
	// apiRoleCode or apiCrudCode.
	@Transient
	private ApiRoleCrud apiRoleCrud;
	
	@Transient
	private ApiRole apiRole;
	
	@Transient
	private ApiCrud apiCrud;
	
	public ApiRoleCrudFilter() {}
	
	public ApiRoleCrudFilter(String filterId) {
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

	public void setApiRoleCode(String apiRoleCode) {
		this.apiRoleCode = apiRoleCode;
	}

	public void setApiCrudCode(String apiCrudCode) {
		this.apiCrudCode = apiCrudCode;
	}

	public void setApiRoleCrud(ApiRoleCrud apiRoleCrud) {
		this.apiRoleCrud = apiRoleCrud;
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

	public String getFilterCondition() {
		return filterCondition;
	}

	public String getApiRoleCode() {
		return apiRoleCode;
	}

	public String getApiCrudCode() {
		return apiCrudCode;
	}

	public ApiRoleCrud getApiRoleCrud() {
		return apiRoleCrud;
	}

	public ApiRole getApiRole() {
		return apiRole;
	}

	public ApiCrud getApiCrud() {
		return apiCrud;
	}

}
