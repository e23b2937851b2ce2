/*
 * Builds a Spring ThreadPoolTaskExecutor from TaskProperties and exposes it for single and batch
 * task submission, plain execution and pool statistics. The setters must run before
 * afterPropertiesSet, because that call reads them, creates the pool and starts it. Every submit,
 * execute, info and executor call uses the pool field, which stays null until then. The batch
 * submits hand every callable to the pool first, then wait on each future in turn through
 * ThreadHelper.get and record a value or an error as a TaskResult. onShutdownBean shuts the pool
 * down.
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
	 * Looked up by reflection, since ThreadPoolTaskExecutor may lack setVirtualThreads;
	 * afterPropertiesSet calls it only when it is non-null and ThreadHelper reports virtual thread
	 * support.
	 */
	private static final Method mtdSetVirtualThreads = ObjectHelper.safeMethodOf(ThreadPoolTaskExecutor.class, "setVirtualThreads", new Class<?>[] { boolean.class });
	
	private static final Integer DEFAULT_KEEP_ALIVE_SECONDS = 60;
	
	/**
	 * Copy of the capacity given to the pool, kept so info() can report it.
	 */
	private Integer queueCapacity;
	private ThreadPoolTaskExecutor threadPoolTaskExecutor;
	private TaskProperties taskProperties;
	private RejectedExecutionHandler rejectedExecutionHandler;
	/**
	 * Stays FALSE unless the virtual thread branch of afterPropertiesSet runs.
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
		// Each setting below falls back when missing or not positive: a null or 0 core size
		// becomes 1, a null keep-alive becomes 60 seconds, and a null queue capacity becomes
		// Integer.MAX_VALUE.
		taskProperties = ObjectHelper.useOrDefault(taskProperties, () -> new TaskProperties());
		threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
		threadPoolTaskExecutor.setAllowCoreThreadTimeOut(ObjectHelper.useOrDefault(taskProperties.getAllowCoreThreadTimeOut(), Boolean.FALSE));
		Integer awaitTerminationSeconds = taskProperties.getAwaitTerminationSeconds();
		threadPoolTaskExecutor.setAwaitTerminationSeconds(ObjectHelper.useOrElse(awaitTerminationSeconds != null && awaitTerminationSeconds > 0, awaitTerminationSeconds, 0));
		Integer corePoolSize = taskProperties.getCorePoolSize();
		threadPoolTaskExecutor.setCorePoolSize(ObjectHelper.useOrElse(corePoolSize != null && corePoolSize > 0, corePoolSize, 1));
		threadPoolTaskExecutor.setDaemon(ObjectHelper.useOrDefault(taskProperties.getDaemon(), Boolean.FALSE));
		Integer keepAliveSeconds = taskProperties.getKeepAliveSeconds();
		threadPoolTaskExecutor.setKeepAliveSeconds(ObjectHelper.useOrElse(keepAliveSeconds != null && keepAliveSeconds > 0, keepAliveSeconds, DEFAULT_KEEP_ALIVE_SECONDS));
		Integer maxPoolSize = taskProperties.getMaxPoolSize();
		// Must follow setCorePoolSize, because a missing max size falls back to the core size just
		// set; core 4 with max 0 gives max 4.
		threadPoolTaskExecutor.setMaxPoolSize(ObjectHelper.useOrElse(maxPoolSize != null && maxPoolSize > 0, maxPoolSize, threadPoolTaskExecutor.getCorePoolSize()));
		Integer queueCapacity = taskProperties.getQueueCapacity();
		this.queueCapacity = ObjectHelper.useOrElse(queueCapacity != null && queueCapacity > 0, queueCapacity, Integer.MAX_VALUE);
		threadPoolTaskExecutor.setQueueCapacity(this.queueCapacity);
		String threadNamePrefix = taskProperties.getThreadNamePrefix();
		// A blank prefix becomes "TaskHandler-" plus System.nanoTime(), so separate instances get
		// different thread names.
		threadPoolTaskExecutor.setThreadNamePrefix(ObjectHelper.useOrElse(!StringHelper.isBlank(threadNamePrefix), threadNamePrefix, "TaskHandler-" + System.nanoTime() + "-"));
		Integer threadPriority = taskProperties.getThreadPriority();
		threadPoolTaskExecutor.setThreadPriority(ObjectHelper.useOrElse(threadPriority != null && threadPriority > 0, threadPriority, Thread.NORM_PRIORITY));
		threadPoolTaskExecutor.setWaitForTasksToCompleteOnShutdown(ObjectHelper.useOrDefault(taskProperties.getWaitForJobsToCompleteOnShutdown(), Boolean.FALSE));
		// Without a handler the executor keeps its own default rejection policy.
		ObjectHelper.runIf(null != rejectedExecutionHandler, () -> threadPoolTaskExecutor.setRejectedExecutionHandler(rejectedExecutionHandler));
		if (mtdSetVirtualThreads != null && ThreadHelper.isVirtualThreadSupported()) {
			Boolean disableVirtualThread = ObjectHelper.useOrDefault(taskProperties.getDisableVirtualThread(), Boolean.FALSE);
			// Virtual threads are used unless the properties set disableVirtualThread to TRUE; a
			// null setting counts as enabled.
			this.isVirtualThread = !Boolean.TRUE.equals(disableVirtualThread);
			ObjectHelper.invokeMethod(mtdSetVirtualThreads, threadPoolTaskExecutor, this.isVirtualThread);	        
		}
		// Runs last so every setting above is in place when the underlying pool is created.
		threadPoolTaskExecutor.afterPropertiesSet();
	}

	@Override
	@SuppressWarnings("all")
	public void onInitMapper() throws Exception {
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		// Passes one sample instance of each task data type to InitMapper.loadObject with the
		// default DataMapper; the two-second TaskInput and null-returning callable serve only as a
		// sample.
		InitMapper.loadObject(mapper, new TaskInfo());
		InitMapper.loadObject(mapper, new TaskProperties());
		InitMapper.loadObject(mapper, new TaskResult(null, null));
		InitMapper.loadObject(mapper, TaskInput.of(TimeValue.of(TimeUnit.SECONDS, 2L), () -> null));
		// Referencing TaskProcess loads its class; the returned name is discarded.
		TaskProcess.class.getName();
	}

	@Override
	public void onShutdownBean() {
		// The null check lets shutdown run even if afterPropertiesSet never did.
		if (threadPoolTaskExecutor != null) {
			threadPoolTaskExecutor.shutdown();
		}
	}

	@Override
	public TaskInfo info() {
		// Builds a fresh snapshot on each call; the queue size is read from the underlying
		// ThreadPoolExecutor, which exists only after initialization.
		return new TaskInfo()
				.setActiveCount(threadPoolTaskExecutor.getActiveCount())
				.setCorePoolSize(threadPoolTaskExecutor.getCorePoolSize())
				.setKeepAliveSeconds(threadPoolTaskExecutor.getKeepAliveSeconds())
				.setMaxPoolSize(threadPoolTaskExecutor.getMaxPoolSize())
				.setPoolSize(threadPoolTaskExecutor.getPoolSize())
				.setQueueCapacity(queueCapacity)
				.setQueueSize(threadPoolTaskExecutor.getThreadPoolExecutor().getQueue().size())
				.setThreadNamePrefix(threadPoolTaskExecutor.getThreadNamePrefix())
				.setThreadPriority(threadPoolTaskExecutor.getThreadPriority())
				.setIsVirtualThread(isVirtualThread);
	}
	
	@Override
	public TaskExecutor executor() {
		return threadPoolTaskExecutor;
	}

	/**
	 * Submits all callables before waiting on any, so they run concurrently; then each result is
	 * stored under the same key as its callable, as a value or an error depending on which
	 * callback ThreadHelper.get invokes.
	 */
	public Map<String, TaskResult> submit(Map<String, Callable<?>> callables, TimeValue timeout) {
		Map<String, Future<?>> tasks = new HashMap<>();
		for (Map.Entry<String, Callable<?>> entry: callables.entrySet()) {
			@SuppressWarnings("unchecked")
			Future<Object> task = (Future<Object>) threadPoolTaskExecutor.submit((Callable<Object>) entry.getValue());
			tasks.put(entry.getKey(), task);
		}
		Map<String, TaskResult> results = new HashMap<>();
		for (Map.Entry<String, Future<?>> entry: tasks.entrySet()) {
			ThreadHelper.get(entry.getValue(), timeout,
				value -> {
					@SuppressWarnings("unused")
					TaskResult result = results.put(entry.getKey(), new TaskResult(value, null));
				}, 
				error -> {
					@SuppressWarnings("unused")
					TaskResult result = results.put(entry.getKey(), new TaskResult(null, error));
				}
			);
		}
		tasks.clear();
		return results;
	}	
	
	public Map<String, TaskResult> submit(Map<String, Callable<?>> callables) {
		// Passes a null timeout, leaving what that means to ThreadHelper.get.
		return submit(callables, null);
	}
	
	/**
	 * Futures are taken from the head of the list in submission order, so callables [a, b, c]
	 * yield results for a, b and c in that order, given one callback per future.
	 */
	public List<TaskResult> submit(List<Callable<?>> callables, TimeValue timeout) {
		List<Future<?>> tasks = new ArrayList<>();
		for (Callable<?> callable: callables) {
			@SuppressWarnings("unchecked")
			Future<Object> task = (Future<Object>) threadPoolTaskExecutor.submit((Callable<Object>) callable);
			tasks.add(task);
		}
		List<TaskResult> results = new ArrayList<>();
		while (!tasks.isEmpty()) {
			Future<?> task = tasks.remove(0);
			ThreadHelper.get(task, timeout,
				value -> {
					results.add(new TaskResult(value, null));
				},
				error -> {
					results.add(new TaskResult(null, error));
				}
			);
		}
		return results;
	}	
	
	public List<TaskResult> submit(List<Callable<?>> callables) {
		return submit(callables, null);
	}

	@Override
	public <T> Future<T> submit(Callable<T> callable) {
		return threadPoolTaskExecutor.submit(callable);
	}
	
	/**
	 * A null collection is ignored, and null entries are skipped by execute(Runnable).
	 */
	public void execute(Collection<Runnable> tasks) {
		if (tasks != null) {
			for (Runnable task: tasks) {
				execute(task);
			}
		}
	}
	
	@Override
	public void execute(Runnable task) {
		// A null task is dropped without error.
		if (task != null) {
			threadPoolTaskExecutor.execute(task);
		}
	}

}
