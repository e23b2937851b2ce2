/*
 * Carries four nullable Boolean switches for foreign key handling, each set by a setter that
 * returns this and read through Lombok getters.
 */
package net.alsazo.springboot.entity;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class EntityForeignKeyParam implements Serializable {

	private static final long serialVersionUID = -1708482005683793871L;
	
	/**
	 * Boxed types let each switch stay null when unset, so readers must handle null separately
	 * from false.
	 */
	private Boolean enableExecution;
	private Boolean asyncExecution;
	private Boolean dropBeforeCreate;
	private Boolean onUpdateAction;
	
	public EntityForeignKeyParam setEnableExecution(Boolean enableExecution) {
		this.enableExecution = enableExecution;
		return this;
	}
	
	public EntityForeignKeyParam setAsyncExecution(Boolean asyncExecution) {
		this.asyncExecution = asyncExecution;
		return this;
	}
	
	public EntityForeignKeyParam setDropBeforeCreate(Boolean dropBeforeCreate) {
		this.dropBeforeCreate = dropBeforeCreate;
		return this;
	}
	
	public EntityForeignKeyParam setOnUpdateAction(Boolean onUpdateAction) {
		this.onUpdateAction = onUpdateAction;
		return this;
	}
	
}
