/*
 * Mutable report of a scheduler's state for one instance id and group, with a numeric status code
 * and a free-text message; unlike the job DTOs, it is not Serializable.
 */
package net.alsazo.springboot.job;

import net.alsazo.springboot.job.dto.JobGroupDto;

public class SchedulerStatus {
	
	private String instance;
	private JobGroupDto group;
	private int status;
	private String message;
	
	public void setInstance(String instance) {
		this.instance = instance;
	}
	
	public void setGroup(JobGroupDto group) {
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

	public JobGroupDto getGroup() {
		return group;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Codes for the status field. A fresh SchedulerStatus holds 0, which equals STOPPED, until
	 * setStatus is called.
	 */
	public static class Status {
		public static final int STOPPED 		= 0;
		public static final int STARTED 		= 1;
		public static final int UNAVAILABE 	= 3;
		public static final int FAILED 		= 4;
	}
	
}
