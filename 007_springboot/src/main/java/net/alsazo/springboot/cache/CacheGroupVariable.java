/*
 * Pairs a group's settings with the handler built for it; a group handler keeps one of these per
 * group name.
 */
package net.alsazo.springboot.cache;

import java.io.Serializable;

class CacheGroupVariable implements Serializable {

	private static final long serialVersionUID = -6923629394872983453L;
	
	private CacheGroupProperties group;
	
	/**
	 * Transient, so serialization keeps only the settings and the handler comes back null.
	 */
	private transient CacheHandler handler;

	public void setGroup(final CacheGroupProperties group) {
		this.group = group;
	}

	public void setHandler(final CacheHandler handler) {
		this.handler = handler;
	}

	public CacheGroupProperties getGroup() {
		return group;
	}

	public CacheHandler getHandler() {
		return handler;
	}

}
