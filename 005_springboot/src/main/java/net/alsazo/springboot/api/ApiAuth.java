/*
 * Serializable bundle of authentication data for an API call: key, authorization value and scheme,
 * an ApiAccess, and a map of custom headers. Every setter returns this for chaining.
 */
package net.alsazo.springboot.api;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringMap;

@Getter
public class ApiAuth implements Serializable {

	private static final long serialVersionUID = 2640274620317138297L;
	
	private String apiKey;
	private String authorization;
	private String scheme;						// Authorization Scheme
	private ApiAccess apiAccess;				// API Access
	private StringMap headers;					// Custom headers
	
	public ApiAuth setApiKey(String apiKey) {
		this.apiKey = apiKey;
		return this;
	}
	
	public ApiAuth setAuthorization(String authorization) {
		this.authorization = authorization;
		return this;
	}
	
	public ApiAuth setScheme(String scheme) {
		this.scheme = scheme;
		return this;
	}
	
	public ApiAuth setApiAccess(ApiAccess apiAccess) {
		this.apiAccess = apiAccess;
		return this;
	}
	
	/**
	 * Replaces the whole map, including with null, whereas setHeader adds one entry to it.
	 */
	public ApiAuth setHeaders(StringMap headers) {
		this.headers = headers;
		return this;
	}
	
	/**
	 * A null key or null value is silently ignored and leaves headers untouched; otherwise the map
	 * is obtained through ObjectHelper.useOrDefault with StringMap::new before the entry is put,
	 * so a repeated key overwrites its earlier value.
	 */
	public ApiAuth setHeader(String key, String value) {
		if (key != null && value != null) {
			this.headers = ObjectHelper.useOrDefault(this.headers, StringMap::new);
			this.headers.put(key, value);
		}
		return this;
	}

}
