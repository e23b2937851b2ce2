/*
 * Contract for any source that yields a list of Option objects.
 */
package net.alsazo.springboot.support;

import java.util.List;

import net.alsazo.springboot.object.Option;

public interface OptionCollector {

	List<Option> getOptionList();
	
}
