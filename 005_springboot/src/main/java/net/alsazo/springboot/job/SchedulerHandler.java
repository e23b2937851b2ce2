/*
 * Declares the per-instance scheduler front end: it exposes its instance id, the JobService it
 * uses and a package set, controls start, stop and running checks, and acts on single triggers by
 * id, with each pause, resume, trigger, delete or add returning a JobTriggerDto. Unlike the
 * matching JobService methods, the group and paging lookups take no instanceId parameter.
 */
package net.alsazo.springboot.job;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.job.dto.JobGroupDto;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.job.dto.TriggerStatus;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringSet;

public interface SchedulerHandler {
	
	String getInstanceId();
	
	JobService jobService();
	
	StringSet packages();
	
	List<JobGroupDto> groupsWithTriggers(Boolean isActive, Collection<String> groupIds);
	
	boolean start() throws Exception;
	
	/**
	 * The waitForJobs flag is passed through as a plain boolean; the result type is boolean as for
	 * start.
	 */
	boolean stop(boolean waitForJobs) throws Exception;
	
	boolean running() throws Exception;
	
	MapStringObject metadata() throws Exception;
	
	JobTriggerDto pause(final String triggerId) throws Exception;
	
	JobTriggerDto resume(final String triggerId) throws Exception;
	
	JobTriggerDto trigger(final String triggerId) throws Exception;
	
	JobTriggerDto delete(final String triggerId) throws Exception;
	
	JobTriggerDto add(final String triggerId) throws Exception;
	
	/**
	 * Returns statuses keyed by trigger id for the ids passed in.
	 */
	Map<String, TriggerStatus> status(final Collection<String> triggerIds);
	
	Page getGroups(Page page, Boolean isActive, String order);

	Page getTriggers(Page page, Boolean isActive, String groupId, String order);

}
