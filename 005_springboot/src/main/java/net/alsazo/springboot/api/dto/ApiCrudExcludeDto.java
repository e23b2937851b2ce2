/*
 * Serializable pairing of a CRUD code with a field name, plus an optional link to the CRUD entry
 * it belongs to. The setters return this for chaining.
 */
package net.alsazo.springboot.api.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

@Getter
public class ApiCrudExcludeDto implements Serializable {

	private static final long serialVersionUID = -1195043199090958235L;
	
	private String apiCrudCode;
	
	private String fieldName;
	
	/**
	 * Set independently of apiCrudCode; nothing keeps the two consistent.
	 */
	@CompareIgnore
	private ApiCrudDto apiCrud;

	public ApiCrudExcludeDto setApiCrudCode(String apiCrudCode) {
		this.apiCrudCode = apiCrudCode;
		return this;
	}

	public ApiCrudExcludeDto setFieldName(String fieldName) {
		this.fieldName = fieldName;
		return this;
	}

	public ApiCrudExcludeDto setApiCrud(ApiCrudDto apiCrud) {
		this.apiCrud = apiCrud;
		return this;
	}
	
}
