/*
 * Serializable holder of one StringList with a setter that returns this.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.helper.ObjectHelper;

public class ItemStringList implements Serializable {

	private static final long serialVersionUID = 5142938431286156278L;
	
	@Getter private StringList item;

	public ItemStringList setItem(StringList item) {
		this.item = item;
		return this;
	}
	
	/**
	 * Passes the current list and a StringList constructor to ObjectHelper.useOrDefault, stores
	 * what it returns, then appends value.
	 */
	public ItemStringList addValue(String value) {
		item = ObjectHelper.useOrDefault(item, StringList::new);
		item.add(value);
		return this;
	}
	
}
