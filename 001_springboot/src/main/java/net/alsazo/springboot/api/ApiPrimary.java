/*
 * Holds the caller identity read from an API request and records which header supplied it. The
 * Authorization header wins, then the service's custom auth header, and otherwise only the type
 * header is read. A credential is an optional scheme before the first space, then a Base64 prefix
 * holding key, type and name, then "::" and the content.
 */
package net.alsazo.springboot.api;

import java.util.Base64;

import lombok.Getter;

import net.alsazo.springboot.helper.StringHelper;

import org.springframework.http.HttpHeaders;

@Getter
@SuppressWarnings("all")
final class ApiPrimary {

	/**
	 * Category codes: AUTH means the Authorization header was used, HEADER the custom auth header,
	 * and TYPE only the type header.
	 */
	static final int AUTH							= 1;
	static final int HEADER							= 2;
	static final int TYPE							= 3;
	
	private String apiKey;
	private String apiName;
	private String apiType;
	private String scheme;
	private String content;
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
	 * Example: "Bearer " plus base64("k::t::n") plus "::xyz" gives scheme Bearer, content xyz, and
	 * apiKey k, apiType t, apiName n. A null or empty input gives an object with every field
	 * unset.
	 */
	static ApiPrimary parse(String authorization) {
		ApiPrimary apiPrimary = new ApiPrimary();
		if (authorization != null && !authorization.isEmpty()) {
			String text = authorization;
			int idx = text.indexOf(" ");
			// With no space, the whole text is parsed and the scheme stays null.
			if (idx != -1) {
				apiPrimary.setScheme(text.substring(0, idx));
				text = text.substring(idx + 1);
			}
			idx = text.indexOf("::");
			// With no "::", only the scheme (if any) is set. If the prefix does not split into
			// three parts, key, type and name stay null.
			if (idx != -1) {
				apiPrimary.setContent(text.substring(idx + "::".length()));
				text = text.substring(0, idx);
				// Base64 prefix holds apiKey::apiType::apiName
				String prefix = new String(Base64.getDecoder().decode(text));
				String[] split = StringHelper.split(prefix, "::", 3);
				if (split.length == 3) {
					apiPrimary
					.setApiKey(split[0])
					.setApiType(split[1])
					.setApiName(split[2]);
				}
			}
		}
		return apiPrimary;
	}
	
	static ApiPrimary parse(ApiServiceImpl<?> service, ApiRequest apiRequest) {
		ApiPrimary apiPrimary = new ApiPrimary();
		String authorization = apiRequest.getHeader(HttpHeaders.AUTHORIZATION, "");
		// An empty Authorization header falls through to the custom auth header.
		if (!authorization.isEmpty()) {
			apiPrimary = parse(authorization).setCategory(AUTH);
		} else {
			String hdrAuth = apiRequest.getHeader(service.headerName.getAuth(), "");
			if (!hdrAuth.isEmpty()) {
				apiPrimary = parse(hdrAuth).setCategory(HEADER);
			} else {
				String apiType = apiRequest.getHeader(service.headerName.getType(), "");
				// The TYPE category leaves key, name, scheme and content null.
				apiPrimary.setApiType(apiType).setCategory(TYPE);
			}
		}
		return apiPrimary;
	}
	
}
