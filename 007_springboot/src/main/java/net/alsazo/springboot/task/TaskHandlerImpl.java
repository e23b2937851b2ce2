/*
 * Runs callables and runnables on one thread pool that afterPropertiesSet builds from
 * TaskProperties, using a default for any missing or out-of-range setting. The submit methods hand
 * every task to the pool first and only then wait on each future in turn, so the tasks run in
 * parallel while the caller blocks. A failure or timeout becomes a TaskResult holding the
 * exception. The execute methods only queue work and return at once. The pool field stays null
 * until afterPropertiesSet has run.
 */
package net.alsazo.springboot.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Implementasi interface {@link net.alsazo.springboot.task.TaskHandler}.
 */
public class TaskHandlerImpl implements TaskHandler, InitializingBean {
	
	private static final Integer DEFAULT_KEEP_ALIVE_SECONDS	= 60;
			
	private ThreadPoolExecutor taskExecutor;
	private TaskProperties taskProperties;
	
	/**
	 * Returns this so calls can be chained. It only takes effect if called before
	 * afterPropertiesSet.
	 */
	public TaskHandlerImpl setTaskProperties(TaskProperties taskProperties) {
		this.taskProperties = taskProperties;
		return this;
	}
	
	
	@Override
	public void afterPropertiesSet() throws Exception {
		if (taskProperties == null) {
			taskProperties = new TaskProperties();
		}
		ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
		Boolean allowCoreThreadTimeOut = taskProperties.getAllowCoreThreadTimeOut();
		threadPoolTaskExecutor.setAllowCoreThreadTimeOut(allowCoreThreadTimeOut != null ? allowCoreThreadTimeOut : Boolean.FALSE);
		
		Integer awaitTerminationSeconds = taskProperties.getAwaitTerminationSeconds();
		threadPoolTaskExecutor.setAwaitTerminationSeconds((awaitTerminationSeconds != null && awaitTerminationSeconds > 0 ? awaitTerminationSeconds.intValue() : 0));
				
		Integer corePoolSize = taskProperties.getCorePoolSize();
		// Null, or a value of 1 or less, gives a single core thread.
		threadPoolTaskExecutor.setCorePoolSize((corePoolSize != null && corePoolSize > 1 ? corePoolSize : 1));
		
		Boolean daemon = taskProperties.getDaemon();
		threadPoolTaskExecutor.setDaemon(daemon != null ? daemon : Boolean.FALSE);
		
		Integer keepAliveSeconds = taskProperties.getKeepAliveSeconds();
		threadPoolTaskExecutor.setKeepAliveSeconds((keepAliveSeconds != null && keepAliveSeconds > 0 ? keepAliveSeconds : DEFAULT_KEEP_ALIVE_SECONDS));
		
		Integer maxPoolSize = taskProperties.getMaxPoolSize();
		// Without a positive max, max equals core, so the pool never grows past its core size.
		threadPoolTaskExecutor.setMaxPoolSize(maxPoolSize != null && maxPoolSize > 0 ? maxPoolSize.intValue() : threadPoolTaskExecutor.getCorePoolSize());
		
		Integer queueCapacity = taskProperties.getQueueCapacity();
		// The default is an Integer.MAX_VALUE-sized queue. ThreadPoolExecutor only adds threads
		// beyond core when the queue is full, so with this default a core of 4 and a max of 10
		// still runs 4 threads.
		threadPoolTaskExecutor.setQueueCapacity(queueCapacity != null && queueCapacity > 0 ? queueCapacity.intValue() : Integer.MAX_VALUE);
		
		String threadNamePrefix = taskProperties.getThreadNamePrefix();
		// System.nanoTime makes the default prefix differ between instances, which keeps their
		// thread names apart.
		threadPoolTaskExecutor.setThreadNamePrefix(threadNamePrefix != null && !threadNamePrefix.trim().isEmpty() ? threadNamePrefix : "TaskHandler-" + System.nanoTime() + "-");
		
		Integer threadPriority = taskProperties.getThreadPriority();
		threadPoolTaskExecutor.setThreadPriority(threadPriority != null && threadPriority > 0 ? threadPriority.intValue() : Thread.NORM_PRIORITY);
		
		Boolean waitForJobsToCompleteOnShutdown = taskProperties.getWaitForJobsToCompleteOnShutdown();
		threadPoolTaskExecutor.setWaitForTasksToCompleteOnShutdown(waitForJobsToCompleteOnShutdown != null ? waitForJobsToCompleteOnShutdown : Boolean.FALSE);
		
		// Initializes the Spring executor; getThreadPoolExecutor can only be used after this call.
		threadPoolTaskExecutor.afterPropertiesSet();
		
		taskExecutor = threadPoolTaskExecutor.getThreadPoolExecutor();
	}

	@Override
	public <T> Map<String, TaskResult<T>> submit(Map<String, Callable<T>> callables, Long timeout) {
		// Kumpulkan task
		Map<String, Future<T>> tasks = new HashMap<String, Future<T>>();
		for (Map.Entry<String, Callable<T>> entry : callables.entrySet()) {
			Future<T> task = taskExecutor.submit(entry.getValue());
			tasks.put(entry.getKey(), task);
		}
		
		// Tunggu hasil
		Map<String, TaskResult<T>> results = new HashMap<String, TaskResult<T>>();
		for (Map.Entry<String, Future<T>> entry : tasks.entrySet()) {
			try {
				T value = null;
				// The timeout applies to each get separately. With a timeout of 100 and three slow
				// tasks, the caller can wait up to about 300 ms. A TimeoutException is stored as
				// that key's result, and the task keeps running.
				if (timeout != null && timeout > 0) {
					value = entry.getValue().get(timeout, TimeUnit.MILLISECONDS);
				} else {
					value = entry.getValue().get();
				}
				results.put(entry.getKey(), TaskResult.of(value));
			} catch(Exception e) {
				// Catches ExecutionException wrapping the task's own exception, as well as
				// timeout, cancellation and interruption.
				results.put(entry.getKey(), TaskResult.of(e));
			}
		}
		tasks.clear();
		
		return results;
	}
	
	@Override
	public <T> Map<String, TaskResult<T>> submit(Map<String, Callable<T>> callables) {
		return submit(callables, null);
	}

	@Override
	public <T> List<TaskResult<T>> submit(List<Callable<T>> callables, Long timeout) {
		// Collect tasks
		List<Future<T>> tasks = new ArrayList<Future<T>>();
		for (Callable<T> callable : callables) {
			Future<T> task = taskExecutor.submit(callable);
			tasks.add(task);
		}
		
		// Wait for results
		List<TaskResult<T>> results = new ArrayList<TaskResult<T>>();
		// Removing from the front keeps the results in the same order as the input list.
		while(!tasks.isEmpty()) {
			Future<T> task = tasks.remove(0);
			try {
				T value = null;
				if (timeout != null && timeout > 0) {
					value = task.get(timeout, TimeUnit.MILLISECONDS);
				} else {
					value = task.get();
				}
				results.add(TaskResult.of(value));
			} catch (Exception e) {
				results.add(TaskResult.of(e));
			}
		}
		return results;
	}
	
	@Override
	public <T> List<TaskResult<T>> submit(List<Callable<T>> callables) {
		return submit(callables, null);
	}
	
	@Override
	public void execute(Collection<Runnable> tasks) {
		// A null collection is ignored; null entries are skipped by execute(Runnable).
		if (tasks != null) {
			for (Runnable task : tasks) {
				execute(task);
			}
		}
	}
	
	@Override
	public void execute(Runnable task) {
		if (task != null) {
			taskExecutor.execute(task);
		}
	}
	
	/**
	 * Stops new submissions; tasks already queued or running are left to finish.
	 */
	public void shutdown() {
		taskExecutor.shutdown();
	}
	
}
