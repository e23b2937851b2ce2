/*
 * Holds the description of one entity as exposed for CRUD: its EntityInfo metadata, CRUD name, id
 * and field list. Instances sort by CRUD name, ignoring case, and compare equal only when all four
 * parts match.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.alsazo.springboot.entity.EntityInfo;

public class CrudEntity implements Comparable<CrudEntity> {

	/**
	 * Left out of JSON output, but still part of equals and hashCode.
	 */
	@JsonIgnore
	private final EntityInfo entityInfo;

	private final String crudName;

	private final CrudId id;

	private final List<CrudField> fields;

	public CrudEntity(EntityInfo entityInfo, String crudName, CrudId id, List<CrudField> fields) {
		this.entityInfo = entityInfo;
		this.crudName = crudName;
		this.id = id;
		// Wraps the given list in a read-only view without copying it, so later changes to the
		// caller's list still show through. A null list stays null.
		this.fields = fields != null ? Collections.unmodifiableList(fields) : null;
	}

	@Override
	public int compareTo(CrudEntity o) {
		// Returns 0 when either name is null, so such entities tie with everything. For example,
		// "user" against "Account" is positive because case is ignored.
		return o == null || o.getCrudName() == null || this.crudName == null ? 
				0 : this.crudName.compareToIgnoreCase(o.getCrudName());
	}

	@Override
	public int hashCode() {
		return Objects.hash(crudName, entityInfo, fields, id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CrudEntity other = (CrudEntity) obj;
		return Objects.equals(crudName, other.crudName) && Objects.equals(entityInfo, other.entityInfo)
				&& Objects.equals(fields, other.fields) && Objects.equals(id, other.id);
	}

	public EntityInfo getEntityInfo() {
		return entityInfo;
	}

	public String getCrudName() {
		return crudName;
	}

	public CrudId getId() {
		return id;
	}

	public List<CrudField> getFields() {
		return fields;
	}

}
