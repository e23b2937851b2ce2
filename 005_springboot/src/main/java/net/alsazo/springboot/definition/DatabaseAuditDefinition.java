/*
 * Carries database audit settings plus a DatabaseAuditProperties reference, exposed through Lombok
 * getters and filled through chained setters that each return this.
 */
package net.alsazo.springboot.definition;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.audit.DatabaseAuditProperties;

@Getter
public class DatabaseAuditDefinition implements Serializable {

	/** serialVersionUID **/
	private static final long serialVersionUID = 7608795474138623347L;

	private Boolean useMultiTable;
	private Boolean rejectNonAuditEntity;						// if true will reject non audit entity/object
	private DatabaseAuditProperties properties;					// audit entity/table definitions
	
	public DatabaseAuditDefinition setUseMultiTable(Boolean useMultiTable) {
		this.useMultiTable = useMultiTable;
		return this;
	}
	
	public DatabaseAuditDefinition setRejectNonAuditEntity(Boolean rejectNonAuditEntity) {
		this.rejectNonAuditEntity = rejectNonAuditEntity;
		return this;
	}
	
	/**
	 * Keeps the passed object itself rather than a copy, so the definition shares it with whoever
	 * built it; passing null clears the value.
	 */
	public DatabaseAuditDefinition setProperties(DatabaseAuditProperties properties) {
		this.properties = properties;
		return this;
	}
}
