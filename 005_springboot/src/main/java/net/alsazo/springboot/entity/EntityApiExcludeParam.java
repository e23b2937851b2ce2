/*
 * Gathers a transaction manager name and entity classes through setters that return this; Lombok
 * generates the getters.
 */
package net.alsazo.springboot.entity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

import lombok.Getter;

@Getter
public class EntityApiExcludeParam implements Serializable {

	private static final long serialVersionUID = 3311927336489693044L;
	
	private String trxManagerName;
	private Collection<Class<?>> entityClasses;
	
	public EntityApiExcludeParam setTrxManagerName(String trxManagerName) {
		this.trxManagerName = trxManagerName;
		return this;
	}
	
	/**
	 * Stores the caller's collection itself, so later adds write into it and throw if it is
	 * unmodifiable.
	 */
	public EntityApiExcludeParam setEntityClasses(Collection<Class<?>> entityClasses) {
		this.entityClasses = entityClasses;
		return this;
	}
	
	/**
	 * Null input changes nothing; otherwise a LinkedHashSet is created on first use, dropping
	 * duplicates and keeping insertion order.
	 */
	public EntityApiExcludeParam addEntityClasses(Collection<Class<?>> entityClasses) {
		if (entityClasses != null) {
			if (this.entityClasses == null) {
				this.entityClasses = new LinkedHashSet<>();
			}
			this.entityClasses.addAll(entityClasses);
		}
		return this;
	}
	
	public EntityApiExcludeParam addEntityClasses(Class<?> ... entityClasses) {
		if (entityClasses != null) {
			if (this.entityClasses == null) {
				this.entityClasses = new LinkedHashSet<>();
			}
			// Null elements of the array are added as well.
			this.entityClasses.addAll(Arrays.asList(entityClasses));
		}
		return this;
	}
		
}
