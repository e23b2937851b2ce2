/*
 * Carries the outcome of a scheduler check for one instance and group: a numeric status code from
 * Status, plus a message.
 */
package net.alsazo.springboot.job;

import net.alsazo.springboot.job.entity.EntGroup;

public class SchedulerStatus {
	
	/**
	 * Status codes as int constants; 2 is not used. The constructor is private so the class cannot
	 * be instantiated.
	 */
	public static final class Status {
		public static final int STOPPED 		= 0;
		public static final int STARTED 		= 1;
		public static final int UNAVAILABE 		= 3;
		public static final int FAILED 			= 4;
		private Status() {}
	}

	private String instance;
	private EntGroup group;
	
	/**
	 * An int field defaults to 0, so a new object reads as STOPPED until setStatus is called.
	 */
	private int status;
	private String message;
	
	public void setInstance(String instance) {
		this.instance = instance;
	}
	public void setGroup(EntGroup group) {
		this.group = group;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getInstance() {
		return instance;
	}
	public EntGroup getGroup() {
		return group;
	}
	public int getStatus() {
		return status;
	}
	public String getMessage() {
		return message;
	}
	
}
