/*
 * Serializable holder for a pending unlock: the API name to call, the trigger to unlock, and how
 * many times it has been retried, set through chained setters.
 */
package net.alsazo.springboot.job;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.job.dto.JobTriggerDto;

/**
 * An unlock request kept in Redis by JobUnlockHelper until it is resent.
 */
@Getter
public class JobUnlockObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String apiName;
	private JobTriggerDto jobTrigger;
	/**
	 * Starts at 0, so a new object counts no retries.
	 */
	private Integer retryCount = 0;

	public JobUnlockObject setApiName(String apiName) {
		this.apiName = apiName;
		return this;
	}

	public JobUnlockObject setJobTrigger(JobTriggerDto jobTrigger) {
		this.jobTrigger = jobTrigger;
		return this;
	}

	public JobUnlockObject setRetryCount(Integer retryCount) {
		this.retryCount = retryCount;
		return this;
	}

}
