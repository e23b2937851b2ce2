/*
 * An insertion-ordered map from string keys to ItemStringSet values; every constructor passes its
 * arguments unchanged to the matching LinkedHashMap constructor, so iteration follows insertion
 * order unless access order is requested.
 */
package net.alsazo.springboot.sysparam.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import net.alsazo.springboot.object.ItemStringSet;

public class SysCodesMapDto extends LinkedHashMap<String, ItemStringSet> {
	
	private static final long serialVersionUID = -2109976878826159686L;

	public SysCodesMapDto() {
		super();
	}

	public SysCodesMapDto(int initialCapacity, float loadFactor, boolean accessOrder) {
		super(initialCapacity, loadFactor, accessOrder);
	}

	public SysCodesMapDto(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public SysCodesMapDto(int initialCapacity) {
		super(initialCapacity);
	}

	public SysCodesMapDto(Map<String, ItemStringSet> m) {
		super(m);
	}
	
}
