/*
 * Field-level row under an ApiCrud entry, keyed by the pair of CRUD code and field name.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Objects;

import net.alsazo.springboot.annotation.ApiExclude;
import net.alsazo.springboot.annotation.Audit;
import net.alsazo.springboot.entity.EntityAudit;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@ApiExclude
@Audit
@Entity
@Table(name = "api_crud_field")
public class ApiCrudField extends EntityAudit {
	
	@Id
	@Column(name = "api_crud_code", nullable = false, length = 128)
	private String apiCrudCode;
	
	@Id
	@Column(name = "field_name", nullable = false, length = 128)
	private String fieldName;
	
	/**
	 * Read-only view of the parent over the same column: insertable and updatable are false, so
	 * apiCrudCode is what gets written. OnDelete CASCADE asks the database foreign key to remove
	 * these rows when their ApiCrud row is deleted, including deletes made by bulk HQL.
	 */
	@OnDelete(action = OnDeleteAction.CASCADE)
	@ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "api_crud_code", nullable = false, insertable = false, updatable = false, foreignKey = @ForeignKey(name = "fk_api_crud_field__api_crud"))
    private ApiCrud apiCrud;

	@Override
	public int hashCode() {
		return Objects.hash(apiCrudCode, fieldName);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Compares exact runtime classes, so a subclass instance never equals a base instance,
		// even with the same key.
		if (getClass() != obj.getClass()) {
			return false;
		}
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
