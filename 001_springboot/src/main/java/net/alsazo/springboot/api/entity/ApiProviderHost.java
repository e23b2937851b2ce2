/*
 * Maps the api_provider_host table, which records each host, up to 64 characters, that belongs to
 * an ApiProvider. The key is the apiName and host pair, so one provider can list many hosts but
 * each host only once. apiName is declared as a foreign key to ApiProvider, with CASCADE on delete
 * and update.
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

@Getter
@Setter
@Entity
@Table(
	name = "api_provider_host",
	indexes = {
		@Index(name = "idx_api_provider_host__api_provider", columnList = "api_name")
	}
)
@ForeignKeyEntity(
	name = "fk_api_provider_host__api_provider",
	referencedEntity = ApiProvider.class,
	fieldJoins = { @ForeignKeyJoin(field = "apiName", referencedField = "apiName") },
	onDeleteAction = ForeignKeyAction.CASCADE,
	onUpdateAction = ForeignKeyAction.CASCADE
)
public class ApiProviderHost extends EntityAudit {

	public ApiProviderHost() {}
	public ApiProviderHost(String apiName, String host) {
		this.apiName = apiName;
		this.host = host;
	}
	
	@Id
	@Column(name = "api_name", nullable = false, length = 128)
	private String apiName;
	
	@Id
	@Column(name = "host", nullable = false, length = 64)
	private String host;
	
	@Transient
	private ApiProvider apiProvider;

	// Hashes exactly the two key fields that equals compares, so equal rows always get the same
	// hash code.
	@Override
	public int hashCode() {
		return Objects.hash(apiName, host);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) 
			return true;
		if (obj == null) 
			return false;
		// The getClass check means an instance of a subclass never equals an ApiProviderHost, even
		// when the keys match.
		if (getClass() != obj.getClass())
			return false;
		ApiProviderHost other = (ApiProviderHost) obj;
		return 
			Objects.equals(apiName, other.apiName) &&
			Objects.equals(host, other.host)
		;
	}

}
