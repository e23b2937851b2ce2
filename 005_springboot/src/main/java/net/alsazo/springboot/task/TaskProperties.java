/*
 * A serializable, mutable bag of thread-pool and shutdown settings. Every setting is a boxed or
 * object field, so each stays null until its setter is called. The setters return this, so
 * settings can be chained in one expression.
 */
package net.alsazo.springboot.task;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.object.TimeValue;

public class TaskProperties implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable across builds of this class, as
	 * long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 7663907839682849863L;
	
	@Getter
	private Boolean allowCoreThreadTimeOut;
	
	/**
	 * A TimeValue pairs an amount with a TimeUnit, the same shape TaskProcess passes to
	 * Future.get.
	 */
	@Getter
	private TimeValue awaitTerminationTime;
	
	@Getter
	private Integer corePoolSize;
	
	@Getter
	private Boolean daemon;
	
	@Getter
	private TimeValue keepAliveTime;
	
	@Getter
	private Integer maxPoolSize;
	
	@Getter
	private Integer queueCapacity;
	
	@Getter
	private String threadNamePrefix;
	
	@Getter
	private Integer threadPriority;
	
	@Getter
	private Boolean waitForJobsToCompleteOnShutdown;
	

	@Getter
	private Boolean disableVirtualThread;
	
	@Getter
	private Boolean prestartAllCoreThreads;
	
	
	/**
	 * Leaves every field null; nothing here fills in defaults.
	 */
	public TaskProperties() {}
	
	
	/**
	 * Like every setter below, this stores the argument as given, with no range or null check, and
	 * returns this for chaining.
	 */
	public TaskProperties setAllowCoreThreadTimeOut(Boolean allowCoreThreadTimeOut) {
		this.allowCoreThreadTimeOut = allowCoreThreadTimeOut;
		return this;
	}
	
	public TaskProperties setAwaitTerminationTime(TimeValue awaitTerminationTime) {
		this.awaitTerminationTime = awaitTerminationTime;
		return this;
	}
	
	public TaskProperties setCorePoolSize(Integer corePoolSize) {
		this.corePoolSize = corePoolSize;
		return this;
	}
	
	public TaskProperties setDaemon(Boolean daemon) {
		this.daemon = daemon;
		return this;
	}
	
	public TaskProperties setKeepAliveTime(TimeValue keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
		return this;
	}
	
	public TaskProperties setMaxPoolSize(Integer maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
		return this;
	}
	
	public TaskProperties setQueueCapacity(Integer queueCapacity) {
		this.queueCapacity = queueCapacity;
		return this;
	}
	
	public TaskProperties setThreadNamePrefix(String threadNamePrefix) {
		this.threadNamePrefix = threadNamePrefix;
		return this;
	}
	
	public TaskProperties setThreadPriority(Integer threadPriority) {
		this.threadPriority = threadPriority;
		return this;
	}
	
	public TaskProperties setWaitForJobsToCompleteOnShutdown(Boolean waitForJobsToCompleteOnShutdown) {
		this.waitForJobsToCompleteOnShutdown = waitForJobsToCompleteOnShutdown;
		return this;
	}
	
	public TaskProperties setDisableVirtualThread(Boolean disableVirtualThread) {
		this.disableVirtualThread = disableVirtualThread;
		return this;
	}
	
	public TaskProperties setPrestartAllCoreThreads(Boolean prestartAllCoreThreads) {
		this.prestartAllCoreThreads = prestartAllCoreThreads;
		return this;
	}


}
