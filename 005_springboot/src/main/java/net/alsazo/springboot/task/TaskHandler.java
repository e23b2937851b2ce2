/*
 * Declares ways to run callables, keyed by name or in list order, with or without a completion
 * timeout, plus single submission returning a Future and execution of runnables with no result.
 */
package net.alsazo.springboot.task;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import net.alsazo.springboot.object.TimeValue;

public interface TaskHandler {

	Map<String, TaskResult> submit(Map<String, Callable<?>> callables, TimeValue completionTimeout);
	
	Map<String, TaskResult> submit(Map<String, Callable<?>> callables);
	
	List<TaskResult> submit(List<Callable<?>> callables, TimeValue completionTimeout);
	
	List<TaskResult> submit(List<Callable<?>> callables);

	<T> Future<T> submit(Callable<T> callable);
	
	void execute(Collection<Runnable> runnables);
	
	void execute(Runnable runnable);
	
}
