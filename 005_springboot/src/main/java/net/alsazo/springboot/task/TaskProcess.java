/*
 * Wraps one submission of a TaskInput's callable, either to a plain ExecutorService or to a
 * TaskHandler, and later reads its result. The static of factories are the only way to build one.
 * getValue then waits on the stored Future, honouring the input's timeout when it has one.
 */
package net.alsazo.springboot.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.Getter;

import net.alsazo.springboot.object.TimeValue;

@Getter
@SuppressWarnings("all")
class TaskProcess {

	private TaskInput input;
	private Future<?> future;
	
	private TaskProcess(ExecutorService executorService, TaskInput input) {
		this.input = input;
		// A null input or a null callable submits nothing and leaves the future null, which makes
		// getValue return null.
		this.future = input != null && input.getCallable() != null ? executorService.submit(input.getCallable()) : null;
	}
	
	private TaskProcess(TaskHandler taskHandler, TaskInput input) {
		this.input = input;
		this.future = input != null && input.getCallable() != null ? taskHandler.submit(input.getCallable()) : null;
	}
	
	/**
	 * Blocks until the task ends. With a timeout, Future.get throws TimeoutException when the
	 * limit passes first, and a failed task surfaces as ExecutionException.
	 */
	Object getValue() throws Exception {
		if (future != null) {
			if (input.hasTimeout()) {
				TimeValue timeout = input.getTimeout();
				return future.get(timeout.getValue(), timeout.getUnit());
			} else {
				return future.get();
			}
		}
		return null;
	}
	
	static TaskProcess of(ExecutorService executor, TaskInput input) {
		return new TaskProcess(executor, input);
	}

	static TaskProcess of(TaskHandler taskHandler, TaskInput input) {
		return new TaskProcess(taskHandler, input);
	}
	
}
