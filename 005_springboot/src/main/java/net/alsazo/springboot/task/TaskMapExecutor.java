/*
 * Registers callables under unique non-null keys, binds each one to a private fixed thread pool or
 * to a supplied TaskHandler, and collects them in key-insertion order. Collection waits on each
 * task in turn and reports per key. It then clears the task map and marks the batch collected, and
 * recycle() must be called before any new key can be put. The InternalTaskProcessor chosen in the
 * constructor decides how put, recycle and the collected state work in each mode.
 */
package net.alsazo.springboot.task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.helper.ThreadHelper;

public class TaskMapExecutor {

	// private

	private final Map<Object, Throwable> errors = new LinkedHashMap<>();

	/**
	 * LinkedHashMap keeps key insertion order, which is the order in which results and errors are
	 * reported.
	 */
	private final Map<Object, TaskProcess> tasks = new LinkedHashMap<>();

	private final InternalTaskProcessor taskProcessor;

	/**
	 * Null in handler mode; when present, it makes the end of collection call shutdownNow instead
	 * of setting taskCollected.
	 */
	private ExecutorService executorService;

	private boolean taskCollected;

	// constructor

	private TaskMapExecutor(boolean disableVirtualThread, Integer threads) {
		ErrorHelper.throwIf(threads == null || threads < 1, () -> StringHelper.format("Invalid threads value: {}", threads));
		this.executorService = ThreadHelper.newFixedThreadPool(disableVirtualThread, threads);
		this.taskProcessor = new InternalTaskProcessor() {
			@Override
			public void recycle() {
				ErrorHelper.throwIf(!isCollected(), () -> "Tasks not collected yet");
				// A shut-down pool accepts no work, so recycling builds a new one with the same
				// settings.
				executorService = ThreadHelper.newFixedThreadPool(disableVirtualThread, threads);
				tasks.clear();
				errors.clear();
			}
			@Override
			public boolean isCollected() {
				return executorService.isShutdown();
			}
			@Override
			public void put(Object key, TaskInput taskEntry) {
				ErrorHelper.throwIf(isCollected(), () -> "Tasks have been collected, please recycle the executor");
				tasks.put(key, TaskProcess.of(executorService, taskEntry));
			}
		};
	}

	private TaskMapExecutor(TaskHandler taskHandler) {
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
			public void put(Object key, TaskInput taskEntry) {
				ErrorHelper.throwIf(isCollected(), () -> "Tasks have been collected, please recycle the executor");
				tasks.put(key, TaskProcess.of(taskHandler, taskEntry));
			}
		};
	}

	// public

	public TaskMapExecutor put(Object key, TaskInput taskEntry) {
		ErrorHelper.throwNull(key, () -> "key required");
		// Checked before delegating so that a duplicate never replaces a pending task; after a
		// recycle the map is empty, so keys may repeat across batches.
		ErrorHelper.throwIf(tasks.containsKey(key), () -> StringHelper.format("Duplicate key: {}", key));
		taskProcessor.put(key, taskEntry);
		return this;
	}

	public TaskMapExecutor put(Object key, Callable<?> input) {
		return put(key, TaskInput.of(input));
	}

	public TaskMapExecutor put(Map<Object, TaskInput> map) {
		if (map != null) {
			for (Entry<Object, TaskInput> entry : map.entrySet()) {
				// A first pass validates every key, so one null or already-pending key rejects the
				// whole map before any of its tasks is queued.
				ErrorHelper.throwNull(entry.getKey(), () -> "key required");
				ErrorHelper.throwIf(tasks.containsKey(entry.getKey()), () -> StringHelper.format("Duplicate key: {}", entry.getKey()));
			}
			for (Entry<Object, TaskInput> entry : map.entrySet()) {
				taskProcessor.put(entry.getKey(), entry.getValue());
			}
		}
		return this;
	}

	public TaskMapExecutor collectResult(TaskMapResultCollector collector) {
		ErrorHelper.throwNull(collector, () -> "collector required");
		ErrorHelper.throwIf(taskProcessor.isCollected(), () -> "Tasks have been collected");
		try {
		for (Entry<Object, TaskProcess> entry : tasks.entrySet()) {
			TaskProcess task = entry.getValue();
			try {
				Object value = task.getValue();
				collector.onTaskMapResult(entry.getKey(), new TaskResult(value, null));
			} catch (Exception e) {
				// A failing task becomes a result carrying the exception, and the loop goes on
				// unless the wait itself was interrupted.
				collector.onTaskMapResult(entry.getKey(), new TaskResult(null, e));
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		} finally {
			// Sits in finally, so even a throwing collector leaves the batch emptied and marked
			// collected.
			tasks.clear();
			ObjectHelper.runOrElse(executorService != null, () -> executorService.shutdownNow(), () -> taskCollected = true);
		}
		return this;
	}
	
	public Map<Object, TaskResult> getResults() {
		Map<Object, TaskResult> results = new LinkedHashMap<>();
		// results::put matches the collector signature; an interrupted wait stops early, so keys
		// queued after that point are missing from the returned map.
		this.collectResult(results::put);
		return results;
	}

	public TaskMapExecutor collectObject(TaskMapObjectCollector collector) {
		ErrorHelper.throwNull(collector, () -> "collector required");
		ErrorHelper.throwIf(taskProcessor.isCollected(), () -> "Tasks have been collected");
		for (Entry<Object, TaskProcess> entry : tasks.entrySet()) {
			TaskProcess task = entry.getValue();
			try {
				Object value = task.getValue();
				collector.onTaskMapObject(entry.getKey(), value);
			} catch (Exception e) {
				// Only failures are recorded, so a key absent from errors either succeeded or was
				// never reached after an interrupt.
				errors.put(entry.getKey(), e);
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		// Outside any finally, so an exception from the collector propagates with the tasks still
		// queued and the batch not marked collected.
		tasks.clear();
		ObjectHelper.runOrElse(executorService != null, () -> executorService.shutdownNow(), () -> taskCollected = true);
		return this;
	}

	public TaskMapExecutor recycle() {
		taskProcessor.recycle();
		return this;
	}

	public boolean isCollected() {
		return taskProcessor.isCollected();
	}

	public Map<Object, Object> getObjects() {
		Map<Object, Object> results = new LinkedHashMap<>();
		this.collectObject(results::put);
		return results;
	}

	public Map<Object, Throwable> getErrors() {
		return Collections.unmodifiableMap(errors);
	}

	public Throwable getError(Object key) {
		// Returns null for an unknown key, for a key that succeeded, and before collection.
		return errors.get(key);
	}

	/**
	 * Only errors from collectObject are stored, and they go to ErrorHelper.throwError in key
	 * order; before collection nothing happens.
	 */
	public void throwErrorIfExists() {
		if (isCollected()) {
			for (Throwable error : errors.values()) {
				ErrorHelper.throwError(error);
			}
		}
	}

	// static

	public static TaskMapExecutor of(boolean disableVirtualThread, Integer threads) {
		return new TaskMapExecutor(disableVirtualThread, threads);
	}

	public static TaskMapExecutor of(Integer threads) {
		return new TaskMapExecutor(false, threads);
	}

	public static TaskMapExecutor of(TaskHandler taskHandler) {
		return new TaskMapExecutor(taskHandler);
	}

	// internal
	
	private static interface InternalTaskProcessor {
		
		void put(Object key, TaskInput taskEntry);
		
		void recycle();
		
		boolean isCollected();
		
	}
	
}
