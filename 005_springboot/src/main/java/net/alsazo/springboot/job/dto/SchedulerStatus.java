/*
 * Reports a scheduler's state for an instance and group, with an int code and a message; the
 * nested Status class lists the codes.
 */
package net.alsazo.springboot.job.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SchedulerStatus {

	public static final class Status {
		public static final int STOPPED = 0;
		public static final int STARTED = 1;
		public static final int UNAVAILABE = 3;
		public static final int FAILED = 4;
		private Status() {}
	}
	
	private String instance;
	private JobGroupDto group;
	/**
	 * As a primitive int it starts at 0, which equals Status.STOPPED until a setter changes it.
	 */
	private int status;
	private String message;
	
}
