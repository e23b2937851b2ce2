/*
 * Wraps a Spring ThreadPoolTaskExecutor that afterPropertiesSet builds from TaskProperties,
 * replacing each missing or non-positive setting with a default. It switches the pool to virtual
 * threads when the executor class offers setVirtualThreads and the JVM supports them. The fluent
 * setters must run before afterPropertiesSet, because every submit, execute and info call uses the
 * executor built there. The batch submit methods queue all callables first, then wait on each
 * Future in turn and wrap its value or error in a TaskResult. onShutdownBean shuts the pool down.
 */
package net.alsazo.springboot.task;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.helper.ThreadHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.TimeValue;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class TaskHandlerImpl implements TaskHandler, TaskManager, InitMapper, InitializingBean, BeanShutdown {

	/**
	 * Looked up reflectively and null when the executor class has no such method, which
	 * afterPropertiesSet checks before invoking it.
	 */
	@SuppressWarnings("unchecked")
	private static final Method mtdSetVirtualThreads = ObjectHelper
			.safeMethodOf(ThreadPoolTaskExecutor.class, "setVirtualThreads", new Class<?>[] { boolean.class });
	
	private static final Integer DEFAULT_KEEP_ALIVE_SECONDS = 60;
	
	private ThreadPoolTaskExecutor threadPoolTaskExecutor;
	private TaskProperties taskProperties;	
	private RejectedExecutionHandler rejectedExecutionHandler;
	/**
	 * Stays FALSE unless virtual threads are actually enabled, and info reports it.
	 */
	private Boolean isVirtualThread = Boolean.FALSE;
	
	public TaskHandlerImpl setTaskProperties(TaskProperties taskProperties) {
		this.taskProperties = taskProperties;
		return this;
	}
	
	public TaskHandlerImpl setRejectedExecutionHandler(RejectedExecutionHandler rejectedExecutionHandler) {
		this.rejectedExecutionHandler = rejectedExecutionHandler;
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {		
		taskProperties = ObjectHelper.useOrDefault(taskProperties, TaskProperties::new);
		threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
		threadPoolTaskExecutor.setAllowCoreThreadTimeOut(ObjectHelper.useOrDefault(taskProperties.getAllowCoreThreadTimeOut(), Boolean.FALSE));
		Integer awaitTerminationSeconds = taskProperties.getAwaitTerminationSeconds();
		// A null or non-positive value becomes 0, the same fallback pattern used for the settings
		// below.
		threadPoolTaskExecutor.setAwaitTerminationSeconds(ObjectHelper.useOrElse(awaitTerminationSeconds != null && awaitTerminationSeconds > 0, awaitTerminationSeconds, 0));
		Integer corePoolSize = taskProperties.getCorePoolSize();
		threadPoolTaskExecutor.setCorePoolSize(ObjectHelper.useOrElse(corePoolSize != null && corePoolSize > 0, corePoolSize, 1));
		threadPoolTaskExecutor.setDaemon(ObjectHelper.useOrDefault(taskProperties.getDaemon(), Boolean.FALSE));
		Integer keepAliveSeconds = taskProperties.getKeepAliveSeconds();
		threadPoolTaskExecutor.setKeepAliveSeconds(ObjectHelper.useOrElse(keepAliveSeconds != null && keepAliveSeconds > 0, keepAliveSeconds, DEFAULT_KEEP_ALIVE_SECONDS));
		Integer maxPoolSize = taskProperties.getMaxPoolSize();
		// Falls back to the core size set just above, so the core size must be set first. For
		// example, core 4 with no max gives max 4.
		threadPoolTaskExecutor.setMaxPoolSize(ObjectHelper.useOrElse(maxPoolSize != null && maxPoolSize > 0, maxPoolSize, threadPoolTaskExecutor.getCorePoolSize()));
		Integer queueCapacity = taskProperties.getQueueCapacity();
		// The default capacity is Integer.MAX_VALUE. With a queue that large, a ThreadPoolExecutor
		// adds threads beyond the core size only once the queue is full.
		threadPoolTaskExecutor.setQueueCapacity(ObjectHelper.useOrElse(queueCapacity != null && queueCapacity > 0, queueCapacity, Integer.MAX_VALUE));
		String threadNamePrefix = taskProperties.getThreadNamePrefix();
		// The nanoTime suffix gives each instance without a prefix a distinct one, such as
		// "TaskHandler-<nanos>-".
		threadPoolTaskExecutor.setThreadNamePrefix(ObjectHelper.useOrElse(!StringHelper.isBlank(threadNamePrefix), threadNamePrefix, "TaskHandler-" + System.nanoTime() + "-"));
		Integer threadPriority = taskProperties.getThreadPriority();
		threadPoolTaskExecutor.setThreadPriority(ObjectHelper.useOrElse(threadPriority != null && threadPriority > 0, threadPriority, Thread.NORM_PRIORITY));
		threadPoolTaskExecutor.setWaitForTasksToCompleteOnShutdown(ObjectHelper.useOrDefault(taskProperties.getWaitForJobsToCompleteOnShutdown(), Boolean.FALSE));
		// Without a handler, the executor keeps its own default rejection policy.
		ObjectHelper.runIf(null != rejectedExecutionHandler, () -> threadPoolTaskExecutor.setRejectedExecutionHandler(rejectedExecutionHandler));
		
		if (mtdSetVirtualThreads != null && ThreadHelper.isVirtualThreadSupported()) {
			Boolean disableVirtualThread = ObjectHelper.useOrDefault(taskProperties.getDisableVirtualThread(), Boolean.FALSE);
			// Virtual threads are on unless disableVirtualThread is explicitly TRUE.
			isVirtualThread = !Boolean.TRUE.equals(disableVirtualThread);
			ObjectHelper.invokeMethod(mtdSetVirtualThreads, threadPoolTaskExecutor, isVirtualThread);
		}
		// Initialises the underlying pool, so it must come after all settings have been applied.
		threadPoolTaskExecutor.afterPropertiesSet();
	}
	
	@Override
	public void onInitMapper() throws Exception {
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		// Passes one sample instance of each task type through the default data mapper.
		InitMapper.loadObject(mapper, new TaskInfo());
		InitMapper.loadObject(mapper, new TaskProperties());
		InitMapper.loadObject(mapper, new TaskResult(null, null));
		InitMapper.loadObject(mapper, TaskInput.of(TimeValue.of(TimeUnit.SECONDS, 2L), () -> null));
		// Touches the class literal so TaskProcess is loaded. The returned name is discarded.
		TaskProcess.class.getName();
	}
	
	@Override
	public void onShutdownBean() {
		// The executor is null when afterPropertiesSet never ran.
		if (threadPoolTaskExecutor != null) {
			threadPoolTaskExecutor.shutdown();
		}
	}
	
	@Override
	public TaskInfo info() {
		return new TaskInfo()
			.setActiveCount(threadPoolTaskExecutor.getActiveCount())
			.setCorePoolSize(threadPoolTaskExecutor.getCorePoolSize())
			.setKeepAliveSeconds(threadPoolTaskExecutor.getKeepAliveSeconds())
			.setMaxPoolSize(threadPoolTaskExecutor.getMaxPoolSize())
			.setPoolSize(threadPoolTaskExecutor.getPoolSize())
			.setQueueCapacity(threadPoolTaskExecutor.getQueueCapacity())
			.setQueueSize(threadPoolTaskExecutor.getQueueSize())
			.setThreadNamePrefix(threadPoolTaskExecutor.getThreadNamePrefix())
			.setThreadPriority(threadPoolTaskExecutor.getThreadPriority())
			.setIsVirtualThread(isVirtualThread)
		;
	}
	
	@Override
	public TaskExecutor executor() {
		return threadPoolTaskExecutor;
	}
	
	/**
	 * Every callable is submitted before any wait, so the tasks run concurrently. Each Future is
	 * then waited on with the same timeout, so the total wait can approach the number of tasks
	 * times the timeout. Results come back under the callers' keys in a HashMap with no ordering.
	 */
	public Map<String, TaskResult> submit(final Map<String, Callable<?>> callables, final TimeValue timeout) {
		Map<String, Future<?>> tasks = new HashMap<>();
		for (Map.Entry<String, Callable<?>> entry : callables.entrySet()) {
			Future<?> task = threadPoolTaskExecutor.submit(entry.getValue());
			tasks.put(entry.getKey(), task);
		}
		Map<String, TaskResult> results = new HashMap<>();
		for (Map.Entry<String, Future<?>>  entry : tasks.entrySet()) {
			ThreadHelper.get(
				entry.getValue(), 
				timeout,
				value -> results.put(entry.getKey(), new TaskResult(value, null)),
				error -> results.put(entry.getKey(), new TaskResult(null, error))
			);
		}
		tasks.clear();
		return results;
	}
	
	/**
	 * Passes a null timeout through to ThreadHelper.get.
	 */
	public Map<String, TaskResult> submit(final Map<String, Callable<?>> callables) {
		return submit(callables, null);
	}
	
	public List<TaskResult> submit(final List<Callable<?>> callables, final TimeValue timeout) {
		List<Future<?>> tasks = new ArrayList<>();
		for (Callable<?> callable : callables) {
			Future<?> task = threadPoolTaskExecutor.submit(callable);
			tasks.add(task);
		}
		List<TaskResult> results = new ArrayList<>();
		// Futures are taken from the head in submission order, so the result list lines up index
		// by index with the input list.
		while (!tasks.isEmpty()) {
			Future<?> task = tasks.remove(0);
			ThreadHelper.get(
				task, 
				timeout,
				value -> results.add(new TaskResult(value, null)),
				error -> results.add(new TaskResult(null, error))
			);
		}
		return results;
	}
	
	public List<TaskResult> submit(final List<Callable<?>> callables) {
		return submit(callables, null);
	}
	
	/**
	 * Returns the Future at once without waiting.
	 */
	@Override
	public <T> Future<T> submit(Callable<T> callable) {
		return threadPoolTaskExecutor.submit(callable);
	}
	
	/**
	 * A null collection is ignored, and any null entries are skipped by execute(Runnable).
	 */
	public void execute(final Collection<Runnable> tasks) {
		if (tasks != null) {
			for (Runnable task : tasks) {
				execute(task);
			}
		}
	}
	
	@Override
	public void execute(final Runnable task) {
		// A null task is silently dropped instead of reaching the executor.
		if (task != null) {
			threadPoolTaskExecutor.execute(task);
		}
	}
	
}
