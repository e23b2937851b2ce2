/*
 * Maps one row of api_role_crud_filter, which ties a field name, a condition and an optional value
 * to a pair of role and CRUD codes. Unlike the action entity, the only key is filterId, marked
 * GeneratorUUID, so many filters may share the same pair and the same field. The two codes are
 * ordinary columns, indexed together and linked to ApiRoleCrud through the ForeignKeyEntity
 * annotation with CASCADE declared on delete and update. The three object references are
 * @Transient and are never persisted.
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

@Entity
@Table(
	name = "api_role_crud_filter",
	indexes = 
	{
		@Index(name = "idx_api_role_crud_filter__api_role_crud", columnList = "api_role_code,api_crud_code")
	}
)
@ForeignKeyEntity(
	name					= "fk_api_role_crud_filter__api_role_crud",
	referencedEntity		= ApiRoleCrud.class,
	fieldJoins				= {
								@ForeignKeyJoin(field = "apiRoleCode", referencedField = "apiRoleCode"),
								@ForeignKeyJoin(field = "apiCrudCode", referencedField = "apiCrudCode")
							},
	onDeleteAction			= ForeignKeyAction.CASCADE,
	onUpdateAction			= ForeignKeyAction.CASCADE
)
public class ApiRoleCrudFilter extends EntityAudit {
	
	@Getter
	@Setter
	@Id
	@GeneratorUUID
	@Column(name = "filter_id", unique = true, nullable = false, length = 64)
	private String filterId;
	
	@Getter
	@Setter
	@Column(name = "field_name", nullable = false, length = 128)
	private String fieldName;
	
	// Uses a Character wrapper on a nullable column, so an unset flag reads back as null rather
	// than a default char.
	@Getter
	@Setter
	@Column(name = "is_plain_value", nullable = true)
	private Character isPlainValue;
	
	@Getter
	@Setter
	@Column(name = "filter_value", nullable = true, length = 1024)
	private String filterValue;
	
	@Getter
	@Setter
	@Column(name = "filter_condition", nullable = false, length = 16)
	private String filterCondition;
	
	@Getter
	@Setter
	@Column(name = "api_role_code", nullable = false, length = 64)
	private String apiRoleCode;
	
	@Getter
	@Setter
	@Column(name = "api_crud_code", nullable = false, length = 128)
	private String apiCrudCode;
	
	@Getter
	@Setter
	@Transient
	private ApiRoleCrud apiRoleCrud;
	
	@Getter
	@Setter
	@Transient
	private ApiRole apiRole;
	
	@Getter
	@Setter
	@Transient
	private ApiCrud apiCrud;
	
	public ApiRoleCrudFilter() {
	}
	
	// Sets only filterId, so fieldName, filterCondition and both codes stay null and must be set
	// before storing, because their columns are mapped nullable = false.
	public ApiRoleCrudFilter(String filterId) {
		this.filterId = filterId;
	}
	
}
