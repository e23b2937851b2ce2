/*
 * Holds cache settings: a local-memory flag, a storage key parameter and the list of cache groups,
 * set through chained setters that return this.
 */
package net.alsazo.springboot.definition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.alsazo.springboot.cache.CacheGroupProperties;
import net.alsazo.springboot.object.StorageKeyParam;

public class CacheGroupDefinition implements Serializable {
	
	private static final long serialVersionUID = 1657076760276971903L;
	
	@Getter
	private Boolean useLocalMemory;
	
	@Getter
	private StorageKeyParam storageKeyParam;
	
	/**
	 * Starts as an empty list, so getGroups on a fresh object returns a list rather than null.
	 * setGroups replaces it with the passed reference, and passing null makes the getter return
	 * null.
	 */
	@Getter
	private List<CacheGroupProperties> groups = new ArrayList<>();
	
	public CacheGroupDefinition setUseLocalMemory(Boolean useLocalMemory) {
		this.useLocalMemory = useLocalMemory;
		return this;
	}
	
	public CacheGroupDefinition setStorageKeyParam(StorageKeyParam storageKeyParam) {
		this.storageKeyParam = storageKeyParam;
		return this;
	}
	
	public CacheGroupDefinition setGroups(List<CacheGroupProperties> groups) {
		this.groups = groups;
		return this;
	}
}
