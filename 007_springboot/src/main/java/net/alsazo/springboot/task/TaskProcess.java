/*
 * Pairs a TaskInput with its Future. The constructor submits the callable right away, so the task
 * is already running or queued when the executors store it. A null input yields a null future.
 */
package net.alsazo.springboot.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

class TaskProcess {
	
	private TaskInput input;
	private Future<?> future;
	
	private TaskProcess(ExecutorService executor, TaskInput input) {
		this.input = input;
		this.future = input != null && input.getCallable() != null ? executor.submit(input.getCallable()) : null;
	}
	
	public static TaskProcess of(ExecutorService executor, TaskInput input) {
		return new TaskProcess(executor, input); 
	}
	
	public void setInput(final TaskInput input) {
		this.input = input;
	}
	
	public void setFuture(final Future<?> future) {
		this.future = future;
	}
	
	public TaskInput getInput() {
		return input;
	}
	
	public Future<?> getFuture() {
		return future;
	}
	
}
