/*
 * Maps api_provider_config, a name/value store per API provider. Each row is keyed by the provider
 * name plus a config name, so one provider can have many named settings. The table is indexed on
 * api_name and tied to ApiProvider by a foreign key that cascades on delete and update. Equality
 * and hashing use only the key pair.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.sql.Types;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.annotation.ForeignKeyEntity;
import net.alsazo.springboot.annotation.ForeignKeyJoin;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.ForeignKeyAction;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(
	name = "api_provider_config",
	indexes = { @Index(name = "idx_api_provider_config__api_provider", columnList = "api_name") }
)
@ForeignKeyEntity(
	name = "fk_api_provider_config__api_provider",
	referencedEntity = ApiProvider.class, 
	fieldJoins = { @ForeignKeyJoin(field = "apiName", referencedField = "apiName") }, 
	onDeleteAction = ForeignKeyAction.CASCADE,
	onUpdateAction = ForeignKeyAction.CASCADE
)
@Getter
@Setter
public class ApiProviderConfig extends EntityAudit {

	@Id
	@Column(name = "api_name", nullable = false, length = 128)
	private String apiName;
	
	@Id
	@Column(name = "config_name", nullable = false, length = 128)
	private String configName;
	
	// Hibernate treats this column as the JDBC LONGVARCHAR type rather than the VARCHAR a String
	// maps to by default; the value may be null.
	@JdbcTypeCode(Types.LONGVARCHAR)
	@Column(name = "config_value")
	private String configValue;
	
	@Transient
	private ApiProvider apiProvider;
	
	public ApiProviderConfig() {
	}
	
	public ApiProviderConfig(String apiName, String configName) {
		this.apiName 	= apiName;
		this.configName = configName;
	}
	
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
		// Example: ("p", "timeout") equals any other instance with that pair, whatever their
		// configValue.
		return Objects.equals(apiName, other.apiName) && Objects.equals(configName, other.configName);
	}
	
}
