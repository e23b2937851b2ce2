/*
 * Declares the job data operations: loading groups with their triggers, one trigger or a map of
 * triggers keyed by id, and paged lists of groups and triggers, plus calls that reset or set the
 * running flag of types and the locking flag of triggers and save last-run results.
 */
package net.alsazo.springboot.job;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.job.dto.JobGroupDto;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.object.Page;

public interface JobService {

	String getTraceKey();
	
	/**
	 * Both Boolean filters are boxed, so implementations can receive null as well as true or
	 * false.
	 */
	List<JobGroupDto> getGroupsWithTriggers(String instanceId, Boolean isActive, Collection<String> groupIds, Boolean includeConfigs);
	
	JobTriggerDto getTrigger(String triggerId, Boolean includeConfigs);
	
	Map<String, JobTriggerDto> getTriggerMap(Collection<String> triggerIds);
	
	void resetAllTypeRunning();
	
	/**
	 * The last-run parameters match the lastRunTime, lastRunTriggerId and lastRunData fields of
	 * JobTypeDto.
	 */
	void saveTypeResult(final String typeId, final Boolean isRunning, final Long lastRunTime, final String lastRunTriggerId, final String lastRunData);
	
	void setTypeIsRunning(String typeId, Boolean isRunning);
	
	void resetAllTriggerLocking();
	
	/**
	 * Unlike saveTypeResult, this takes no running flag and no trigger id, only the time and data
	 * that JobTriggerDto also carries.
	 */
	void saveTriggerResult(final String triggerId, final Long lastRunTime, final String lastRunData);
	
	void setTriggerIsLocking(String triggerId, Boolean isLocking);
	
	void unlockTrigger(final JobTriggerDto dto);
	
	Page getGroups(Page page, String instanceId, Boolean isActive, String order);
	
	Page getTriggers(Page page, String instanceId, Boolean isActive, String groupId, String order);
	
}
