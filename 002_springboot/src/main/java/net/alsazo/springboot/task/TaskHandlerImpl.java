/*
 * Builds one Spring ThreadPoolTaskExecutor from TaskProperties and exposes it for running
 * callables and runnables. afterPropertiesSet creates and starts the pool, so it must run before
 * submit, execute, info or executor, which all read the pool field without a null check. The batch
 * submit methods hand every callable to the pool first and only then wait on each future through
 * ThreadHelper.get, so the tasks run concurrently while results are gathered one by one.
 * onShutdownBean shuts the pool down.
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

public class TaskHandlerImpl
implements TaskHandler, TaskManager, InitMapper, InitializingBean, BeanShutdown {
	
	/**
	 * Looked up by reflection so the executor can still be built where ThreadPoolTaskExecutor has
	 * no setVirtualThreads(boolean); the virtual-thread step in afterPropertiesSet runs only when
	 * this is non-null.
	 */
	private static final Method mtdSetVirtualThreads;
	
	static {
		mtdSetVirtualThreads = ObjectHelper.safeMethodOf(
			ThreadPoolTaskExecutor.class, 
			"setVirtualThreads", 
			new Class<?>[] { boolean.class }
		);
	}
	
	private ThreadPoolTaskExecutor threadPoolTaskExecutor;
	private TaskProperties taskProperties;
	private RejectedExecutionHandler rejectedExecutionHandler;
	/**
	 * Stays FALSE unless the virtual-thread step runs; info() reports it.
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
		// Replaces a missing TaskProperties with a fresh instance so every getter below can be
		// called safely.
		taskProperties	= ObjectHelper.useOrDefault(taskProperties, TaskProperties::new);
		threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
		
		// allow core thread timeout
		threadPoolTaskExecutor.setAllowCoreThreadTimeOut(
			ObjectHelper.useOrDefault(taskProperties.getAllowCoreThreadTimeOut(), Boolean.FALSE)
		);
		
		// await termination time
		ObjectHelper.runIf(
			TimeValue.isGreaterOrEqualZero(taskProperties.getAwaitTerminationTime()), 
			() -> threadPoolTaskExecutor.setAwaitTerminationSeconds(taskProperties.getAwaitTerminationTime().toSeconds().intValue())
		);
		
		// core pool size
		Integer corePoolSize = taskProperties.getCorePoolSize();
		// A null or non-positive core size falls back to 1, e.g. 0 becomes 1.
		threadPoolTaskExecutor.setCorePoolSize(
			ObjectHelper.useOrElse(corePoolSize != null && corePoolSize.intValue() > 0, corePoolSize, 1)
		);
		
		// daemon
		threadPoolTaskExecutor.setDaemon(ObjectHelper.useOrDefault(taskProperties.getDaemon(), Boolean.FALSE));
		
		// keep alive time
		ObjectHelper.runIf(
			TimeValue.isGreaterOrEqualZero(taskProperties.getKeepAliveTime()), 
			() -> threadPoolTaskExecutor.setKeepAliveSeconds(taskProperties.getKeepAliveTime().toSeconds().intValue())
		);
		
		// max pool size
		Integer maxPoolSize = taskProperties.getMaxPoolSize();
		// Must follow setCorePoolSize because the fallback reads the core size back from the
		// executor: core 4 with no max gives max 4.
		threadPoolTaskExecutor.setMaxPoolSize(
			ObjectHelper.useOrElse(maxPoolSize != null && maxPoolSize.intValue() > 0, maxPoolSize, threadPoolTaskExecutor.getCorePoolSize())
		);
		
		// queue capacity
		Integer queueCapacity = taskProperties.getQueueCapacity();
		// The fallback is Integer.MAX_VALUE; a ThreadPoolExecutor only adds threads beyond the
		// core size when its queue is full, so with this default the pool in practice stays at the
		// core size.
		threadPoolTaskExecutor.setQueueCapacity(
			ObjectHelper.useOrElse(queueCapacity != null && queueCapacity.intValue() > 0, queueCapacity, Integer.MAX_VALUE)
		);
		
		// thread name prefix
		String threadNamePrefix = taskProperties.getThreadNamePrefix();
		// System.nanoTime() in the fallback prefix keeps thread names of separate handler
		// instances apart.
		threadPoolTaskExecutor.setThreadNamePrefix(
			ObjectHelper.useOrElse(!StringHelper.isBlank(threadNamePrefix), threadNamePrefix, "TaskHandler-" + System.nanoTime() + "-")
		);
		
		// thread priority
		Integer threadPriority = taskProperties.getThreadPriority();
		// A null or non-positive priority becomes Thread.NORM_PRIORITY.
		threadPoolTaskExecutor.setThreadPriority(
			ObjectHelper.useOrElse(threadPriority != null && threadPriority.intValue() > 0, threadPriority, Thread.NORM_PRIORITY)
		);
		
		// wait for jobs to complete on shutdown
		threadPoolTaskExecutor.setWaitForTasksToCompleteOnShutdown(ObjectHelper.useOrDefault(taskProperties.getWaitForJobsToCompleteOnShutdown(), Boolean.FALSE));
		
		// pre-start all core threads
		threadPoolTaskExecutor.setPrestartAllCoreThreads(Boolean.TRUE.equals(taskProperties.getPrestartAllCoreThreads()));
		
		// rejected execution handler
		ObjectHelper.runIf(
			rejectedExecutionHandler != null, 
			() -> threadPoolTaskExecutor.setRejectedExecutionHandler(rejectedExecutionHandler)
		);
		
		// virtual thread
		if (mtdSetVirtualThreads != null && ThreadHelper.isVirtualThreadSupported()) {
			// Virtual threads are turned on by default when supported and are switched off only
			// when disableVirtualThread is TRUE.
			Boolean disableVirtualThread = ObjectHelper.useOrDefault(taskProperties.getDisableVirtualThread(), Boolean.FALSE);
			isVirtualThread = !Boolean.TRUE.equals(disableVirtualThread);
			ObjectHelper.invokeMethod(
				mtdSetVirtualThreads, 
				threadPoolTaskExecutor, 
				new Object[] { isVirtualThread }
			);	
		}
		
		// init
		threadPoolTaskExecutor.afterPropertiesSet();
	}
	
	/**
	 * Passes one sample instance of each task data type to InitMapper.loadObject with the default
	 * DataMapper; the TaskInput sample uses a 2-second timeout and a callable that returns null.
	 */
	@Override
	public void onInitMapper() throws Exception {
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, new TaskInfo());
		InitMapper.loadObject(mapper, new TaskProperties());
		InitMapper.loadObject(mapper, new TaskResult(null, null));
		InitMapper.loadObject(mapper, TaskInput.of(
			TimeValue.of(
				TimeUnit.SECONDS, 
				2L
			),
			() -> { 
				return null; 
			}
		));
		TaskProcess.class.getName();
	}

	/**
	 * The null check allows shutdown even if afterPropertiesSet never ran.
	 */
	@Override
	public void onShutdownBean() {
		if (threadPoolTaskExecutor != null) {
			threadPoolTaskExecutor.shutdown();
		}
	}

	/**
	 * Returns a snapshot of the pool's live counters together with the configured sizes.
	 */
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
				.setIsVirtualThread(isVirtualThread);
	}

	@Override
	public TaskExecutor executor() {
		return threadPoolTaskExecutor;
	}

	/**
	 * Results are keyed by the same keys as the input map. Each future's outcome is stored as
	 * TaskResult(value, null) or TaskResult(null, error), depending on which callback
	 * ThreadHelper.get invokes. The timeout is passed separately for each future.
	 */
	public Map<String, TaskResult> submit(Map<String, Callable<?>> callables, TimeValue timeout) {
		Map<String, Future<?>> tasks = new HashMap<>();
		for (Map.Entry<String, Callable<?>> entry : callables.entrySet()) {
			Future<?> task = threadPoolTaskExecutor.submit(entry.getValue());
			tasks.put(entry.getKey(), task);
		}
		Map<String, TaskResult> results = new HashMap<>();
		for (Map.Entry<String, Future<?>> entry : tasks.entrySet()) {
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

	public Map<String, TaskResult> submit(Map<String, Callable<?>> callables) {
		return submit(callables, null);
	}

	/**
	 * Futures are taken from the front of the list, so results come out in the same order as the
	 * input callables.
	 */
	public List<TaskResult> submit(List<Callable<?>> callables, TimeValue timeout) {
		List<Future<?>> tasks = new ArrayList<>();
		for (Callable<?> callable : callables) {
			Future<?> task = threadPoolTaskExecutor.submit(callable);
			tasks.add(task);
		}
		List<TaskResult> results = new ArrayList<>();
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

	public List<TaskResult> submit(List<Callable<?>> callables) {
		return submit(callables, null);
	}

	@Override
	public <T> Future<T> submit(Callable<T> callable) {
		return threadPoolTaskExecutor.submit(callable);
	}

	/**
	 * A null collection is ignored; null elements are dropped by execute(Runnable).
	 */
	public void execute(Collection<Runnable> tasks) {
		if (tasks != null) {
			for (Runnable task : tasks) {
				this.execute(task);
			}	
		}
	}
	
	@Override
	public void execute(Runnable task) {
		// A null task is skipped silently instead of being passed to the pool.
		if (task != null) {
			threadPoolTaskExecutor.execute(task);
		}
	}

}
