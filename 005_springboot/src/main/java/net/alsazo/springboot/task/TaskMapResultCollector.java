/*
 * Receives each task's TaskResult together with its map key; EMPTY ignores both.
 */
package net.alsazo.springboot.task;

public interface TaskMapResultCollector {
	
	static final TaskMapResultCollector EMPTY = (key, result) -> {};
	
	void onTaskMapResult(Object key, TaskResult result);
	
}
