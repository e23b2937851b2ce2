/*
 * Holds one required callable with an optional wait limit. The list and map executors only use the
 * limit when both timeout and time unit are set; otherwise they wait until the task ends.
 */
package net.alsazo.springboot.task;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.springframework.util.Assert;

/**
 * Object task input.<br/>
 * Tanpa timeout waktu tunggu akan menunggu hingga selesainya proses.
 */
public class TaskInput {
	
	private final Long timeout;
	private final TimeUnit timeUnit;
	private final Callable<?> callable;
	
	/**
	 * Spring Assert throws IllegalArgumentException for a null callable or for a timeout of zero
	 * or less. A null timeout is allowed.
	 */
	private TaskInput(Long timeout, TimeUnit timeUnit, Callable<?> callable) {
		Assert.notNull(callable, "Callable is required");
		if (timeout != null) {
			Assert.isTrue(timeout > 0, "Invalid timeout value: " + timeout);
		}
		this.timeout	= timeout;
		this.timeUnit	= timeUnit;
		this.callable	= callable;
	}
	
	public static TaskInput of(Long timeOut, TimeUnit timeUnit, Callable<?> callable) {
		return new TaskInput(timeOut, timeUnit, callable);
	}
	
	public static TaskInput of(Callable<?> callable) {
		return new TaskInput(null, null, callable);
	}
	
	public Long getTimeout() {
		return timeout;
	}
	
	public TimeUnit getTimeUnit() {
		return timeUnit;
	}
	
	public Callable<?> getCallable() {
		return callable;
	}
		
}
