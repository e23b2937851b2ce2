/*
 * Calls the collector once, in the constructor, and returns that same ArrayNode from every
 * getGridAdditionalItems call; the collector is never asked again.
 */
package net.alsazo.springboot.support;

import com.fasterxml.jackson.databind.node.ArrayNode;

import net.alsazo.springboot.grid.GridAdditional;

public class GridAdditionalFromCollector implements GridAdditional {
	
	private final ArrayNode items;
	
	public GridAdditionalFromCollector(GridAdditionalCollector gridAdditionalCollector) {
		this.items = gridAdditionalCollector.collectGridAdditionalItems();
	}
		
	@Override
	public ArrayNode getGridAdditionalItems() {
		return items;
	}
	
}
