/*
 * Maps api_crud_exclude, which lists field names recorded against an ApiCrud code. The code and
 * field name together form the key, and an index covers api_crud_code. The declared foreign key
 * cascades deletes and updates from ApiCrud. Equality uses only the key pair.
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
	name = "api_crud_exclude",
	indexes = { @Index(name = "idx_api_crud_exclude__api_crud", columnList = "api_crud_code") }
)
@ForeignKeyEntity(
	name = "fk_api_crud_exclude__api_crud",
	referencedEntity = ApiCrud.class, 
	fieldJoins = { @ForeignKeyJoin(field = "apiCrudCode", referencedField = "apiCrudCode") }, 
	onDeleteAction = ForeignKeyAction.CASCADE,
	onUpdateAction = ForeignKeyAction.CASCADE
)
@Getter
@Setter
public class ApiCrudExclude extends EntityAudit {

	@Id
	@Column(name = "api_crud_code", nullable = false, length = 128)
	private String apiCrudCode;
	
	@Id
	@Column(name = "field_name", nullable = false, length = 128)
	private String fieldName;
	
	// Kept in memory only, with no column; equals and hashCode ignore it.
	@Transient
	private ApiCrud apiCrud;

	public ApiCrudExclude() {
		
	}
	
	public ApiCrudExclude(String apiCrudCode, String fieldName) {
		this.apiCrudCode 	= apiCrudCode;
		this.fieldName 		= fieldName;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(apiCrudCode, fieldName);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires exactly the same class, so a subclass instance never equals one of this class,
		// even with matching keys.
		if (getClass() != obj.getClass())
			return false;
		ApiCrudExclude other = (ApiCrudExclude) obj;
		// Example: ("X", "name") equals another ("X", "name"), but ("X", "Name") does not, because
		// String comparison is case-sensitive.
		return Objects.equals(apiCrudCode, other.apiCrudCode) && Objects.equals(fieldName, other.fieldName);
	}
	
}
