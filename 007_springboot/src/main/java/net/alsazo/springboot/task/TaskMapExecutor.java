/*
 * Runs callables keyed by caller-chosen objects on its own fixed-size pool. Each put submits its
 * task at once, and parallel or concurrent then waits on every future and reports each outcome
 * under its key. parallel records failures and timeouts as TaskResults and continues, whereas
 * concurrent stops at the first exception and throws it. The pool is shut down and the map cleared
 * after either call, so each instance handles one batch.
 */
package net.alsazo.springboot.task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.springframework.util.Assert;

public class TaskMapExecutor {
	
	private final ExecutorService executor;
	/**
	 * This is a HashMap, so callbacks arrive in no particular order rather than in put order.
	 */
	private final Map<Object, TaskProcess> map = new HashMap<Object, TaskProcess>();
	
	private TaskMapExecutor(Integer threads) {
		Assert.isTrue(threads != null && threads > 0, "Invalid num of threads: " + threads);
		executor = Executors.newFixedThreadPool(threads);
	}
	
	public static TaskMapExecutor of(Integer threads) {
		return new TaskMapExecutor(threads);
	}
	
	public TaskMapExecutor put(Object key, TaskInput input) {
		Assert.notNull(key, "key is required");
		// A repeated key is rejected before anything is submitted, so the earlier task keeps its
		// entry.
		Assert.isTrue(!map.containsKey(key), "Duplicate key: " + key);
		map.put(key, TaskProcess.of(executor, input));
		return this;
	}
	
	public TaskMapExecutor put(Object key, Callable<?> callable) {
		return put(key, TaskInput.of(callable));
	}
	
	public TaskMapExecutor put(Map<Object, TaskInput> inputs) {
		if (inputs != null) {
			for (Map.Entry<Object, TaskInput> entry : inputs.entrySet()) {
				// All keys are checked before any task is submitted, so a rejected batch starts
				// none of its tasks.
				Assert.notNull(entry.getKey(), "key is required");
				Assert.isTrue(!map.containsKey(entry.getKey()), "Duplicate key: " + entry.getKey());
			}
			for (Map.Entry<Object, TaskInput> entry : inputs.entrySet()) {
				map.put(entry.getKey(), TaskProcess.of(executor, entry.getValue()));
			}
		}
		return this;
	}
	
	public void parallel(ParallelMapResult parallelMapResult) {
		Assert.isTrue(!executor.isShutdown(), "Tasks have been processed");
		try {
		for (Map.Entry<Object, TaskProcess> entry : map.entrySet()) {
			TaskProcess process = entry.getValue();
			TaskInput input = process.getInput();
			Future<?> future = process.getFuture();
			// A null TaskInput leaves the future null; the key then gets a result with neither a
			// value nor a throwable.
			if (future == null) {
				if (parallelMapResult != null) {
					parallelMapResult.onParallelMapResult(entry.getKey(), TaskResult.of(null));
				}
			} else {
				try {
					Object value = null;
					// The limit applies per task and only when both timeout and unit are set. For
					// example, two tasks each given 1 second may keep the caller waiting up to
					// about 2 seconds.
					if (input.getTimeUnit() != null && input.getTimeout() != null) {
						value = future.get(input.getTimeout(), input.getTimeUnit());
					} else {
						value = future.get();
					} 
					if (parallelMapResult != null) {
						parallelMapResult.onParallelMapResult(entry.getKey(), TaskResult.of(value));
					}
				} catch (Exception e) {
					if (parallelMapResult != null) {
						parallelMapResult.onParallelMapResult(entry.getKey(), TaskResult.of(e));
					}
				}
			}
		}
		} finally {
			// Interrupts tasks that are still running, including those whose wait timed out, and
			// makes a second parallel or concurrent call fail the shutdown assertion.
			executor.shutdownNow();
			map.clear();
		}
	}
	
	public Map<Object, TaskResult<?>> parallelResult() {
		final Map<Object, TaskResult<?>> results = new HashMap<Object, TaskResult<?>>();
		parallel(new ParallelMapResult() {
			@Override
			public void onParallelMapResult(Object key, TaskResult<?> result) {
				results.put(key, result);
			}
				
		});
		return results;
	}
	
	/**
	 * Any exception from a future or from the callback ends the loop and propagates, so keys not
	 * yet visited are never reported.
	 */
	public void concurrent(ConcurrentMapResult concurrentMapResult) throws Exception {
		Assert.isTrue(!executor.isShutdown(), "Tasks have been processed");
		try {
		for (Map.Entry<Object, TaskProcess> entry : map.entrySet()) {
				TaskProcess process = entry.getValue();
				TaskInput input = process.getInput();
				Future<?> future = process.getFuture();
				if (future == null) {
					if (concurrentMapResult != null) {
						concurrentMapResult.onConcurrentMapResult(entry.getKey(), null);
					}
				} else {
					Object value = null;
					if (input.getTimeUnit() != null && input.getTimeout() != null) {
						value = future.get(input.getTimeout(), input.getTimeUnit());
					} else {
						value = future.get();
					} 
					if (concurrentMapResult != null) {
						concurrentMapResult.onConcurrentMapResult(entry.getKey(), value);
					}
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			executor.shutdownNow();
			map.clear();
		}
	}
	
	/**
	 * Values gathered before an exception are lost, because the exception propagates out of this
	 * method.
	 */
	public Map<Object, Object> concurrentResult() throws Exception {
		final Map<Object, Object> results = new HashMap<Object, Object>();
		concurrent(new ConcurrentMapResult() {
			@Override
			public void onConcurrentMapResult(Object key, Object value) throws Exception {
				results.put(key, value);
			}
					
		});
		return results;
	}
	
	public static interface ParallelMapResult {
		void onParallelMapResult(Object key, TaskResult<?> result);
	}
	
	public static interface ConcurrentMapResult {
		void onConcurrentMapResult(Object key, Object value) throws Exception;
	}

}
