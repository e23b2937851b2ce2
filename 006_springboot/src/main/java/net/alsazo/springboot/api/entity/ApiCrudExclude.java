/*
 * JPA entity for table api_crud_exclude, holding one row per field name listed under an ApiCrud
 * code. Its identity is the pair of code and field name, which equals and hashCode compare, while
 * the ApiCrud reference is transient and only set by callers. The mapping matches ApiCrudField
 * column for column, so the two tables keep separate name lists for the same parent code.
 */
package net.alsazo.springboot.api.entity;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Transient;

import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.ForeignKeyAction;

/**
 * Rows are indexed by parent code, and the foreign-key annotation declares them removed or rekeyed
 * along with their ApiCrud row.
 */
@Entity
@Table(
	name = "api_crud_exclude",
	indexes = {
		@Index(
			name = "idx_api_crud_exclude__api_crud",
			columnList = "api_crud_code"
		)
	}
)
@ForeignKeyEntity(
	name = "fk_api_crud_exclude__api_crud",
	referencedEntity = ApiCrud.class,
	fieldJoins = @ForeignKeyJoin(field = "apiCrudCode", referencedField = "apiCrudCode"),
	onDeleteAction = ForeignKeyAction.CASCADE,
	onUpdateAction = ForeignKeyAction.CASCADE
)
public class ApiCrudExclude extends EntityAudit {

	// Same length, 128, as ApiCrud's key, so any parent code fits.
	@Id
    @Column(name = "api_crud_code", nullable = false, length = 128)
	private String apiCrudCode;
	
	@Id
    @Column(name = "field_name", nullable = false, length = 128)
	private String fieldName;
	
	// Not persisted; it stays null after loading unless a caller sets it.
	@Transient
	private ApiCrud apiCrud;
	
	public ApiCrudExclude() { }

	public ApiCrudExclude(String apiCrudCode, String fieldName) {
		this.apiCrudCode = apiCrudCode;
		this.fieldName = fieldName;
	}
	
	// Two instances built with ("x","f") hash the same and are equal, so a Set keeps only one of
	// them whatever their other state.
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
		// An exact class check, so instances of subclasses never compare equal to this class.
		if (getClass() != obj.getClass())
			return false;
		ApiCrudExclude other = (ApiCrudExclude) obj;
		return Objects.equals(apiCrudCode, other.apiCrudCode) && Objects.equals(fieldName, other.fieldName);
	}
	
	public void setApiCrudCode(String apiCrudCode) {
		this.apiCrudCode = apiCrudCode;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	
	public void setApiCrud(ApiCrud apiCrud) {
		this.apiCrud = apiCrud;
	}

	public String getApiCrudCode() {
		return apiCrudCode;
	}
	
	public String getFieldName() {
		return fieldName;
	}

	public ApiCrud getApiCrud() {
		return apiCrud;
	}
	
}
