/*
 * Declares callbacks that receive an object before it is deleted, updated or inserted.
 */
package net.alsazo.springboot.entity;

/**
 * Interface untuk preListener
 *
 */
public interface EntityPreListener {
	public void onPreDelete(Object object);
	public void onPreUpdate(Object object);
	public void onPreInsert(Object object);
}
