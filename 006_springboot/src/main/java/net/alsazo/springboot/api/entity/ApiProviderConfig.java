/*
 * JPA entity for table api_provider_config, storing named text settings for each ApiProvider, with
 * one row per pair of api name and config name. equals and hashCode use only that pair, so setting
 * a new value keeps the same identity. The ApiProvider reference is transient and is filled only
 * by callers.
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

import org.hibernate.annotations.Type;

/**
 * Indexed by provider name so that all settings of one provider can be read together; provider
 * deletes and renames are declared to cascade here.
 */
@Entity
@Table(
	name = "api_provider_config",
	indexes = {
		@Index(
			name = "idx_api_provider_config__api_provider",
			columnList = "api_name"
		)
	}
)
@ForeignKeyEntity(
	name = "fk_api_provider_config__api_provider",
	referencedEntity = ApiProvider.class,
	fieldJoins = @ForeignKeyJoin(field = "apiName", referencedField = "apiName"),
	onDeleteAction = ForeignKeyAction.CASCADE,
	onUpdateAction = ForeignKeyAction.CASCADE
)
public class ApiProviderConfig extends EntityAudit {

	@Id
    @Column(name = "api_name", nullable = false, length = 128)
	private String apiName;
	
	// Names are unique only within one provider: ("a","x") and ("b","x") are distinct rows.
	@Id
	@Column(name = "config_name", nullable = false, length = 128)
	private String configName;
	
	// TextType maps the value to a long text column, so it is not bound by the 255-character
	// default of plain String columns; the value may also be null.
	@Type(type = "org.hibernate.type.TextType")
	@Column(name = "config_value")
	private String configValue;
	
	// Kept only in memory; it is null after loading until setApiProvider is called.
	@Transient
	private ApiProvider apiProvider;
	
	public ApiProviderConfig() { }

	public ApiProviderConfig(String apiName, String configName) {
		this.apiName = apiName;
		this.configName = configName;
	}
	
	// Uses only the two key fields, so changing configValue never moves an instance within a
	// hashed collection.
	@Override
	public int hashCode() {
		return Objects.hash(apiName, configName);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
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
