/*
 * Holds a snapshot of one trigger's schedule state in boxed fields that may be null, each set
 * through a chained setter and read through Lombok getters.
 */
package net.alsazo.springboot.job.dto;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class TriggerStatus implements Serializable {

	private static final long serialVersionUID = 7723159625220665320L;
	
	/**
	 * A Boolean rather than a boolean, so an unset status reads as null, not false.
	 */
	private Boolean scheduled;
	
	private String state;
	
	private Integer priority;
	
	/**
	 * The time fields are all Long values; this class neither converts nor compares them.
	 */
	private Long endTime;
	
	private Long finalFireTime;
	
	private Long nextFireTime;
	
	private Long previousFireTime;
	
	private Long startTime;

	/**
	 * Boxed like scheduled, so it stays null unless setMayFireAgain is called.
	 */
	private Boolean mayFireAgain;
	
	public TriggerStatus setScheduled(Boolean scheduled) {
		this.scheduled = scheduled;
		return this;
	}

	public TriggerStatus setState(String state) {
		this.state = state;
		return this;
	}
	
	public TriggerStatus setPriority(Integer priority) {
		this.priority = priority;
		return this;
	}

	public TriggerStatus setEndTime(Long endTime) {
		this.endTime = endTime;
		return this;
	}

	public TriggerStatus setFinalFireTime(Long finalFireTime) {
		this.finalFireTime = finalFireTime;
		return this;
	}

	public TriggerStatus setNextFireTime(Long nextFireTime) {
		this.nextFireTime = nextFireTime;
		return this;
	}

	public TriggerStatus setPreviousFireTime(Long previousFireTime) {
		this.previousFireTime = previousFireTime;
		return this;
	}

	public TriggerStatus setStartTime(Long startTime) {
		this.startTime = startTime;
		return this;
	}

	public TriggerStatus setMayFireAgain(Boolean mayFireAgain) {
		this.mayFireAgain = mayFireAgain;
		return this;
	}
	
}
