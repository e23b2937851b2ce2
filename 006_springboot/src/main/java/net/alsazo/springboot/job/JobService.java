/*
 * Declares the storage operations that the scheduler code needs: reading groups and their
 * triggers, finding triggers by id or type, marking a type as running, and recording the result of
 * each run.
 */
package net.alsazo.springboot.job;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.job.entity.EntGroup;
import net.alsazo.springboot.job.entity.EntTrigger;

public interface JobService {
	
	String getTraceKey();
	
	/**
	 * The Boolean parameters are boxed, so an implementation can receive null as well as true or
	 * false.
	 */
	List<EntGroup> getGroups(String instanceId, Boolean isGroupActive);
	
	List<EntGroup> getGroupsWithTriggers(String instanceId, Boolean isGroupActive, Collection<String> typeIds, Boolean isTriggerRunOnStartup);
	
	EntTrigger getTrigger(String triggerId, Boolean handled);
	
	Map<String, EntTrigger> getTriggerMap(Collection<String> typeIds);
	
	void setTypeIsRunning(String typeId, Boolean isRunning);
	
	void resetAllTypeRunning();
	
	/**
	 * The start time is a Long, the same type that EntTrigger uses for its last run time.
	 */
	void saveTypeResult(String triggerId, Boolean isSuccess, Long startTime, String remark, String data);
	
	void saveTriggerResult(String triggerId, Long startTime, String data);
	
}
