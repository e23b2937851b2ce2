/*
 * Describes one API provider by extending `ApiProviderDto` and overriding its setters. The
 * overrides return `ApiSource`, so a chain of calls keeps the subclass type. Each override only
 * delegates to the superclass and returns this. The nested `Config` class holds string constants
 * for setting names.
 */
package net.alsazo.springboot.api;

import java.io.Serializable;

import net.alsazo.springboot.api.dto.ApiProviderDto;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;

public class ApiSource extends ApiProviderDto {
	
	private static final long serialVersionUID = 1708503581488508168L;
	
	// CONFIG
	public static final class Config implements Serializable {

		private static final long serialVersionUID = 6458099045622507300L;
		/**
		 * Eager singleton; the private constructor keeps `getInstance` the only way to get it.
		 */
		private static final Config instance = new Config(); 
		
		/**
		 * Plain String constants, usable as the name argument of `setConfig(name, value)`.
		 */
		public static final String REST_TIMEOUT_CONNECT    	 = "REST_TIMEOUT_CONNECT";
		public static final String REST_TIMEOUT_READ   		 = "REST_TIMEOUT_READ";
		public static final String USE_API_TOKEN_IN_PROCESSOR = "USE_API_TOKEN_IN_PROCESSOR";
		
		private Config() {
			// Nothing
		}
		
		public static Config getInstance() {
			return instance;
		}
	}
	
	/**
	 * The covariant return type is the whole point of these overrides; the stored state is the
	 * superclass's.
	 */
	@Override
	public ApiSource setApiName(String apiName) {
		super.setApiName(apiName);
		return this;
	}

	@Override
	public ApiSource setSecret(String secret) {
		super.setSecret(secret);
		return this;
	}

	@Override
	public ApiSource setDigest(String digest) {
		super.setDigest(digest);
		return this;
	}

	@Override
	public ApiSource setBaseUrl(String baseUrl) {
		super.setBaseUrl(baseUrl);
		return this;
	}

	@Override
	public ApiSource setAccessUrl(String accessUrl) {
		super.setAccessUrl(accessUrl);
		return this;
	}

	@Override
	public ApiSource setTokenUrl(String tokenUrl) {
		super.setTokenUrl(tokenUrl);
		return this;
	}

	@Override
	public ApiSource setIsActive(Character isActive) {
		super.setIsActive(isActive);
		return this;
	}

	@Override
	public ApiSource setHosts(StringSet hosts) {
		super.setHosts(hosts);
		return this;
	}

	@Override
	public ApiSource addHost(String host) {
		super.addHost(host);
		return this;
	}

	@Override
	public ApiSource setConfig(StringMap config) {
		super.setConfig(config);
		return this;
	}

	@Override
	public ApiSource setConfig(String name, String value) {
		super.setConfig(name, value);
		return this;
	}
		
}
