/*
 * Holds the JWT settings (secret, digest name and expiry) as one serializable value with chained
 * setters. `unmodifiable` wraps an instance in `HelperUnmodifiable.UnmodifiableApiJwtParam`.
 */
package net.alsazo.springboot.api;

import java.io.Serializable;

import lombok.Getter;
import lombok.experimental.Accessors;

import net.alsazo.springboot.object.TimeValue;

@Getter
@Accessors(chain=true)
public class ApiJwtParam implements Serializable {
	
	private static final long serialVersionUID = 6661024829426698815L;

	private String secret;
	private String digest;
	/**
	 * Expiry is kept as a `TimeValue` rather than a plain number.
	 */
	private TimeValue expiry;
	
	public ApiJwtParam setSecret(String secret) {
		this.secret = secret;
		return this;
	}
	
	public ApiJwtParam setDigest(String digest) {
		this.digest = digest;
		return this;
	}
		
	public ApiJwtParam setExpiry(TimeValue expiry) {
		this.expiry = expiry;
		return this;
	}
	
	// Unmodifiable
	public static ApiJwtParam unmodifiable(ApiJwtParam apiJwtParam) {
		return new HelperUnmodifiable.UnmodifiableApiJwtParam(apiJwtParam);
	}
	
}
