/*
 * Maps api_item_crud: one row per item id, holding a manager name and a package and class name.
 * Unlike ApiCrud, it carries no limit or flags.
 */
package net.alsazo.springboot.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.generator.GeneratorUUID;

@Entity
@Table(
	name = "api_item_crud"
)
@Getter
@Setter
public class ApiItemCrud extends EntityAudit {

	@Id
	@GeneratorUUID
	@Column (name = "item_id", unique = true, nullable = false, length = 64)
	private String itemId;

	@Column (name = "manager", nullable = false, length = 128)
	private String manager;
	
	@Column (name = "package_name", nullable = false)
	private String packageName;
	
	@Column (name = "class_name", nullable = false)
	private String className;
	
	public ApiItemCrud() {
	}

	public ApiItemCrud(String itemId) {
		this.itemId = itemId;
	}
	
}
