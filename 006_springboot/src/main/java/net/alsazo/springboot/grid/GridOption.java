/*
 * Exposes a list of Option items through a single getter.
 */
package net.alsazo.springboot.grid;

import java.util.List;

import net.alsazo.springboot.object.Option;

public interface GridOption {

	List<Option> getGridOptionItems();
	
}
