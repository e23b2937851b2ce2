/*
 * Read-only view of a task pool: its statistics and executor.
 */
package net.alsazo.springboot.task;

import java.util.concurrent.Executor;

public interface TaskManager {
	
	TaskInfo info();
	
	Executor executor();
}
