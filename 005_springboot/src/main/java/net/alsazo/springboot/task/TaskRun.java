/*
 * Fire-and-forget helpers that run one task on a fresh single-thread executor and return at once,
 * without waiting. An optional callback implementing this interface gets either the result or the
 * failure.
 */
package net.alsazo.springboot.task;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ThreadHelper;

public interface TaskRun<T> {
	
	void accept(T result, Throwable error);
	
	public static void run(Runnable task) {
		ErrorHelper.throwNull(task, () -> "task cannot be null");
		// Each call makes its own executor. The finally block shuts it down after the task, so no
		// idle thread is kept.
		ExecutorService executorService = ThreadHelper.newSingleThreadExecutor();
		executorService.execute(() -> {
			try {
				task.run();
			} catch (Exception e) {
				throw ErrorHelper.exception(e);
			} finally {
				executorService.shutdownNow();
			}
		});
	}
	
	public static <T> void run(Callable<T> task, TaskRun<T> runner) {
		ErrorHelper.throwNull(task, () -> "task cannot be null");
		ExecutorService executorService = ThreadHelper.newSingleThreadExecutor();
		executorService.execute(() -> {
			// The flag separates a failing task from a failing callback. Only a task failure goes
			// to the callback as an error. An exception thrown by the callback itself is rethrown,
			// so the callback is not called a second time.
			boolean called = false;
			try {
				T result = task.call();
				called = true;
				if (runner != null) {
					runner.accept(result, null);
				}
			} catch (Exception e) {
				if (runner != null && !called) {
					runner.accept(null, e);
				} else {
					throw ErrorHelper.exception(e);
				}
			} finally {
				executorService.shutdownNow();
			}
		});
	}

	/**
	 * With no callback, the result is dropped and any exception is rethrown on the worker thread.
	 */
	public static <T> void run(Callable<T> task) {
		run(task, null);
	}
	
}
