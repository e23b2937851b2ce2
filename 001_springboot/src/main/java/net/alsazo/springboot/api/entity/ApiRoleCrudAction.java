/*
 * Maps one row of api_role_crud_action, which pairs a role code and a CRUD code with a single
 * action string. All three strings are marked @Id and are the values that equals and hashCode use,
 * so two instances holding the same three values count as one entry in hash-based collections. The
 * ForeignKeyEntity annotation links the role and CRUD codes to ApiRoleCrud, with CASCADE declared
 * for both delete and update. The ApiRoleCrud, ApiRole and ApiCrud references are @Transient, so
 * JPA never stores or loads them, and they stay null until code sets them.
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

@Entity
@Table(
	name = "api_role_crud_action",
	indexes = 
	{
		@Index(name = "idx_api_role_crud_action__api_role_crud", columnList = "api_role_code,api_crud_code")
	}
)
@ForeignKeyEntity(
	name					= "fk_api_role_crud_action__api_role_crud",
	referencedEntity		= ApiRoleCrud.class,
	fieldJoins				= {
								@ForeignKeyJoin(field = "apiRoleCode", referencedField = "apiRoleCode"),
								@ForeignKeyJoin(field = "apiCrudCode", referencedField = "apiCrudCode")
							},
	onDeleteAction			= ForeignKeyAction.CASCADE,
	onUpdateAction			= ForeignKeyAction.CASCADE
)
public class ApiRoleCrudAction extends EntityAudit {
	
	@Getter
	@Setter
	@Id
	@Column(name = "api_role_code", nullable = false, length = 64)
	private String apiRoleCode;
	
	@Getter
	@Setter
	@Id
	@Column(name = "api_crud_code", nullable = false, length = 128)
	private String apiCrudCode;
	
	@Getter
	@Setter
	@Id
	@Column(name = "action", nullable = false, length = 32)
	private String action;
	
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
	
	public ApiRoleCrudAction() {
	}
	
	// Sets only the three key fields, leaving the transient references and anything inherited from
	// EntityAudit untouched.
	public ApiRoleCrudAction(String apiRoleCode, String apiCrudCode, String action) {
		this.apiRoleCode	= apiRoleCode;
		this.apiCrudCode	= apiCrudCode;
		this.action			= action;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(apiRoleCode, apiCrudCode, action);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Compares with getClass rather than instanceof, so an instance of any subclass never
		// equals this class, and equals stays symmetric.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ApiRoleCrudAction other = (ApiRoleCrudAction) obj;
		return Objects.equals(apiRoleCode, other.apiRoleCode) && Objects.equals(apiCrudCode, other.apiCrudCode)
				&& Objects.equals(action, other.action);
	}

}
