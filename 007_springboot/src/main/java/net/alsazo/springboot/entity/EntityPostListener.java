/*
 * Declares callbacks that receive an object after it has been deleted, inserted or updated.
 */
package net.alsazo.springboot.entity;

/**
 * Interface untuk postEvent
 */
public interface EntityPostListener {
	public void onPostDelete(Object object);
	public void onPostInsert(Object object);
	public void onPostUpdate(Object object);
}
