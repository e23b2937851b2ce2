/*
 * An abstract serializable base whose subclasses implement self() to return an instance typed as
 * S.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;

public abstract class SelfReference<S> implements Serializable {
	
	private static final long serialVersionUID = -4081693552944528059L;
	
    protected abstract S self();
    
}
