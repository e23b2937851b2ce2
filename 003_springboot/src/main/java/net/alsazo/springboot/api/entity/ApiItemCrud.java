/*
 * Snapshot row for one entity class available to CRUD, written in batches by ApiHandler1 and used
 * as the reference set when ApiCrud rows are pruned. Its manager, package and class name columns
 * form the tuple that the pruning query compares.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import net.alsazo.springboot.annotation.ApiExclude;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.generator.UUIDGenerator;

import org.hibernate.annotations.GenericGenerator;

@ApiExclude
@Entity
@Table(name = "api_item_crud")
public class ApiItemCrud extends EntityAudit {
	
	/**
	 * Surrogate key that UUIDGenerator fills on persist, so callers leave it unset; the same class
	 * may appear under several managers.
	 */
	@Id
	@GeneratedValue(generator = "UUIDGenerator")
	@GenericGenerator(name = "UUIDGenerator", type = UUIDGenerator.class)
	@Column(name = "item_id", unique = true, nullable = false, length = 64)
	private String itemId;
	
	/**
	 * Holds an empty string for the default manager and the manager's name otherwise, as set by
	 * ApiHandler1.
	 */
	@Column(name = "manager", nullable = false, length = 128)
	private String manager;
	
	@Column(name = "package_name", nullable = false)
	private String packageName;
	
	@Column(name = "class_name", nullable = false)
	private String className;

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setManager(String manager) {
		this.manager = manager;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getItemId() {
		return itemId;
	}

	public String getManager() {
		return manager;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getClassName() {
		return className;
	}
	
}
