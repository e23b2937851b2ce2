/*
 * Pairs a required callable with an optional timeout and decides once, at construction, whether
 * the timeout counts as set.
 */
package net.alsazo.springboot.task;

import java.io.Serializable;
import java.util.concurrent.Callable;

import lombok.Getter;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.object.TimeValue;

public class TaskInput implements Serializable {
	
	private static final long serialVersionUID = 4554581028771789352L;
	
	private final boolean hasTimeout;
	
	@Getter
	private final TimeValue timeout;
	
	/**
	 * Transient, so Java serialization does not carry the callable and a deserialized copy holds
	 * null here.
	 */
	@Getter
	private final transient Callable<?> callable;
	
	private TaskInput(TimeValue timeout, Callable<?> callable) {
		ErrorHelper.throwNull(callable, () -> "callable required");
		this.timeout = timeout;
		this.callable = callable;
		// Computed once, so the package-private hasTimeout() never has to check the timeout again.
		this.hasTimeout = TimeValue.isGreaterThanZero(timeout);
	}
	
	boolean hasTimeout() {
		return hasTimeout;
	}
	
	public static TaskInput of(TimeValue timeout, Callable<?> callable) {
		return new TaskInput(timeout, callable);
	}
	
	public static TaskInput of(Callable<?> callable) {
		return new TaskInput(null, callable);
	}
	
}
