/*
 * A bag of thread-pool settings with chained setters. It holds core and maximum pool size, queue
 * capacity, keep-alive time, switches for core-thread timeout and prestarting, virtual-thread
 * arguments and a rejection handler. Every field is a wrapper or an object reference that stays
 * null until set, so null marks an unset value.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;
import java.util.concurrent.RejectedExecutionHandler;

import lombok.Getter;

public class ThreadPoolArgs implements Serializable {

	private static final long serialVersionUID = -8637717445925038469L;

	@Getter private Boolean allowCoreThreadTimeOut;
	@Getter private Integer corePoolSize;
	/**
	 * TimeValue pairs a unit with an amount, so the keep-alive time carries its own unit.
	 */
	@Getter private TimeValue keepAliveTime;
	@Getter private Integer maxPoolSize;
	@Getter private Integer queueCapacity;
	@Getter private Boolean prestartAllCoreThreads;
	@Getter private VirtualThreadArgs virtualThreadArgs;
	/**
	 * This field is transient because RejectedExecutionHandler does not extend Serializable. After
	 * Java deserialization it is null and must be set again.
	 */
	@Getter private transient RejectedExecutionHandler rejectedExecutionHandler;
	
	public ThreadPoolArgs setAllowCoreThreadTimeOut(Boolean allowCoreThreadTimeOut) {
		this.allowCoreThreadTimeOut = allowCoreThreadTimeOut;
		return this;
	}

	public ThreadPoolArgs setCorePoolSize(Integer corePoolSize) {
		this.corePoolSize = corePoolSize;
		return this;
	}

	public ThreadPoolArgs setKeepAliveTime(TimeValue keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
		return this;
	}

	public ThreadPoolArgs setMaxPoolSize(Integer maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
		return this;
	}

	public ThreadPoolArgs setQueueCapacity(Integer queueCapacity) {
		this.queueCapacity = queueCapacity;
		return this;
	}

	public ThreadPoolArgs setPrestartAllCoreThreads(Boolean prestartAllCoreThreads) {
		this.prestartAllCoreThreads = prestartAllCoreThreads;
		return this;
	}

	public ThreadPoolArgs setVirtualThreadArgs(VirtualThreadArgs virtualThreadArgs) {
		this.virtualThreadArgs = virtualThreadArgs;
		return this;
	}

	public ThreadPoolArgs setRejectedExecutionHandler(RejectedExecutionHandler rejectedExecutionHandler) {
		this.rejectedExecutionHandler = rejectedExecutionHandler;
		return this;
	}
	
}
