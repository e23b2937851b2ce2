/*
 * Queues callables, reports their outcomes in the order they were added, and then needs recycle()
 * before it accepts new tasks. Each TaskInput becomes a TaskProcess bound either to a private
 * fixed thread pool or to a supplied TaskHandler, depending on which factory built the executor.
 * collectResult and collectObject drain the queue, waiting on each task in turn, and then mark the
 * batch collected. In pool mode that means shutting the pool down, and in handler mode it means
 * setting taskCollected. add, recycle and isCollected go through the InternalTaskProcessor chosen
 * in the constructor.
 */
package net.alsazo.springboot.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.helper.ThreadHelper;

public class TaskListExecutor {

	// private

	private final List<Throwable> errors = new ArrayList<>();

	/**
	 * Pending tasks in add order; collection removes them from the front, so each reported index
	 * matches the task's add position.
	 */
	private final List<TaskProcess> tasks = new ArrayList<>();

	private final InternalTaskProcessor taskProcessor;

	/**
	 * Set only by the thread-count constructor and null in handler mode, which is how the collect
	 * methods tell the two modes apart.
	 */
	private ExecutorService executorService;

	/**
	 * Collected flag used only in handler mode; in pool mode the shutdown state of executorService
	 * plays this role.
	 */
	private boolean taskCollected;

	// constructor

	private TaskListExecutor(boolean disableVirtualThread, Integer threads) {
		ErrorHelper.throwIf(threads == null || threads < 1, () -> StringHelper.format("Invalid threads value: {}", threads));
		this.executorService = ThreadHelper.newFixedThreadPool(disableVirtualThread, threads);
		this.taskProcessor = new InternalTaskProcessor() {
			@Override
			public void recycle() {
				ErrorHelper.throwIf(!isCollected(), () -> "Tasks not collected yet");
				// A shut-down pool accepts no work, so recycling replaces it with a fresh pool of
				// the same size.
				executorService = ThreadHelper.newFixedThreadPool(disableVirtualThread, threads);
				tasks.clear();
				errors.clear();
			}
			@Override
			public boolean isCollected() {
				return executorService.isShutdown();
			}
			@Override
			public void add(TaskInput taskEntry) {
				ErrorHelper.throwIf(isCollected(), () -> "Tasks have been collected, please recycle the executor");
				tasks.add(TaskProcess.of(executorService, taskEntry));
			}
		};
	}

	private TaskListExecutor(TaskHandler taskHandler) {
		ErrorHelper.throwNull(taskHandler, () -> "taskHandler required");
		this.taskCollected = false;
		this.taskProcessor = new InternalTaskProcessor() {
			@Override
			public void recycle() {
				ErrorHelper.throwIf(!isCollected(), () -> "Tasks not collected yet");
				taskCollected = false;
				tasks.clear();
				errors.clear();
			}
			@Override
			public boolean isCollected() {
				return taskCollected;
			}
			@Override
			public void add(TaskInput taskEntry) {
				ErrorHelper.throwIf(isCollected(), () -> "Tasks have been collected, please recycle the executor");
				tasks.add(TaskProcess.of(taskHandler, taskEntry));
			}
		};
	}

	// public

	public TaskListExecutor add(TaskInput taskEntry) {
		taskProcessor.add(taskEntry);
		return this;
	}

	public TaskListExecutor add(Callable<?> input) {
		return add(TaskInput.of(input));
	}

	public TaskListExecutor add(List<TaskInput> entries) {
		if (entries != null) {
			for (TaskInput entry : entries) {
				taskProcessor.add(entry);
			}
		}
		return this;
	}

	public TaskListExecutor collectResult(TaskListResultCollector collector) {
		ErrorHelper.throwNull(collector, () -> "collector required");
		ErrorHelper.throwIf(taskProcessor.isCollected(), () -> "Tasks have been collected");
		int index = 0;
		try {
		while (!tasks.isEmpty()) {
			TaskProcess task = tasks.remove(0);
			try {
				Object value = task.getValue();
				collector.onTaskListResult(index, new TaskResult(value, null));
			} catch (Exception e) {
				// A failing task becomes a result carrying the exception, and the loop goes on
				// unless the wait itself was interrupted.
				collector.onTaskListResult(index, new TaskResult(null, e));
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			index++;
		}
		} finally {
			// Sits in finally, so a collector that throws still ends the batch; shutdownNow also
			// interrupts any tasks that are still running.
			ObjectHelper.runOrElse(executorService != null, () -> executorService.shutdownNow(), () -> taskCollected = true);
		}
		return this;
	}
	
	public List<TaskResult> getResults() {
		List<TaskResult> results = new ArrayList<>();
		// An interrupted wait ends collection early, so the returned list can be shorter than the
		// number of tasks added.
		this.collectResult((index, result) -> results.add(result));
		return results;
	}

	public TaskListExecutor collectObject(TaskListObjectCollector collector) {
		ErrorHelper.throwNull(collector, () -> "collector required");
		ErrorHelper.throwIf(taskProcessor.isCollected(), () -> "Tasks have been collected");
		int index = 0;
		while (!tasks.isEmpty()) {
			TaskProcess task = tasks.remove(0);
			try {
				Object value = task.getValue();
				collector.onTaskListObject(index, value);
				// A null entry marks success and keeps errors aligned by index with the tasks; a
				// break on interrupt leaves later indexes without any entry.
				errors.add(null);
			} catch (Exception e) {
				errors.add(e);
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			index++;
		}
		// Reached only when the loop finishes or breaks; an exception thrown by the collector
		// propagates before the batch is marked collected.
		ObjectHelper.runOrElse(executorService != null, () -> executorService.shutdownNow(), () -> taskCollected = true);
		return this;
	}

	public TaskListExecutor recycle() {
		taskProcessor.recycle();
		return this;
	}

	public boolean isCollected() {
		return taskProcessor.isCollected();
	}

	public List<Object> getObjects() {
		List<Object> objects = new ArrayList<>();
		this.collectObject((index, value) -> objects.add(value));
		return objects;
	}

	public List<Throwable> getErrors() {
		return Collections.unmodifiableList(errors);
	}

	public Throwable getError(Integer index) {
		// Example: with three collected tasks, an index of 3, -1 or null returns null, the same as
		// for a task that succeeded.
		return (index != null && index > -1 && index < errors.size()) ? errors.get(index) : null;
	}

	/**
	 * errors is filled only by collectObject; once collected, each entry, including the nulls left
	 * by successful tasks, is passed in order to ErrorHelper.throwError.
	 */
	public void throwErrorIfExists() {
		if (isCollected()) {
			for (Throwable error : errors) {
				ErrorHelper.throwError(error);
			}
		}
	}

	// static

	public static TaskListExecutor of(boolean disableVirtualThread, Integer threads) {
		return new TaskListExecutor(disableVirtualThread, threads);
	}

	public static TaskListExecutor of(Integer threads) {
		return of(false, threads);
	}

	public static TaskListExecutor of(TaskHandler taskHandler) {
		return new TaskListExecutor(taskHandler);
	}

	// internal
	
	private static interface InternalTaskProcessor {
		
		void add(TaskInput taskEntry);
		
		void recycle();
		
		boolean isCollected();
		
	}
	
}
