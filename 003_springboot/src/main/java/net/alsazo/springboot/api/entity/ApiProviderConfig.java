/*
 * Named configuration values per ApiProvider, keyed by the pair of API name and config name, so
 * one provider holds any number of distinct settings. The value column is mapped as LONGVARCHAR
 * and has no length cap, unlike the 128-character key parts. Rows are deleted by the database
 * along with their provider.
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

import java.sql.Types;
import java.util.Objects;

import net.alsazo.springboot.annotation.ApiExclude;
import net.alsazo.springboot.annotation.Audit;
import net.alsazo.springboot.entity.EntityAudit;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@ApiExclude
@Audit
@Entity
@Table(name = "api_provider_config")
public class ApiProviderConfig extends EntityAudit {
	
	/**
	 * With configName it forms the composite key. equals and hashCode use only these two, so set
	 * both before hashing the entity.
	 */
	@Id
	@Column(name = "api_name", nullable = false, length = 128)
	private String apiName;
	
	@Id
	@Column(name = "config_name", nullable = false, length = 128)
	private String configName;
	
	/**
	 * LONGVARCHAR mapping lets the value go beyond the default column length; it may be null.
	 */
	@JdbcTypeCode(Types.LONGVARCHAR)
	@Column(name = "config_value")
	private String configValue;
	
	/**
	 * Read-only association over api_name; write the key through apiName. The database foreign key
	 * cascades deletes from api_provider.
	 */
	@OnDelete(action = OnDeleteAction.CASCADE)
	@ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "api_name", nullable = false, insertable = false, updatable = false, foreignKey = @ForeignKey(name = "fk_api_provider_config__api_provider"))
    private ApiProvider apiProvider;

	@Override
	public int hashCode() {
		return Objects.hash(apiName, configName);
	}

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
		ApiProviderConfig other = (ApiProviderConfig) obj;
		return Objects.equals(apiName, other.apiName) && Objects.equals(configName, other.configName);
	}

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public void setConfigValue(String configValue) {
		this.configValue = configValue;
	}

	public void setApiProvider(ApiProvider apiProvider) {
		this.apiProvider = apiProvider;
	}

	public String getApiName() {
		return apiName;
	}

	public String getConfigName() {
		return configName;
	}

	public String getConfigValue() {
		return configValue;
	}

	public ApiProvider getApiProvider() {
		return apiProvider;
	}
	
}
