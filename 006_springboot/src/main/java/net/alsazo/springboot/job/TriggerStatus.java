/*
 * Snapshot of one trigger's scheduling state, held in plain boxed fields so any of them can be
 * null when a value is not known. It implements Serializable so the snapshot can be serialized
 * along with other objects.
 */
package net.alsazo.springboot.job;

import java.io.Serializable;

public class TriggerStatus implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized data readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 7723159625220665320L;

	private Boolean scheduled;
	/**
	 * The state is kept as text, not as an enum, so callers compare strings.
	 */
	private String  state;
	private Integer priority;
	/**
	 * All time fields are Long rather than a date type; null means no value, for example no next
	 * fire time for a trigger that will not fire again.
	 */
	private Long    endTime;
	private Long    finalFireTime;
	private Long    nextFireTime;
	private Long    previousFireTime;
	private Long    startTime;
	/**
	 * Boxed, so it can be null.
	 */
	private Boolean mayFireAgain;
	
	public void setScheduled(Boolean scheduled) {
		this.scheduled = scheduled;
	}
	public void setState(String state) {
		this.state = state;
	}
	public void setPriority(Integer priority) {
		this.priority = priority;
	}
	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}
	public void setFinalFireTime(Long finalFireTime) {
		this.finalFireTime = finalFireTime;
	}
	public void setNextFireTime(Long nextFireTime) {
		this.nextFireTime = nextFireTime;
	}
	public void setPreviousFireTime(Long previousFireTime) {
		this.previousFireTime = previousFireTime;
	}
	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}
	public void setMayFireAgain(Boolean mayFireAgain) {
		this.mayFireAgain = mayFireAgain;
	}
	public Boolean getScheduled() {
		return scheduled;
	}
	public String getState() {
		return state;
	}
	public Integer getPriority() {
		return priority;
	}
	public Long getEndTime() {
		return endTime;
	}
	public Long getFinalFireTime() {
		return finalFireTime;
	}
	public Long getNextFireTime() {
		return nextFireTime;
	}
	public Long getPreviousFireTime() {
		return previousFireTime;
	}
	public Long getStartTime() {
		return startTime;
	}
	public Boolean getMayFireAgain() {
		return mayFireAgain;
	}

}
