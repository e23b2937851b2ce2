/*
 * Calls the collector once, in the constructor, and returns that same list from every
 * getGridOptionItems call; the collector is never asked again.
 */
package net.alsazo.springboot.support;

import java.util.List;

import net.alsazo.springboot.grid.GridOption;
import net.alsazo.springboot.object.Option;

public class GridOptionFromCollector implements GridOption {

	private final List<Option> items;
	
	public GridOptionFromCollector(GridOptionCollector gridOptionCollector) {
		this.items = gridOptionCollector.collectGridOptionItems();
	}
	
	@Override
	public List<Option> getGridOptionItems() {
		return items;
	}
	
}
