/*
 * Single callback that both all-action entity listeners forward changed entities to.
 */
package net.alsazo.springboot.support;

public interface EntityChanged {

	public void onEntityChanged(Object entity);
	
}
