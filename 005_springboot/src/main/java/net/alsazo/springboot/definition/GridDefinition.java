/*
 * Groups four optional, nullable settings into a serializable holder filled through chained
 * setters, each assigning one field and returning the same instance, and read back through
 * Lombok-generated getters.
 */
package net.alsazo.springboot.definition;

import java.io.Serializable;

import lombok.Getter;
import lombok.experimental.Accessors;

import net.alsazo.springboot.object.StorageKeyParam;

@Getter
@Accessors(chain = true)
public class GridDefinition implements Serializable {

	private static final long serialVersionUID = -281875753530578929L;
	
	private Boolean useLocalMemory;
	private StorageKeyParam storageKeyParam;
	private String location;
	private String definition;
	
	
	public GridDefinition setUseLocalMemory(Boolean useLocalMemory) {
		this.useLocalMemory = useLocalMemory;
		return this;
	}
	
	/**
	 * Keeps the passed StorageKeyParam reference as-is, so the caller and this definition share
	 * one object.
	 */
	public GridDefinition setStorageKeyParam(StorageKeyParam storageKeyParam) {
		this.storageKeyParam = storageKeyParam;
		return this;
	}
	
	public GridDefinition setLocation(String location) {
		this.location = location;
		return this;
	}
	
	public GridDefinition setDefinition(String definition) {
		this.definition = definition;
		return this;
	}
	
}
