/*
 * A serializable, chainable description of one thread pool: its name and label, whether it is the
 * default, current activity and pool sizes, queue capacity and fill, thread naming and priority,
 * and whether virtual threads are used.
 */
package net.alsazo.springboot.task;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
public class TaskInfo implements Serializable {
	
	private static final long serialVersionUID = -3746420306973290632L;

	/**
	 * Every field is a String or boxed type made private by FieldDefaults, so any of them can be
	 * left null; no setter checks ranges or that poolSize lies between corePoolSize and
	 * maxPoolSize.
	 */
	String name;
	String label;
	Boolean isDefault;
	Integer activeCount;
	Integer corePoolSize;
	Integer keepAliveSeconds;
	Integer maxPoolSize;
	Integer poolSize;
	Integer queueCapacity;
	Integer queueSize;
	String threadNamePrefix;
	Integer threadPriority;
	Boolean isVirtualThread;
	
	public TaskInfo setName(String name) {
		this.name = name;
		return this;
	}
	
	public TaskInfo setLabel(String label) {
		this.label = label;
		return this;
	}
	
	public TaskInfo setIsDefault(Boolean isDefault) {
		this.isDefault = isDefault;
		return this;
	}
	
	public TaskInfo setActiveCount(Integer activeCount) {
		this.activeCount = activeCount;
		return this;
	}
	
	public TaskInfo setCorePoolSize(Integer corePoolSize) {
		this.corePoolSize = corePoolSize;
		return this;
	}
	
	public TaskInfo setKeepAliveSeconds(Integer keepAliveSeconds) {
		this.keepAliveSeconds = keepAliveSeconds;
		return this;
	}
	
	public TaskInfo setMaxPoolSize(Integer maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
		return this;
	}
	
	public TaskInfo setPoolSize(Integer poolSize) {
		this.poolSize = poolSize;
		return this;
	}
	
	public TaskInfo setQueueCapacity(Integer queueCapacity) {
		this.queueCapacity = queueCapacity;
		return this;
	}
	
	public TaskInfo setQueueSize(Integer queueSize) {
		this.queueSize = queueSize;
		return this;
	}
	
	public TaskInfo setThreadNamePrefix(String threadNamePrefix) {
		this.threadNamePrefix = threadNamePrefix;
		return this;
	}
	
	public TaskInfo setThreadPriority(Integer threadPriority) {
		this.threadPriority = threadPriority;
		return this;
	}
	
	public TaskInfo setIsVirtualThread(Boolean isVirtualThread) {
		this.isVirtualThread = isVirtualThread;
		return this;
	}
	
}
