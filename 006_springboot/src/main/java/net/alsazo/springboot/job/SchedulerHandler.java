/*
 * Declares the control surface over a Quartz scheduler: starting and stopping it, reading its
 * metadata, and acting on single triggers by id. These operations pause, resume, fire, delete or
 * add a trigger and return the affected EntTrigger. Every scheduler call can throw Quartz's
 * SchedulerException, and jobService exposes the storage side these operations are paired with.
 */
package net.alsazo.springboot.job;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.job.entity.EntGroup;
import net.alsazo.springboot.job.entity.EntTrigger;

import org.quartz.SchedulerException;
import org.quartz.SchedulerMetaData;

public interface SchedulerHandler {
	
	JobService jobService();
	
	Set<String> packages();
	
	List<EntGroup> groups(Boolean handled) throws SchedulerException;
	
	List<EntGroup> groupsWithTriggers(Boolean handled, Collection<String> runOnStartupTypeIds) throws SchedulerException;
	
	boolean start() throws SchedulerException;
	
	boolean stop(boolean waitForJobsToComplete) throws SchedulerException;
	
	boolean running() throws SchedulerException;
	
	SchedulerMetaData metadata() throws SchedulerException;
	
	EntTrigger pause(String triggerId) throws SchedulerException;
	
	EntTrigger resume(String triggerId) throws SchedulerException;
	
	EntTrigger trigger(String triggerId) throws SchedulerException;
	
	EntTrigger delete(String triggerId) throws SchedulerException;
	
	EntTrigger add(String triggerId) throws SchedulerException;
	
	/**
	 * Returns one TriggerStatus for each trigger id, keyed by that id.
	 */
	Map<String, TriggerStatus> status(Collection<String> triggerIds) throws SchedulerException;
	
}
