/*
 * Runs an ordered list of callables on its own fixed-size pool. Each add submits its task at once,
 * and parallel or concurrent then waits on the futures in add order and reports each outcome with
 * its position. parallel turns every failure or timeout into a TaskResult and keeps going, while
 * concurrent stops at the first exception and throws it. Either call shuts the pool down and
 * clears the list, so an instance processes one batch only.
 */
package net.alsazo.springboot.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.springframework.util.Assert;

public class TaskListExecutor {

	private final ExecutorService executor;
	private final List<TaskProcess> list = new ArrayList<TaskProcess>();
	
	private TaskListExecutor(Integer threads) {
		// The pool is created here and only shut down by parallel or concurrent.
		Assert.isTrue(threads != null && threads > 0, "Invalid num of threads: " + threads);
		executor = Executors.newFixedThreadPool(threads);
	}
	
	public static TaskListExecutor of(Integer threads) {
		return new TaskListExecutor(threads);
	}
	
	/**
	 * Adding after processing submits to a shut-down pool, which rejects the task with
	 * RejectedExecutionException.
	 */
	public TaskListExecutor add(TaskInput input) {
		list.add(TaskProcess.of(executor, input));
		return this;
	}
	
	public TaskListExecutor add(Callable<?> callable) {
		return add(TaskInput.of(callable));
	}
	
	public TaskListExecutor add(List<TaskInput> inputs) {
		if (inputs != null) {
			for (TaskInput input : inputs) {
				list.add(TaskProcess.of(executor, input));
			}
		}
		return this;
	}
	
	public void parallel(ParallelListResult parallelListResult) {
		Assert.isTrue(!executor.isShutdown(), "Tasks have been processed");
		// The index counts every entry in add order, including ones with no future, so it matches
		// the entry's position in the list.
		int i = 0;
		try {
		while(!list.isEmpty()) {
			TaskProcess process = list.remove(0);
			TaskInput input = process.getInput();
			Future<?> future = process.getFuture();
			// A null future comes from a null TaskInput and is reported as a result with neither a
			// value nor a throwable.
			if (future == null) {
				if (parallelListResult != null) {
					parallelListResult.onParallelListResult(i, TaskResult.of(null));
				}
			} else {
				try {
					Object value = null;
					// Each wait is separate. A TimeoutException is passed to the callback, and the
					// next entry is still read.
					if (input.getTimeUnit() != null && input.getTimeout() != null) {
						value = future.get(input.getTimeout(), input.getTimeUnit());
					} else {
						value = future.get();
					} 
					if (parallelListResult != null) {
						parallelListResult.onParallelListResult(i, TaskResult.of(value));
					}
				} catch (Exception e) {
					if (parallelListResult != null) {
						parallelListResult.onParallelListResult(i, TaskResult.of(e));
					}
				}
			}
			++i;
		}
		} finally {
			// shutdownNow interrupts tasks that are still running, such as those whose wait timed
			// out.
			executor.shutdownNow();
			list.clear();
		}
	}
	
	public List<TaskResult<?>> parallelResult() {
		final List<TaskResult<?>> results = new ArrayList<TaskResult<?>>();
		parallel(new ParallelListResult() {
			@Override
			public void onParallelListResult(Integer index, TaskResult<?> result) {
				results.add(result);
			}
				
		});
		return results;
	}
	
	/**
	 * Unlike parallel, any exception from a future or from the callback ends the loop and
	 * propagates. Later entries are never reported, and their tasks are interrupted by the finally
	 * block.
	 */
	public void concurrent(ConcurrentListResult concurrentListResult) throws Exception {
		Assert.isTrue(!executor.isShutdown(), "Tasks have been processed");
		int i = 0;
		try {
			while(!list.isEmpty()) {
				TaskProcess process = list.remove(0);
				TaskInput input = process.getInput();
				Future<?> future = process.getFuture();
				if (future == null) {
					if (concurrentListResult != null) {
						concurrentListResult.onConcurrentListResult(i, null);
					}
				} else {
					Object value = null;
					if (input.getTimeUnit() != null && input.getTimeout() != null) {
						value = future.get(input.getTimeout(), input.getTimeUnit());
					} else {
						value = future.get();
					} 
					if (concurrentListResult != null) {
						concurrentListResult.onConcurrentListResult(i, value);
					}
				}
				++i;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			executor.shutdownNow();
			list.clear();
		}
	}
	
	public List<Object> concurrentResult() throws Exception {
		final List<Object> results = new ArrayList<Object>();
		concurrent(new ConcurrentListResult() {
			@Override
			public void onConcurrentListResult(Integer index, Object value) throws Exception {
				results.add(value);
			}
				
		});
		return results;
	}
	
	public static interface ParallelListResult {
		void onParallelListResult(Integer index, TaskResult<?> result);
	}
	
	public static interface ConcurrentListResult {
		void onConcurrentListResult(Integer index, Object value) throws Exception;
	}
	
}
