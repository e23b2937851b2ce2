/*
 * Record for one external API keyed by name. It holds a secret, a digest name of up to 16
 * characters, base, access and consumer URLs, and single-character consumer and active flags.
 * ApiProviderConfig rows hang off each provider by the same name.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import net.alsazo.springboot.annotation.ApiExclude;
import net.alsazo.springboot.annotation.Audit;
import net.alsazo.springboot.entity.EntityAudit;

@ApiExclude
@Audit
@Entity
@Table(name = "api_provider")
public class ApiProvider extends EntityAudit {
	
	/**
	 * Natural key of up to 128 characters; ApiProviderConfig.apiName refers to it.
	 */
	@Id
	@Column(name = "api_name", unique = true, nullable = false, length = 128)
	private String apiName;
	
	@Column(name = "secret")
	private String secret;
	
	@Column(name = "digest", length = 16)
	private String digest;
	
	@Column(name = "base_url", length = 1024)
	private String baseUrl;
	
	@Column(name = "access_url", length = 1024)
	private String accessUrl;
	
	/**
	 * Both flags are non-null single characters; their allowed values are not set here.
	 */
	@Column(name = "is_consumer", nullable = false, length = 1)
	private Character isConsumer;
	
	/**
	 * May be null, like every URL column here.
	 */
	@Column(name = "consumer_url", length = 1024)
	private String consumerUrl;
	
	@Column(name = "is_active", nullable = false, length = 1)
	private Character isActive;

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void setAccessUrl(String accessUrl) {
		this.accessUrl = accessUrl;
	}

	public void setIsConsumer(Character isConsumer) {
		this.isConsumer = isConsumer;
	}

	public void setConsumerUrl(String consumerUrl) {
		this.consumerUrl = consumerUrl;
	}

	public void setIsActive(Character isActive) {
		this.isActive = isActive;
	}

	public String getApiName() {
		return apiName;
	}

	public String getSecret() {
		return secret;
	}

	public String getDigest() {
		return digest;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getAccessUrl() {
		return accessUrl;
	}

	public Character getIsConsumer() {
		return isConsumer;
	}

	public String getConsumerUrl() {
		return consumerUrl;
	}

	public Character getIsActive() {
		return isActive;
	}
	
}
