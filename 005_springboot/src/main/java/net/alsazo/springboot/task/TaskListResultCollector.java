/*
 * Receives each task's TaskResult together with its index; EMPTY ignores every call.
 */
package net.alsazo.springboot.task;

public interface TaskListResultCollector {
	
	static final TaskListResultCollector EMPTY = (index, result) -> {};

	void onTaskListResult(Integer index, TaskResult result);

}
