/*
 * Holds an entity id's type, its field names and an optional embedded entity description.
 */
package net.alsazo.springboot.crud;

import java.util.HashSet;
import java.util.Set;

import net.alsazo.springboot.entity.EntityIdType;

public class CrudId {

	private final EntityIdType idType;
	private final Set<String> fields;
	private final CrudEntity embeddedEntity;
	
	public CrudId(EntityIdType idType, Set<String> fields, CrudEntity embeddedEntity) {
		this.idType = idType;
		// The set is copied, so later changes to the caller's set do not reach this object; null
		// stays null.
		this.fields = fields != null ? new HashSet<String>(fields) : null;
		this.embeddedEntity = embeddedEntity;
	}
		
	public EntityIdType getIdType() {
		return idType;
	}
	public Set<String> getFields() {
		return fields;
	}
	public CrudEntity getEmbeddedEntity() {
		return embeddedEntity;
	}
	
}
