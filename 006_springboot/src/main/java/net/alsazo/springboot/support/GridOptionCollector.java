/*
 * Supplies the list of grid options for GridOptionFromCollector.
 */
package net.alsazo.springboot.support;

import java.util.List;

import net.alsazo.springboot.object.Option;

public interface GridOptionCollector {

	public List<Option> collectGridOptionItems();
	
}
