/*
 * Receives each task's value together with its map key; EMPTY ignores both.
 */
package net.alsazo.springboot.task;

public interface TaskMapObjectCollector {
	
	static final TaskMapObjectCollector EMPTY = (key, value) -> {};

	void onTaskMapObject(Object key, Object value);
	
}
