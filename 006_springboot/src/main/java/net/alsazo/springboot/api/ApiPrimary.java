/*
 * Turns the credentials on an incoming request into one holder of key, type, name, scheme and
 * content, and records which of three sources they came from. parse(ApiServiceImpl, ApiRequest)
 * checks the sources in a fixed order and hands both credential headers to parse(String). That
 * method splits the value into a scheme, a Base64 prefix and a trailing content part. Fields are
 * filled through chained setters and read through public getters.
 */
package net.alsazo.springboot.api;

import java.util.Base64;

import net.alsazo.springboot.helper.StringHelper;

final class ApiPrimary {
	
	static final int AUTH = 1; // dari Authorization header 
	static final int HEADER = 2; // dari Auth header
	static final int TYPE = 3; // dari Api type header

	private String apiKey;
	private String apiName;
	private String apiType;
	
	private String scheme;
	private String content;
	
	/**
	 * Stays 0 unless a setter is called; parse(String) alone never sets it, so its result matches
	 * none of AUTH, HEADER or TYPE.
	 */
	private int category;

	ApiPrimary setApiKey(String apiKey) {
		this.apiKey = apiKey;
		return this;
	}
	
	ApiPrimary setApiName(String apiName) {
		this.apiName = apiName;
		return this;
	}

	ApiPrimary setApiType(String apiType) {
		this.apiType = apiType;
		return this;
	}

	ApiPrimary setScheme(String scheme) {
		this.scheme = scheme;
		return this;
	}

	ApiPrimary setContent(String content) {
		this.content = content;
		return this;
	}
	
	ApiPrimary setCategory(int category) {
		this.category = category;
		return this;
	}
	
	/**
	 * For "Bearer P::body", where P is the Base64 of "k::t::n", scheme becomes "Bearer", content
	 * "body", key "k", type "t", name "n". Null or empty input returns a holder with every field
	 * null.
	 */
	static ApiPrimary parse(String authorization) {
		ApiPrimary apiPrimary = new ApiPrimary();
		if (authorization != null && !authorization.isEmpty()) {
			String text = authorization;
			// With no space the scheme stays null and the whole value is searched for "::".
			int idx = text.indexOf(" ");
			if (idx != -1) {
				apiPrimary.setScheme(text.substring(0, idx));
				text = text.substring(idx + 1);
			}
			// indexOf finds the first "::", so any later "::" stays inside the content. With none,
			// only the scheme can be set.
			idx = text.indexOf("::");
			if (idx != -1) {
				apiPrimary.setContent(text.substring(idx + "::".length()));
				text = text.substring(0, idx);
				// A prefix that is not valid Base64 makes the JDK decoder throw
				// IllegalArgumentException, which is not caught here.
				String prefix = new String(Base64.getDecoder().decode(text));
				String[] split = StringHelper.split(prefix, "::", 3);
				// Key, type and name are set only when the split gives exactly three parts;
				// otherwise all three stay null.
				if (split.length == 3) {
					apiPrimary.setApiKey(split[0]).setApiType(split[1]).setApiName(split[2]);
				}
			}
		}
		return apiPrimary;
	}
	
	/**
	 * Uses the Authorization header first, then the service's configured auth header, and only
	 * when both are empty the type header. Empty and absent headers are treated alike because each
	 * read defaults to "". This reads service.headerName, so that field must already be set.
	 */
	static ApiPrimary parse(ApiServiceImpl<?> service, ApiRequest apiRequest) {
		ApiPrimary apiPrimary = new ApiPrimary(); 
		
		String authorization = apiRequest.getHeader("Authorization", "");
		if (!authorization.isEmpty()) {
			apiPrimary = parse(authorization).setCategory(AUTH);
		} else {
			String hdrAuth = apiRequest.getHeader(service.headerName.getAuth(), "");
			if (!hdrAuth.isEmpty()) {
				apiPrimary = parse(hdrAuth).setCategory(HEADER);
			} else {				
				String apiType = apiRequest.getHeader(service.headerName.getType(), "");
				apiPrimary.setApiType(apiType).setCategory(TYPE);
			}
		}
		return apiPrimary;
	}


	public String getApiKey() {
		return apiKey;
	}

	public String getApiName() {
		return apiName;
	}

	public String getApiType() {
		return apiType;
	}

	public String getScheme() {
		return scheme;
	}
	
	public String getContent() {
		return content;
	}
	
	public int getCategory() {
		return category;
	}
	
}
