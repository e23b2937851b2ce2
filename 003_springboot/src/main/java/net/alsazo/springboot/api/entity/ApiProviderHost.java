/*
 * Maps the api_provider_host table, which lists the hosts recorded for each provider under the key
 * (api_name, host). The String key fields write the columns, while the lazy apiProvider reference
 * reads api_name only for navigation. Its foreign key deletes the host rows when the provider row
 * is deleted.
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
@Table(name = "api_provider_host")
public class ApiProviderHost extends EntityAudit {

	@Id
	@Column(name = "api_name", nullable = false, length = 128)
	private String apiName;

	/**
	 * Host value of up to 64 characters; a provider can hold many hosts, but each host only once.
	 */
	@Id
	@Column(name = "host", nullable = false, length = 64)
	private String host;
	
	@OnDelete(action = OnDeleteAction.CASCADE)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(
		name = "api_name", 
		nullable = false,
		insertable = false, updatable = false,
		foreignKey = @ForeignKey(name = "fk_api_provider_host__api_provider")
	)
	private ApiProvider apiProvider;
	
	@Override
	public int hashCode() {
		return Objects.hash(apiName, host);
	}

	/**
	 * Two hosts are equal when they have the same runtime class and matching provider name and
	 * host. Through Objects.equals, a null key matches only another null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ApiProviderHost other = (ApiProviderHost) obj;
		return Objects.equals(apiName, other.apiName) && Objects.equals(host, other.host);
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
