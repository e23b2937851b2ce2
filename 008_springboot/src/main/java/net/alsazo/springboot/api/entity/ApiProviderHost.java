/*
 * Maps one row of api_provider_host, pairing an API name with one host string of up to 64
 * characters. Both columns are key parts, so one API may list several hosts but each host only
 * once. A declared foreign key on apiName refers to ApiProvider and cascades on delete and update.
 * The transient apiProvider is filled by callers and never persisted.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.Objects;

import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.ForeignKeyAction;

@Entity
@Table(
	name = "api_provider_host", indexes = {
		@Index(name = "idx_api_provider_host__api_provider", columnList = "api_name")
	}
)
@ForeignKeyEntity(
	name = "fk_api_provider_host__api_provider",
	referencedEntity = ApiProvider.class, 
	fieldJoins = {
		@ForeignKeyJoin(field = "apiName", referencedField = "apiName")
	}, 
	onDeleteAction = ForeignKeyAction.CASCADE, 
	onUpdateAction = ForeignKeyAction.CASCADE
)
public class ApiProviderHost extends EntityAudit {
	
	@Id
	@Column(name = "api_name", nullable = false, length = 128)
	private String apiName;
	
	@Id
	@Column(name = "host", nullable = false, length = 64)
	private String host;
	
	@Transient
	private ApiProvider apiProvider;


	public ApiProviderHost() {
	
	}
	
	public ApiProviderHost(String apiName, String host) {
		this.apiName = apiName;
		this.host = host;
	}
	
	// Uses the same two key fields as equals, so the transient apiProvider never affects hashing.
	@Override
	public int hashCode() {
		return Objects.hash(apiName, host);
	}
	
	// Requires the exact same class, then compares both keys null-safely. ("x","h1") and
	// ("x","h2") differ, while two objects built from ("x","h1") are equal.
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ApiProviderHost other = (ApiProviderHost) obj;
		return 
			Objects.equals(apiName, other.apiName) &&
			Objects.equals(host, other.host);
	}
	



	public void setApiName(String apiName) {
		this.apiName = apiName;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public void setApiProvider(ApiProvider apiProvider) {
		this.apiProvider = apiProvider;
	}
	
	
	public String getApiName() {
		return apiName;
	}
	public String getHost() {
		return host;
	}
	public ApiProvider getApiProvider() {
		return apiProvider;
	}

}
