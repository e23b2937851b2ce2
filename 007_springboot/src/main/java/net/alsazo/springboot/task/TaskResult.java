package net.alsazo.springboot.task;

/**
 * Task results.
 * @see net.alsazo.springboot.task.TaskHandler
 */
public final class TaskResult<T> {
	
	/**
	 * The factories set either the value or the throwable, never both. A null throwable means
	 * success, even when the value is null.
	 */
	private final Throwable throwable;
	private final T value;
	
	public TaskResult(T value, Throwable throwable) {
		this.value = value;
		this.throwable	= throwable;
	}
	
	/**
	 * Membuat object dari instance class ini.
	 * @param <T> tipe value
	 * @param value
	 * @return instance of {@link net.alsazo.springboot.task.TaskResult}
	 */
	public static <T> TaskResult<T> of(T value) {
		return new TaskResult<T>(value, null);
	}
	
	/**
	 * Membuat object dari instance class ini.
	 * @param <T> tipe value
	 * @param throwable
	 * @return instance of {@link net.alsazo.springboot.task.TaskResult}
	 */
	public static <T> TaskResult<T> of(Throwable throwable) {
		// From the executors, a task failure arrives as ExecutionException wrapping the cause, and
		// an expired wait as TimeoutException.
		return new TaskResult<T>(null, throwable);
	}
	
	/**
	 * Throwable dari object ini.
	 * @return throwable
	 */
	public Throwable getThrowable() {
		return throwable;
	}

	/**
	 * Value dari object ini.
	 * @return value
	 */
	public T getValue() {
		return value;
	}
	
}
