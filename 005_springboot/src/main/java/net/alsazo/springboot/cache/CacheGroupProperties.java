/*
 * Serializable settings for a named cache group: an expiry as a TimeValue, a nullable flag and an
 * integer limit, set by chaining setters.
 */
package net.alsazo.springboot.cache;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.object.TimeValue;

/**
 * Lombok generates getters only, so the hand-written setters are the only setters; each returns
 * this for chaining, and any field left unset stays null.
 */
@Getter
@Setter(AccessLevel.NONE)
public class CacheGroupProperties implements Serializable {

	private static final long serialVersionUID = 3046377987019420021L;

	private String name;
	private TimeValue expiry;
	private Boolean nullable;
	private Integer limit;
	
	public CacheGroupProperties setName(String name) {
		this.name = name;
		return this;
	}

	public CacheGroupProperties setExpiry(TimeValue expiry) {
		this.expiry = expiry;
		return this;
	}

	public CacheGroupProperties setNullable(Boolean nullable) {
		this.nullable = nullable;
		return this;
	}

	public CacheGroupProperties setLimit(Integer limit) {
		this.limit = limit;
		return this;
	}
	
}
