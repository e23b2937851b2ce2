/*
 * Carries a transaction manager name and a collection of entity classes, set by chained setters
 * and read through Lombok getters.
 */
package net.alsazo.springboot.entity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

import lombok.Getter;

@Getter
public class EntityAuditParam implements Serializable {

	private static final long serialVersionUID = -3395323219870066908L;
	
	private String trxManagerName;
	private Collection<Class<?>> entityClasses;
	
	public EntityAuditParam setTrxManagerName(String trxManagerName) {
		this.trxManagerName = trxManagerName;
		return this;
	}
	
	public EntityAuditParam setEntityClasses(Collection<Class<?>> entityClasses) {
		this.entityClasses = entityClasses;
		return this;
	}
	
	/**
	 * Merges into the held collection, first creating a LinkedHashSet if none exists; a null
	 * argument leaves the state unchanged.
	 */
	public EntityAuditParam addEntityClasses(Collection<Class<?>> entityClasses) {
		if (entityClasses != null) {
			if (this.entityClasses == null) {
				this.entityClasses = new LinkedHashSet<>();
			}
			this.entityClasses.addAll(entityClasses);
		}
		return this;
	}
	
	/**
	 * When the held collection is the LinkedHashSet created here, passing A.class twice stores it
	 * only once.
	 */
	public EntityAuditParam addEntityClasses(Class<?> ... entityClasses) {
		if (entityClasses != null) {
			if (this.entityClasses == null) {
				this.entityClasses = new LinkedHashSet<>();
			}
			this.entityClasses.addAll(Arrays.asList(entityClasses));
		}
		return this;
	}
	
}
