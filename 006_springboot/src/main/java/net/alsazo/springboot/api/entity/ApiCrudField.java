/*
 * JPA entity for table api_crud_field, with one row per field name registered under an ApiCrud
 * code. The code and field name together form the identity, used by equals and hashCode, and a
 * transient ApiCrud reference lets callers attach the parent object without it being stored.
 * Deleting or rekeying the parent ApiCrud row is declared to cascade to these rows.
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
 * The index covers only the parent code, which is the column used to fetch every field of one
 * ApiCrud.
 */
@Entity
@Table(
	name = "api_crud_field",
	indexes = {
		@Index(
			name = "idx_api_crud_field__api_crud",
			columnList = "api_crud_code"
		)
	}
)
@ForeignKeyEntity(
	name = "fk_api_crud_field__api_crud",
	referencedEntity = ApiCrud.class,
	fieldJoins = @ForeignKeyJoin(field = "apiCrudCode", referencedField = "apiCrudCode"),
	onDeleteAction = ForeignKeyAction.CASCADE,
	onUpdateAction = ForeignKeyAction.CASCADE
)
public class ApiCrudField extends EntityAudit {

	// Key part one; the constructor takes it first, so swapping the arguments builds a different
	// key.
	@Id
    @Column(name = "api_crud_code", nullable = false, length = 128)
	private String apiCrudCode;
	
	@Id
    @Column(name = "field_name", nullable = false, length = 128)
	private String fieldName;
	
	// Transient, so it is neither written nor loaded; getApiCrud returns null until setApiCrud is
	// called.
	@Transient
	private ApiCrud apiCrud;
	
	public ApiCrudField() { }

	public ApiCrudField(String apiCrudCode, String fieldName) {
		this.apiCrudCode = apiCrudCode;
		this.fieldName = fieldName;
	}
	
	// With the key set as ("x","f"), the hash equals 31 * (31 + "x".hashCode()) + "f".hashCode();
	// a null part counts as 0.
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
		if (getClass() != obj.getClass())
			return false;
		ApiCrudField other = (ApiCrudField) obj;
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
