/*
 * Maps api_provider: one row per API name. Each row holds a secret, a 16-character digest field,
 * base, access and token URLs of up to 1024 characters each, and a required one-character active
 * flag.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.entity.EntityAudit;

@Entity
@Table(
	name = "api_provider"
)
@Getter
@Setter
public class ApiProvider extends EntityAudit {

	@Id	
	@Column (name = "api_name", unique = true, nullable = false, length = 128)
	private String apiName;
	
	@Column (name = "secret")
	private String secret;
	
	@Column (name = "digest", length = 16)
	private String digest;

	@Column (name = "base_url", length = 1024)
	private String baseUrl;

	@Column (name = "access_url", length = 1024)
	private String accessUrl;

	@Column (name = "token_url", length = 1024)
	private String tokenUrl;

	@Column (name = "is_active", nullable = false, length = 1)
	private Character isActive;
	
	public ApiProvider() {
	}

	/**
	 * Sets only apiName; isActive is non-null, so it must be set before saving.
	 */
	public ApiProvider(String apiName) {
		this.apiName = apiName;
	}
	
}
