/*
 * Read-only access to pool statistics and the underlying task executor.
 */
package net.alsazo.springboot.task;

import org.springframework.core.task.TaskExecutor;

public interface TaskManager {
	
	TaskInfo info();

	TaskExecutor executor();
	
}
