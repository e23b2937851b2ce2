package net.alsazo.springboot.grid;

import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * 
 * <b>Additional Interface</b> untuk Grid.
 * <br/>
 * <br/>
 *
 */
public interface GridAdditional {
	
	/**
	 * Mendapatkan additional contents.
	 * 
	 * @return Array "additional content(s)"
	 */
	ArrayNode getGridAdditionalItems();
	
}
