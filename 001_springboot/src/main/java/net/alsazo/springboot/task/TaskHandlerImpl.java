/*
 * Wraps a Spring ThreadPoolTaskExecutor that afterPropertiesSet builds once from TaskProperties,
 * replacing null or out-of-range settings with defaults. Every other method delegates to that
 * pool, so afterPropertiesSet must run before info, executor, submit or execute. The batch submit
 * methods hand all callables to the pool first and only then wait on each future in turn through
 * FutureHelper, collecting a value or an error into a TaskResult per task. onShutdownBean shuts
 * the pool down, and onInitMapper passes sample task objects to the default DataMapper.
 */
package net.alsazo.springboot.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.FutureHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.TimeValue;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * TaskHandler dan task job executor.
 * Dibuat berdasarkan implementasi dari kelas <b>{@link ThreadPoolTaskExecutor}</b>
 */

public class TaskHandlerImpl implements TaskHandler, TaskManager, InitMapper, InitializingBean, BeanShutdown {
	
	/**
	 * Keep-alive used whenever the configured value is null, zero or negative.
	 */
	private static final Integer DEFAULT_KEEP_ALIVE_SECONDS = 60;
	
	/**
	 * Null until afterPropertiesSet creates it.
	 */
	private ThreadPoolTaskExecutor threadPoolTaskExecutor;
	private TaskProperties taskProperties;
	
	/**
	 * Fluent setter; it only has an effect if called before afterPropertiesSet, because the pool
	 * reads the properties once there.
	 */
	public TaskHandlerImpl setTaskProperties(TaskProperties taskProperties) {
		this.taskProperties = taskProperties;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// A missing TaskProperties becomes a fresh instance, but each getter below can still
		// return null and is checked on its own.
		this.taskProperties = ObjectHelper.useOrDefault(taskProperties, TaskProperties::new);
		this.threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
		
		this.threadPoolTaskExecutor.setAllowCoreThreadTimeOut(ObjectHelper.useOrDefault(taskProperties.getAllowCoreThreadTimeOut(), Boolean.FALSE));
		
		Integer awaitTerminationSeconds = taskProperties.getAwaitTerminationSeconds();
		// Null or non-positive values become 0, which tells the Spring executor not to wait for
		// termination on shutdown.
		this.threadPoolTaskExecutor.setAwaitTerminationSeconds((awaitTerminationSeconds == null || awaitTerminationSeconds <= 0) ? 0 : awaitTerminationSeconds);
		
		Integer corePoolSize = taskProperties.getCorePoolSize();
		// Null, zero, negative and 1 all give one core thread; for example -3 gives 1 and 4 gives
		// 4.
		this.threadPoolTaskExecutor.setCorePoolSize((corePoolSize == null || corePoolSize <= 1) ? 1 : corePoolSize);
		
		this.threadPoolTaskExecutor.setDaemon(ObjectHelper.useOrDefault(taskProperties.getDaemon(), Boolean.FALSE));
	
		Integer keepAliveSeconds = taskProperties.getKeepAliveSeconds();
		this.threadPoolTaskExecutor.setKeepAliveSeconds((keepAliveSeconds == null || keepAliveSeconds <= 0) ? DEFAULT_KEEP_ALIVE_SECONDS : keepAliveSeconds);
		
		Integer maxPoolSize = taskProperties.getMaxPoolSize();
		// Must follow setCorePoolSize, since a missing max falls back to the core size just set;
		// with core 4 and no max the pool is fixed at 4 threads.
		this.threadPoolTaskExecutor.setMaxPoolSize((maxPoolSize == null || maxPoolSize <= 0) ? this.threadPoolTaskExecutor.getCorePoolSize() : maxPoolSize);
		
		Integer queueCapacity = taskProperties.getQueueCapacity();
		// With an unbounded queue the underlying ThreadPoolExecutor queues tasks instead of
		// starting threads beyond the core size.
		this.threadPoolTaskExecutor.setQueueCapacity((queueCapacity == null || queueCapacity <= 0) ? Integer.MAX_VALUE : queueCapacity);
		
		String threadNamePrefix = taskProperties.getThreadNamePrefix();
		// A blank prefix becomes "TaskHandler-" plus the current nanoTime and a dash, so separate
		// handlers get distinct thread names.
		this.threadPoolTaskExecutor.setThreadNamePrefix((threadNamePrefix == null || threadNamePrefix.trim().isEmpty()) ? "TaskHandler-" + System.nanoTime() + "-" : threadNamePrefix);
		
		Integer threadPriority = taskProperties.getThreadPriority();
		// Null or non-positive priorities fall back to Thread.NORM_PRIORITY, which is 5.
		this.threadPoolTaskExecutor.setThreadPriority((threadPriority == null || threadPriority <= 0) ? Thread.NORM_PRIORITY : threadPriority);
		
		this.threadPoolTaskExecutor.setWaitForTasksToCompleteOnShutdown(ObjectHelper.useOrDefault(taskProperties.getWaitForJobsToCompleteOnShutdown(), Boolean.FALSE));
		
		// Creates the underlying executor; the settings above take effect only because they come
		// before this call.
		this.threadPoolTaskExecutor.afterPropertiesSet();
	}

	@Override
	public void onInitMapper() throws Exception {
		// Passes one sample instance of each task type to InitMapper.loadObject with the default
		// DataMapper.
		DataMapper json = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(json, new TaskInfo());
		InitMapper.loadObject(json, new TaskProperties());
		InitMapper.loadObject(json, new TaskResult(null, null));
		InitMapper.loadObject(json, TaskInput.of(TimeValue.of(TimeUnit.SECONDS, 2L), () -> null));
		// Only references TaskProcess so its class gets loaded; the returned name is discarded.
		TaskProcess.class.getName();
	}
	
	@Override
	public void onShutdownBean() {
		// Guards against shutdown being called before afterPropertiesSet created the pool.
		if (threadPoolTaskExecutor != null) {
			threadPoolTaskExecutor.shutdown();
		}
	}
	
	@Override
	public TaskInfo info() {
		// Builds a snapshot of the pool counters at the moment of the call; active count and queue
		// size can change right after.
		TaskInfo info = new TaskInfo()
			.setActiveCount(threadPoolTaskExecutor.getActiveCount())
			.setCorePoolSize(threadPoolTaskExecutor.getCorePoolSize())
			.setKeepAliveSeconds(threadPoolTaskExecutor.getKeepAliveSeconds())
			.setMaxPoolSize(threadPoolTaskExecutor.getMaxPoolSize())
			.setPoolSize(threadPoolTaskExecutor.getPoolSize())
			.setQueueCapacity(threadPoolTaskExecutor.getQueueCapacity())
			.setQueueSize(threadPoolTaskExecutor.getQueueSize())
			.setThreadNamePrefix(threadPoolTaskExecutor.getThreadNamePrefix())
			.setThreadPriority(threadPoolTaskExecutor.getThreadPriority());		
		return info;
	}
	
	@Override
	public TaskExecutor executor() {
		return threadPoolTaskExecutor;
	}
	
	// Submit dan get
	public Map<String, TaskResult> submit(Map<String, Callable<?>> callables, TimeValue timeout) {
		// All callables are submitted before any waiting starts, so they run concurrently and the
		// total wait is not the sum of every task's duration.
		Map<String, Future<?>> tasks = new HashMap<>();
		for (Entry<String, Callable<?>> entry : callables.entrySet()) {
			Future<?> task = threadPoolTaskExecutor.submit(entry.getValue());
			tasks.put(entry.getKey(), task);
		}				
		Map<String, TaskResult> results = new HashMap<>();
		for (Entry<String, Future<?>> entry : tasks.entrySet()) {
			// Each result is stored under the same key as its callable, whether the future
			// produced a value or an error.
			FutureHelper.get(entry.getValue(), timeout, value -> {
				results.put(entry.getKey(), new TaskResult(value, null));
			}, error -> {
				results.put(entry.getKey(), new TaskResult(null, error));
			});
		}
		tasks.clear();
		return results;
	}
	
	/**
	 * Delegates with a null timeout, which is passed unchanged to FutureHelper.get.
	 */
	public Map<String, TaskResult> submit(Map<String, Callable<?>> callables) {
		return submit(callables, null);
	}
	
	/**
	 * Submits everything first, then waits on the futures from the head of the list, so results
	 * are appended in the order the callables were given.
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
			FutureHelper.get(task, timeout, value -> {
				results.add(new TaskResult(value, null));
			}, error -> {
				results.add(new TaskResult(null, error));
			});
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
	
	// execute

	public void execute(Collection<Runnable> tasks) {
		// A null collection is ignored, and null elements are skipped by execute(Runnable).
		if (tasks != null) {
			for (Runnable task : tasks) {
				execute(task);
			}			
		}
	}
	
	@Override
	public void execute(Runnable task) {
		// A null task is silently ignored rather than passed to the pool.
		if (task != null) {
			threadPoolTaskExecutor.execute(task);
		}
	}
		
}
