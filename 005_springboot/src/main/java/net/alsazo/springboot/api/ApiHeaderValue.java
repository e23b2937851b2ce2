/*
 * Holds the header values taken from one request, the typed counterpart of `ApiHeaderName`. The
 * timestamp is a Long and the zone offset a `java.time.ZoneOffset`, not raw strings. The instance
 * also keeps the `ApiHeaderName` used to find the values. The setters chain by returning this, and
 * `unmodifiable` wraps an instance in `HelperUnmodifiable.UnmodifiableApiHeaderValue`.
 */
package net.alsazo.springboot.api;

import java.io.Serializable;
import java.time.ZoneOffset;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(chain = true)
public class ApiHeaderValue implements Serializable {

	private static final long serialVersionUID = 641003201605609363L;

	private String token;
	private String auth;
	private String type;
	private String signature;
	/**
	 * A boxed Long, so an absent timestamp stays null rather than becoming zero.
	 */
	private Long timestamp;
	private ZoneOffset zoneOffset;
	private String from;
	private String data;
	private String appId;
	/**
	 * Records which header names these values were read under, linking the value set to its name
	 * set.
	 */
	private ApiHeaderName apiHeaderName;
	
	public ApiHeaderValue setToken(String token) {
		this.token = token;
		return this;
	}
	
	public ApiHeaderValue setAuth(String auth) {
		this.auth = auth;
		return this;
	}
	
	public ApiHeaderValue setType(String type) {
		this.type = type;
		return this;
	}
	
	public ApiHeaderValue setSignature(String signature) {
		this.signature = signature;
		return this;
	}
	
	public ApiHeaderValue setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
		return this;
	}
	
	public ApiHeaderValue setZoneOffset(ZoneOffset zoneOffset) {
		this.zoneOffset = zoneOffset;
		return this;
	}
	
	public ApiHeaderValue setFrom(String from) {
		this.from = from;
		return this;
	}
	
	public ApiHeaderValue setData(String data) {
		this.data = data;
		return this;
	}
	
	public ApiHeaderValue setAppId(String appId) {
		this.appId = appId;
		return this;
	}
	
	public ApiHeaderValue setApiHeaderName(ApiHeaderName apiHeaderName) {
		this.apiHeaderName = apiHeaderName;
		return this;
	}
		
	// Unmodifiable
	public static ApiHeaderValue unmodifiable(ApiHeaderValue apiHeaderValue) {
		// Returns a wrapper built from the given instance rather than the instance itself.
		return new HelperUnmodifiable.UnmodifiableApiHeaderValue(apiHeaderValue);
	}
	
}
