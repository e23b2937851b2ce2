/*
 * Maps api_item_request: one row per item id describing a function by package, class and name.
 * Each row also holds the function's parameter count and optional patterns, methods, consumes and
 * produces text. It extends EntityBase rather than EntityAudit, unlike the other entities here.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.entity.EntityBase;
import net.alsazo.springboot.generator.GeneratorUUID;

@Entity
@Table(
	name = "api_item_request"
)
@Getter
@Setter
public class ApiItemRequest extends EntityBase {
	
	@Id
	@GeneratorUUID
	@Column (name = "item_id", unique = true, nullable = false, length = 64)
	private String itemId;
	
	@Column(name = "package_name", nullable = false)
	private String packageName;
	
	@Column (name = "class_name", nullable = false, length = 128)
	private String className;
	
	@Column (name = "function_name", nullable = false, length = 128)
	private String functionName;
	
	@Column (name = "parameter_count", nullable = false)
	private Integer parameterCount;
	
	/**
	 * patterns allows 1024 characters; methods, consumes and produces take JPA's default length of
	 * 255.
	 */
	@Column (name = "patterns", length = 1024)
	private String patterns;
	
	@Column (name = "methods")
	private String methods;
	
	@Column (name = "consumes")
	private String consumes;
	
	@Column (name = "produces")
	private String produces; 
	
	public ApiItemRequest() {
	}

	public ApiItemRequest(String itemId) {
		this.itemId = itemId;
	}
	
}
