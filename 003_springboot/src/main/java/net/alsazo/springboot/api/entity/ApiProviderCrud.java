/*
 * Maps the api_provider_crud table, whose rows pair an ApiProvider with an ApiCrud under the key
 * (api_name, api_crud_code). The two String key fields own the column values. The two lazy
 * many-to-one fields reuse those same columns read-only, so a row is written from the keys, and
 * the references only give navigation to the parent rows.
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
@Table(name = "api_provider_crud")
public class ApiProviderCrud extends EntityAudit {

	/**
	 * Together with apiCrudCode forms the composite key, and equals and hashCode use exactly these
	 * two fields.
	 */
	@Id
	@Column(name = "api_name", nullable = false, length = 128)
	private String apiName;

	@Id
	@Column(name = "api_crud_code", nullable = false, length = 128)
	private String apiCrudCode;
	
	/**
	 * Shares the api_name column with apiName but cannot write it, so calling setApiProvider alone
	 * never changes the stored key. With OnDelete, the database foreign key deletes these rows
	 * when the provider row is deleted.
	 */
	@OnDelete(action = OnDeleteAction.CASCADE)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(
		name = "api_name", 
		nullable = false,
		insertable = false, updatable = false,
		foreignKey = @ForeignKey(name = "fk_api_provider_crud__api_provider")
	)
	private ApiProvider apiProvider;
	
	@OnDelete(action = OnDeleteAction.CASCADE)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(
		name = "api_crud_code", 
		nullable = false,
		insertable = false, updatable = false,
		foreignKey = @ForeignKey(name = "fk_api_provider_crud__api_crud")
	)
	private ApiCrud apiCrud;
	
	@Override
	public int hashCode() {
		return Objects.hash(apiCrudCode, apiName);
	}

	/**
	 * Equality needs the same runtime class and equal key strings; e.g. two instances with apiName
	 * "a" and apiCrudCode "c" are equal even if their apiProvider references differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ApiProviderCrud other = (ApiProviderCrud) obj;
		return Objects.equals(apiCrudCode, other.apiCrudCode) && Objects.equals(apiName, other.apiName);
	}
	
	public void setApiName(String apiName) {
		this.apiName = apiName;
	}
	
	public void setApiCrudCode(String apiCrudCode) {
		this.apiCrudCode = apiCrudCode;
	}
	
	public void setApiProvider(ApiProvider apiProvider) {
		this.apiProvider = apiProvider;
	}
	
	public void setApiCrud(ApiCrud apiCrud) {
		this.apiCrud = apiCrud;
	}
	
	public String getApiName() {
		return apiName;
	}

	public String getApiCrudCode() {
		return apiCrudCode;
	}

	public ApiProvider getApiProvider() {
		return apiProvider;
	}
	
	public ApiCrud getApiCrud() {
		return apiCrud;
	}
	
}
