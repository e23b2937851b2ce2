/*
 * Holds the settings of one cache group, which the group handlers read when they build one handler
 * per group at start-up.
 */
package net.alsazo.springboot.cache;

import java.io.Serializable;

public class CacheGroupProperties implements Serializable {

	private static final long serialVersionUID = -3435701844815233440L;

	private String name;
	
	/**
	 * Passed to the handler's expire after each group put or loader fill; the memory store reads
	 * it as seconds, and null or zero means no deadline.
	 */
	private Integer expiry;
	
	private Boolean nullable;
	
	/**
	 * Null, zero or negative becomes 0, which means no eviction by count.
	 */
	private Integer limit;
	
	public void setName(final String name) {
		this.name = name;
	}

	public void setExpiry(final Integer expiry) {
		this.expiry = expiry;
	}

	public void setNullable(final Boolean nullable) {
		this.nullable = nullable;
	}

	public void setLimit(final Integer limit) {
		this.limit = limit;
	}

	public String getName() {
		return name;
	}

	public Integer getExpiry() {
		return expiry;
	}

	public Boolean getNullable() {
		return nullable;
	}

	public Integer getLimit() {
		return limit;
	}

}
