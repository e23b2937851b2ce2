/*
 * Holds a set of keys and a flat flag, filled through setters that return this.
 */
package net.alsazo.springboot.crud;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringSet;

@Getter
@Setter(AccessLevel.NONE)
public class CrudMap {
	
	private StringSet keys;
	private Boolean flat;
	
	public CrudMap setKeys(StringSet keys) {
		this.keys = keys;
		return this;
	}

	/**
	 * Null keys are skipped; otherwise ObjectHelper.useOrDefault supplies the set, with
	 * StringSet::new as the fallback, before the key is added.
	 */
	public CrudMap addKey(String key) {
		if (key != null) {
			keys = ObjectHelper.useOrDefault(keys, StringSet::new);
			keys.add(key);
		}
		return this;
	}
	
	public CrudMap setFlat(Boolean flat) {
		this.flat = flat;
		return this;
	}
	
}
