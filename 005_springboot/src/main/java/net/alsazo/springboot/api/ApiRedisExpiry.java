/*
 * Groups the expiry durations `accessNull`, `accessObject`, `consumerNull` and `consumerObject`
 * under a single `TimeUnit`, with chained setters. `unmodifiable` wraps an instance in
 * `HelperUnmodifiable.UnmodifiableApiRedisExpiry`.
 */
package net.alsazo.springboot.api;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(chain=true)
public class ApiRedisExpiry implements Serializable {
	
	private static final long serialVersionUID = 7744642148281768780L;

	/**
	 * All four Long durations are read in this unit; the fields are boxed, so each may be null
	 * independently.
	 */
	private TimeUnit unit;
	private Long accessNull;
	private Long accessObject;
	private Long consumerNull;
	private Long consumerObject;
	
	public ApiRedisExpiry setUnit(TimeUnit unit) {
		this.unit = unit;
		return this;
	}
	
	public ApiRedisExpiry setAccessNull(Long accessNull) {
		this.accessNull = accessNull;
		return this;
	}
	
	public ApiRedisExpiry setAccessObject(Long accessObject) {
		this.accessObject = accessObject;
		return this;
	}
	
	public ApiRedisExpiry setConsumerNull(Long consumerNull) {
		this.consumerNull = consumerNull;
		return this;
	}
	
	public ApiRedisExpiry setConsumerObject(Long consumerObject) {
		this.consumerObject = consumerObject;
		return this;
	}
	
	// Unmodifiable
	public static ApiRedisExpiry unmodifiable(ApiRedisExpiry apiRedisExpiry) {
		return new HelperUnmodifiable.UnmodifiableApiRedisExpiry(apiRedisExpiry);
	}
	
}
