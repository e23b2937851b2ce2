/*
 * Holds the header names the API reads, one String per header field (token, auth, signature,
 * timestamp and the rest), so the names can be set per configuration. Each setter stores its value
 * and returns the same instance so calls can be chained, and Lombok generates the getters.
 * `unmodifiable` returns a `HelperUnmodifiable.UnmodifiableApiHeaderName` built around a given
 * instance, typed as `ApiHeaderName`.
 */
package net.alsazo.springboot.api;

import java.io.Serializable;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(chain = true)
public class ApiHeaderName implements Serializable {
	
	private static final long serialVersionUID = 1358975007109615928L;

	/**
	 * Each field holds a header name, not its value; `ApiHeaderValue` carries the parsed values
	 * and can keep a reference back to this object.
	 */
	private String token;
	private String auth;
	private String type;
	private String signature;
	private String timestamp;
	private String zoneOffset;
	private String from;
	private String data;
	private String appId;
	
	public ApiHeaderName setToken(String token) {
		this.token = token;
		return this;
	}
	
	public ApiHeaderName setAuth(String auth) {
		this.auth = auth;
		return this;
	}
	
	public ApiHeaderName setType(String type) {
		this.type = type;
		return this;
	}
	
	public ApiHeaderName setSignature(String signature) {
		this.signature = signature;
		return this;
	}
	
	public ApiHeaderName setTimestamp(String timestamp) {
		this.timestamp = timestamp;
		return this;
	}
	
	public ApiHeaderName setZoneOffset(String zoneOffset) {
		this.zoneOffset = zoneOffset;
		return this;
	}
	
	public ApiHeaderName setFrom(String from) {
		this.from = from;
		return this;
	}
	
	public ApiHeaderName setData(String data) {
		this.data = data;
		return this;
	}
	
	public ApiHeaderName setAppId(String appId) {
		this.appId = appId;
		return this;
	}
		
	// Unmodifiable
	public static ApiHeaderName unmodifiable(ApiHeaderName apiHeaderName) {
		// Callers get the wrapper typed as the base class, so code holding it cannot tell it apart
		// from a plain instance by type alone.
		return new HelperUnmodifiable.UnmodifiableApiHeaderName(apiHeaderName);
	}
	
}
