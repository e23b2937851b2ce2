/*
 * Serializable pairing of a CRUD code with a field name, plus an optional CRUD entry reference. It
 * has the same shape as the exclude DTO, with chaining setters.
 */
package net.alsazo.springboot.api.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;

@Getter
public class ApiCrudFieldDto implements Serializable {

	private static final long serialVersionUID = -1195043199090958235L;
	
	private String apiCrudCode;
	
	private String fieldName;
	
	/**
	 * Held alongside apiCrudCode without any check that the two agree.
	 */
	@CompareIgnore
	private ApiCrudDto apiCrud;

	public ApiCrudFieldDto setApiCrudCode(String apiCrudCode) {
		this.apiCrudCode = apiCrudCode;
		return this;
	}

	public ApiCrudFieldDto setFieldName(String fieldName) {
		this.fieldName = fieldName;
		return this;
	}

	public ApiCrudFieldDto setApiCrud(ApiCrudDto apiCrud) {
		this.apiCrud = apiCrud;
		return this;
	}
	
}
