/*
 * JPA entity for table api_item_crud, holding a manager name with a package and class name under a
 * generated string id. It carries the same three descriptive columns as ApiCrud but has no key
 * code, flags, limit or foreign keys.
 */
package net.alsazo.springboot.api.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import net.alsazo.springboot.entity.EntityAudit;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "api_item_crud")
public class ApiItemCrud extends EntityAudit {

	@Id
    @GeneratedValue(generator = "UUIDGenerator")
    @GenericGenerator(name = "UUIDGenerator", strategy = "net.alsazo.springboot.generator.UUIDGenerator")
    @Column(name = "item_id", unique = true, nullable = false, length = 64)
	private String itemId;
	
	/**
	 * All three descriptive columns are declared not null, but the fields start as null, so each
	 * needs a value before the row is saved.
	 */
	@Column(name = "manager", nullable = false, length = 128)
	private String manager;
	
	@Column(name = "package_name", nullable = false)
	private String packageName;
	
	@Column(name = "class_name", nullable = false)
	private String className;
	
	public ApiItemCrud() { }
	
	/**
	 * Sets the id directly, for referring to an existing row by its key.
	 */
	public ApiItemCrud(String itemId) {
		this.itemId = itemId;
	}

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
