package net.alsazo.springboot.grid;

import com.fasterxml.jackson.databind.node.ArrayNode;

import org.springframework.context.ApplicationContext;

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
	 * @param context ApplicationContext
	 * @return Array "additional content(s)"
	 */
	ArrayNode getAdditional(ApplicationContext context);
	
}
