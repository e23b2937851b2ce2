package net.alsazo.springboot.job;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.job.dto.JobGroupDto;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.object.Page;

/**
 * Operations on job groups, triggers and types, all addressed by string ids. Flags here are
 * Boolean, while the DTOs hold them as Character.
 */
public interface JobService {

	String getTraceKey();
	
	List<JobGroupDto> getGroupsWithTriggers(String instanceId, Boolean isActive, Collection<String> groupIds, Boolean isRunOnStartup);
	
	JobTriggerDto getTrigger(String triggerId, Boolean isActive);
	
	Map<String, JobTriggerDto> getTriggerMap(Collection<String> triggerIds);
	
	void resetAllTypeRunning();
	
	/**
	 * lastRunTriggerId fills JobTypeDto.lastRunTriggerId, so a type's last result can be traced to
	 * the trigger that ran it.
	 */
	void saveTypeResult(final String typeId, final Boolean isSuccess, final Long lastRunTime, final String lastRunData, final String lastRunTriggerId);
	
	void setTypeIsRunning(String typeId, Boolean isRunning);
	
	void resetAllTriggerLocking();
	
	void saveTriggerResult(final String triggerId, final Long lastRunTime, final String lastRunData);
	
	void setTriggerIsLocking(String triggerId, Boolean isLocking);
	
	/**
	 * Takes the whole trigger DTO, unlike setTriggerIsLocking, which takes only an id and a flag.
	 */
	void unlockTrigger(final JobTriggerDto dto);
	
	Page getGroups(Page param, String instanceId, Boolean isRunOnStartup, String groupId);
	
	Page getTriggers(Page param, String groupId, Boolean isActive, String instanceId, String typeId);
	
}
