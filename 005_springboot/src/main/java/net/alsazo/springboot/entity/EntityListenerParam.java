/*
 * Holds an auto-detect flag and collections of pre- and post-entity listeners, set through chained
 * setters and read through Lombok getters.
 */
package net.alsazo.springboot.entity;

import java.io.Serializable;
import java.util.Collection;

import lombok.Getter;

@Getter
public class EntityListenerParam implements Serializable {
	
	private static final long serialVersionUID = 642936142406182370L;

	private Boolean autoDetect;
	/**
	 * Transient, so serialization skips both listener collections and they are null after
	 * deserializing.
	 */
	private transient Collection<EntityPreListener> preListeners;
	private transient Collection<EntityPostListener> postListeners;
	
	public EntityListenerParam setAutoDetect(Boolean autoDetect) {
		this.autoDetect = autoDetect;
		return this;
	}
	
	public EntityListenerParam setPreListeners(Collection<EntityPreListener> preListeners) {
		this.preListeners = preListeners;
		return this;
	}
	
	public EntityListenerParam setPostListeners(Collection<EntityPostListener> postListeners) {
		this.postListeners = postListeners;
		return this;
	}
	
}
