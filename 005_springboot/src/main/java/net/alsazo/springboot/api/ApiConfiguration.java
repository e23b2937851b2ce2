/*
 * Holds an API name, an expiry and a keyValue store of string pairs. Each setter returns this same
 * instance, so calls can be chained. Getters return the stored fields unchanged, and any of them
 * may be null.
 */
package net.alsazo.springboot.api;

import java.io.Serializable;

import net.alsazo.springboot.object.StringMap;

public class ApiConfiguration implements Serializable {

	private static final long serialVersionUID = 6367567564696369809L;
	
	private String apiName;
	private Integer	expiry;	
	private StringMap keyValue;
	
	public ApiConfiguration setApiName(String apiName) {
		this.apiName = apiName;
		return this;
	}
	
	public ApiConfiguration setExpiry(Integer expiry) {
		this.expiry = expiry;
		return this;
	}
	
	public ApiConfiguration setKeyValue(StringMap keyValue) {
		this.keyValue = keyValue;
		return this;
	}
	
	/**
	 * Skips the put when key or value is null. Creates keyValue on the first accepted pair, so
	 * earlier pairs survive later calls.
	 */
	public ApiConfiguration setKeyValue(String key, String value) {
		if (key != null && value != null) {
			if (this.keyValue == null) {
				this.keyValue = new StringMap();
			}
			this.keyValue.put(key, value);
		}
		return this;
	}

	public String getApiName() {
		return apiName;
	}

	public Integer getExpiry() {
		return expiry;
	}

	public StringMap getKeyValue() {
		return keyValue;
	}
	
}
