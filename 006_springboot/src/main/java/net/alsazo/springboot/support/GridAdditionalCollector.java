/*
 * Supplies the JSON array of additional grid items for GridAdditionalFromCollector.
 */
package net.alsazo.springboot.support;

import com.fasterxml.jackson.databind.node.ArrayNode;

public interface GridAdditionalCollector {

	public ArrayNode collectGridAdditionalItems();
	
}
