/*
 * Package-private pair that links a group's properties to its CacheHandler.
 */
package net.alsazo.springboot.cache;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
class CacheGroupVariable {

	private CacheGroupProperties group;
	private CacheHandler handler;
	
}
