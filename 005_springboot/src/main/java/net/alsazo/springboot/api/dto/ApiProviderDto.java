/*
 * Holds one API provider's settings: name, secret, digest, three URLs, an active flag, a set of
 * hosts and a map of config entries. The scalar setters, setHosts and setConfig(StringMap) replace
 * values and return this. addHost and setConfig(name, value) instead add one entry after passing
 * the current collection and a supplier of a new one to ObjectHelper.useOrDefault.
 */
package net.alsazo.springboot.api.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;

public class ApiProviderDto implements Serializable {

	private static final long serialVersionUID = 2533860941362956466L;

	@Getter
	private String apiName;
	
	@Getter
	private String secret;
	
	@Getter
	private String digest;
	
	@Getter
	private String baseUrl;
	
	@Getter
	private String accessUrl;
	
	@Getter
	private String tokenUrl;
	
	@Getter
	private Character isActive;
	
	@Getter
	@CompareIgnore
	private StringSet hosts;
	
	@Getter
	@CompareIgnore
	private StringMap config;
	
	public ApiProviderDto setApiName(String apiName) {
		this.apiName = apiName;
		return this;
	}
	
	public ApiProviderDto setSecret(String secret) {
		this.secret = secret;
		return this;
	}
	
	public ApiProviderDto setDigest(String digest) {
		this.digest = digest;
		return this;
	}
	
	public ApiProviderDto setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
		return this;
	}
	
	public ApiProviderDto setAccessUrl(String accessUrl) {
		this.accessUrl = accessUrl;
		return this;
	}
	
	public ApiProviderDto setTokenUrl(String tokenUrl) {
		this.tokenUrl = tokenUrl;
		return this;
	}
	
	public ApiProviderDto setIsActive(Character isActive) {
		this.isActive = isActive;
		return this;
	}
	
	public ApiProviderDto setHosts(StringSet hosts) {
		this.hosts = hosts;
		return this;
	}
	
	/**
	 * A null host is ignored and leaves hosts untouched. Otherwise hosts is reassigned from
	 * ObjectHelper.useOrDefault, given the current set and a supplier of a new StringSet, and the
	 * host is added to that result.
	 */
	public ApiProviderDto addHost(String host) {
		if (host != null) {
			hosts = ObjectHelper.useOrDefault(hosts, () -> new StringSet());
			hosts.add(host);
		}
		return this;
	}
	
	public ApiProviderDto setConfig(StringMap config) {
		this.config = config;
		return this;
	}
	
	/**
	 * Unlike the overload above, which swaps the whole map, this adds one entry. A null name is
	 * skipped, but a null value is passed to put as is.
	 */
	public ApiProviderDto setConfig(String name, String value) {
		if (name != null) {
			config = ObjectHelper.useOrDefault(config, () -> new StringMap());
			config.put(name, value);
		}
		return this;
	}
	
}
