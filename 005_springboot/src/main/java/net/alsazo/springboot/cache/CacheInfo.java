/*
 * Serializable, tree-shaped cache description. A node carries a name, label, default flag, expiry,
 * nullable flag and limit, and may hold child nodes keyed by group name in groups. Lombok makes
 * getters only, and the setters return this so that a whole tree can be built in one chain.
 */
package net.alsazo.springboot.cache;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.object.TimeValue;

@Getter
@Setter(AccessLevel.NONE)
public class CacheInfo implements Serializable {

	private static final long serialVersionUID = 6448877066012133588L;

	private Map<String, CacheInfo> groups;
	private String group;
	private String name;
	private String label;
	private Boolean isDefault;
	private TimeValue expiry;
	private Boolean nullable;
	private Integer limit;
	
	public CacheInfo setGroups(Map<String, CacheInfo> groups) {
		this.groups = groups;
		return this;
	}
	
	/**
	 * Adds or replaces the child stored under group, creating an insertion-ordered LinkedHashMap
	 * on first use so that children list in the order they were added. A null group is ignored and
	 * leaves groups untouched. setGroups, by contrast, swaps in the caller's map as given.
	 */
	public CacheInfo putGroup(String group, CacheInfo cacheInfo) {
		if (group != null) {
			if (groups == null) {
				groups = new LinkedHashMap<String, CacheInfo>();
			}
			groups.put(group, cacheInfo);
		}
		return this;
	}
	
	public CacheInfo setGroup(String group) {
		this.group = group;
		return this;
	}

	public CacheInfo setName(String name) {
		this.name = name;
		return this;
	}

	public CacheInfo setLabel(String label) {
		this.label = label;
		return this;
	}

	public CacheInfo setIsDefault(Boolean isDefault) {
		this.isDefault = isDefault;
		return this;
	}

	public CacheInfo setExpiry(TimeValue expiry) {
		this.expiry = expiry;
		return this;
	}

	public CacheInfo setNullable(Boolean nullable) {
		this.nullable = nullable;
		return this;
	}

	public CacheInfo setLimit(Integer limit) {
		this.limit = limit;
		return this;
	}
	
}
