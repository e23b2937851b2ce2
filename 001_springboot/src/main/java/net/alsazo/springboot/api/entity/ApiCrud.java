/*
 * Maps api_crud, one row per CRUD code. Each row holds a manager name, a package and class name, a
 * maximum limit and three one-character flags; every column except the key is non-null.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.entity.EntityAudit;

@Entity
@Table(
	name = "api_crud"
)
@Getter
@Setter
public class ApiCrud extends EntityAudit {

	@Id
	@Column (name = "api_crud_code", unique = true, nullable = false, length = 128)
	private String apiCrudCode;

	@Column (name = "manager", nullable = false, length = 128)
	private String manager;
	
	/**
	 * package_name and class_name give no length, so JPA's default of 255 characters applies.
	 */
	@Column (name = "package_name", nullable = false)
	private String packageName;
	
	@Column (name = "class_name", nullable = false)
	private String className;
	
	@Column (name = "max_limit", nullable = false)
	private Integer maxLimit;
	
	@Column (name = "is_use_native", nullable = false)
	private Character isUseNative;
	
	@Column (name = "is_stack_enabled", nullable = false)
	private Character isStackEnabled;
	
	@Column (name = "is_load_enabled", nullable = false)
	private Character isLoadEnabled;
	
	public ApiCrud() {
	}

	/**
	 * Sets only the key; all the other non-null columns must be filled before the row is saved.
	 */
	public ApiCrud(String apiCrudCode) {
		this.apiCrudCode = apiCrudCode;
	}
	
}
