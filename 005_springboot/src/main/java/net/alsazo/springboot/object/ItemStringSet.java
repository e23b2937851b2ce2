/*
 * Serializable holder of one StringSet with a setter that returns this.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.helper.ObjectHelper;

public class ItemStringSet implements Serializable {

	private static final long serialVersionUID = -7931173364656630858L;
	
	@Getter private StringSet item;

	public ItemStringSet setItem(StringSet item) {
		this.item = item;
		return this;
	}
	
	/**
	 * Passes the current set and a StringSet constructor to ObjectHelper.useOrDefault, stores what
	 * it returns, then adds value.
	 */
	public ItemStringSet addValue(String value) {
		item = ObjectHelper.useOrDefault(item, StringSet::new);
		item.add(value);
		return this;
	}
	
}
