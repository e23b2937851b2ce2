/*
 * Describes one API call: key, name, type, scheme, content, the originating `ApiRequest` and a key
 * index. It also carries a per-call attribute map. The setters chain, and attributes are typed on
 * read by the caller's generic parameter.
 */
package net.alsazo.springboot.api;

import java.io.Serializable;

import lombok.Getter;
import lombok.experimental.Accessors;

import net.alsazo.springboot.object.MapStringObject;

@Getter
@Accessors(chain = true)
public class ApiParameter implements Serializable {

	private static final long serialVersionUID = -6811110135362660687L;
	
	private String apiKey;
	private String apiName;
	private String apiType;
	private String scheme;
	private String content;
	private ApiRequest apiRequest;
	private Integer keyIndex;
	
	/**
	 * Transient, so the map is not serialized; after deserialization it is null and every
	 * `getAttribute` returns its default.
	 */
	private transient MapStringObject attributes;
	
	public ApiParameter setApiKey(String apiKey) {
		this.apiKey = apiKey;
		return this;
	}
	
	public ApiParameter setApiName(String apiName) {
		this.apiName = apiName;
		return this;
	}
	
	public ApiParameter setApiType(String apiType) {
		this.apiType = apiType;
		return this;
	}
	
	public ApiParameter setScheme(String scheme) {
		this.scheme = scheme;
		return this;
	}
	
	public ApiParameter setContent(String content) {
		this.content = content;
		return this;
	}
	
	public ApiParameter setApiRequest(ApiRequest apiRequest) {
		this.apiRequest = apiRequest;
		return this;
	}
	
	public ApiParameter setKeyIndex(Integer keyIndex) {
		this.keyIndex = keyIndex;
		return this;
	}
	
	// Attribute
	
	public <T> ApiParameter setAttribute(String name, T value) {
		// A null name is ignored, and the map is created only on the first real put.
		if (name != null) {
			if (attributes == null) {
				attributes = new MapStringObject();
			}
			attributes.put(name, value);
		}
		return this;
	}
	
	public <T> T getAttribute(String name, T defaultValue) {
		if (attributes != null) {
			@SuppressWarnings("unchecked")
			T value = (T)attributes.get(name);
			// A key stored with a null value and a missing key both yield `defaultValue`.
			return value != null ? value : defaultValue;
		}
		return defaultValue;
	}
	
	public <T> T getAttribute(String name) {
		return getAttribute(name, null);
	}
	
	public void removeAttribute(String...names) {
		// A null map, null varargs or an empty array is a no-op; unlike `ApiRequest`'s version
		// this returns nothing, so it cannot be chained.
		if (attributes != null && names != null && names.length != 0) {
			for (String name : names) {
				attributes.remove(name);
			}
		}
	}
	
}
