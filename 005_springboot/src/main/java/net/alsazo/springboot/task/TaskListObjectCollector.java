/*
 * Receives each task's value together with its index; EMPTY ignores every call.
 */
package net.alsazo.springboot.task;

public interface TaskListObjectCollector {
	
	static final TaskListObjectCollector EMPTY = (index, value) -> {};

	void onTaskListObject(Integer index, Object value);
	
}
