/*
 * JPA entity for table api_provider, keyed by an api name of up to 128 characters. It holds a
 * secret, a digest string of up to 16 characters, three URLs of up to 1024 characters each, and a
 * required one-character active flag. ApiProviderConfig, ApiProviderCrud and ApiConnectRole rows
 * point to it through apiName, with cascading delete and update declared on their side.
 */
package net.alsazo.springboot.api.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import net.alsazo.springboot.entity.EntityAudit;

@Entity
@Table(name = "api_provider")
public class ApiProvider extends EntityAudit {

	/**
	 * The key is the join target for all three child tables, so changing it relies on their
	 * cascading update.
	 */
	@Id
    @Column(name = "api_name", unique = true, nullable = false, length = 128)
	private String apiName;
	
	/**
	 * A plain String column with the default length of 255, stored and returned as is.
	 */
	@Column(name = "secret")
	private String secret;
	
	@Column(name = "digest", length = 16)
	private String digest;
	
	@Column(name = "base_url", length = 1024)
	private String baseUrl;
	
	@Column(name = "access_url", length = 1024)
	private String accessUrl;
	
	@Column(name = "token_url", length = 1024)
	private String tokenUrl;
	
	/**
	 * Same shape as the active flag in ApiConnect: one Character, declared not null, with no check
	 * on its value.
	 */
	@Column(name = "is_active", nullable = false, length = 1)
	private Character isActive;
	
	public ApiProvider() { }
	
	public ApiProvider(String apiName) {
		this.apiName = apiName;
	}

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
	
	public void setTokenUrl(String tokenUrl) {
		this.tokenUrl = tokenUrl;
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
	
	public String getTokenUrl() {
		return tokenUrl;
	}

	public Character getIsActive() {
		return isActive;
	}
	
}
