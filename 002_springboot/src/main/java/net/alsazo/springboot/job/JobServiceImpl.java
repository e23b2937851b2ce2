/*
 * Holds the job service's configuration and routes each JobService operation to the group, trigger
 * or type helpers, passing itself so they can read its fields. It is set up with chained setters
 * and must be finished with build, which checks the required parts and fills defaults; before
 * build, trxManagerInfo is null and traceKey may be unset. It also turns a client sort string into
 * an order clause that uses the aliases a, b and c.
 */
package net.alsazo.springboot.job;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.job.dto.JobGroupDto;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.task.TaskHandler;

class JobServiceImpl implements JobService {

	/**
	 * Resolved in build from the entity class's transaction manager name.
	 */
	TrxManagerInfo trxManagerInfo;
	
	private EntityTrxManager entityTrxManager;
	
	DataMapper dataMapper;
	TaskHandler taskHandler;
	JobEntityClass entityClass;
	String traceKey;
	
	JobServiceImpl setDataMapper(
		DataMapper dataMapper
	) {
		this.dataMapper = dataMapper;
		return this;
	}
	
	JobServiceImpl setEntityTrxManager(
		EntityTrxManager entityTrxManager
	) {
		this.entityTrxManager = entityTrxManager;
		return this;
	}
	
	JobServiceImpl setTaskHandler(
		TaskHandler taskHandler
	) {
		this.taskHandler = taskHandler;
		return this;
	}
	
	JobServiceImpl setEntityClass(
		JobEntityClass entityClass
	) {
		this.entityClass = entityClass;
		return this;
	}
	
	JobServiceImpl setTraceKey(
		String traceKey
	) {
		this.traceKey = traceKey;
		return this;
	}
	
	/**
	 * Needs entityTrxManager and taskHandler set; it throws when either is missing or when no
	 * TrxManagerInfo matches the entity class's manager name.
	 */
	JobServiceImpl build() {
		ErrorHelper.throwNull(
			entityTrxManager, 
			() -> "entityTrxManager required"
		);
		ErrorHelper.throwNull(
			taskHandler, 
			() -> "taskHandler required"
		);
		// entityClass is fixed first, because its transaction manager name selects the
		// TrxManagerInfo on the next line.
		this.entityClass = HelperScheduler.fixEntityClass(entityTrxManager, entityClass);
		this.trxManagerInfo = FrameworkHelper.getTrxManagerInfo(entityTrxManager, entityClass.getTrxManagerName());
		ErrorHelper.throwNull(
			trxManagerInfo, 
			() -> StringHelper.format("TrxManagerInfo not found: {}", entityClass.getTrxManagerName())
		);
		this.dataMapper = ObjectHelper.useOrDefault(dataMapper, FrameworkHelper::defaultDataMapper);
		// Null, empty and blank trace keys all end up as "traceId", while "  rid " becomes "rid".
		this.traceKey = ObjectHelper.useOrDefault(traceKey, "").trim();
		this.traceKey =  ObjectHelper.useOrElse(
			!traceKey.isEmpty(),
			traceKey,
			"traceId"
		);
		return this;
	}
	
	@Override
	public String getTraceKey() {
		return traceKey;
	}
	
	@Override
	public List<JobGroupDto> getGroupsWithTriggers(
		String instanceId, 
		Boolean isActive, 
		Collection<String> groupIds,
		Boolean includeConfigs
	) {
		return HelperGroup.getGroupsWithTriggers(
			this,
			instanceId, 
			isActive, 
			groupIds,
			includeConfigs
		);
	}
	
	@Override
	public JobTriggerDto getTrigger(
		String triggerId, 
		Boolean includeConfigs
	) {
		return HelperTrigger.getTrigger(
			this,
			triggerId, 
			includeConfigs 
		);
	}
	
	@Override
	public Map<String, JobTriggerDto> getTriggerMap(Collection<String> triggerIds) {	
		return HelperTrigger.getTriggerMap(this, triggerIds);
	}
	
	@Override
	public void resetAllTypeRunning() {
		HelperType.resetAllTypeRunning(this);
	}
	
	@Override
	public void saveTypeResult(
		String typeId, 
		Boolean isRunning,
		Long lastRunTime,
		String lastRunTriggerId,
		String lastRunData
	) {
		HelperType.saveTypeResult(
			this,
			typeId, 
			isRunning,
			lastRunTime,
			lastRunTriggerId,
			lastRunData
		);
	}
	
	@Override
	public void setTypeIsRunning(
		String typeId, 
		Boolean isRunning
	) {
		HelperType.setTypeIsRunning(this, typeId, isRunning);
	}
	
	@Override
	public void resetAllTriggerLocking() {
		HelperTrigger.resetAllTriggerLocking(this);
	}
	
	@Override	
	public void saveTriggerResult(
		String triggerId,
		Long lastRunTime,
		String lastRunData
	) {
		HelperTrigger.saveTriggerResult(
			this,
			triggerId,
			lastRunTime,
			lastRunData
		);
	}
	
	@Override
	public void setTriggerIsLocking(
		String triggerId, 
		Boolean isLocking
	) {
		HelperTrigger.setTriggerIsLocking(this, triggerId, isLocking);
	}
	
	public void unlockTrigger(JobTriggerDto trigger) {
		HelperTrigger.unlockTrigger(this, trigger);
	}
	
	@Override
	public Page getGroups(
		Page page,
		String instanceId,
		Boolean isActive,
		String order
	) {
		return HelperGroup.getGroups(
			this,
			page,
			instanceId, 
			isActive,
			order
		);
	}
	
	@Override
	public Page getTriggers(
		Page page,
		String instanceId,
		Boolean isActive,
		String groupId,
		String order
	) {
		return HelperTrigger.getTriggers(
			this,
			page,
			instanceId,
			isActive, 
			groupId,
			order
		);
	}
	
	/**
	 * Turns "-name" into "order by a.name desc " and "type.code" into "order by b.code asc ",
	 * trailing space included; a null or blank order gives an empty string.
	 */
	String getOrder(String order) {
		order = order != null ? order.trim() : "";
		String orderClause = "";
		if (!order.isEmpty()) {
			boolean descending = order.startsWith("-");
			orderClause += "order by ";
			if (descending) {
				orderClause += fieldOrder(order.substring(1)) + " desc ";
			} else {
				orderClause += fieldOrder(order) + " asc ";
			}
		}
		return orderClause;
	}
	
	/**
	 * Rejects anything that is not a dotted identifier path, so only identifier characters reach
	 * the clause text; the prefixes "type." and "group." map to aliases b and c and everything
	 * else to a, so "group.name" becomes "c.name".
	 */
	private String fieldOrder(String fieldName) {
		ErrorHelper.throwIf(
			!isPropertyPath(fieldName),
			() -> StringHelper.format("Invalid order field: {}", fieldName)
		);
		if (fieldName.startsWith("type.")) {
			return "b." + fieldName.substring(5);
		} else if (fieldName.startsWith("group.")) {
			return "c." + fieldName.substring(6);
		} else {
			return "a." + fieldName;
		}
	}
	
	private static boolean isPropertyPath(String path) {
		if (path.isEmpty()) {
			return false;
		}
		// The -1 limit keeps trailing empty parts, so "name." and "a..b" fail instead of passing
		// as a plain name.
		for (String part : path.split("\\.", -1)) {
			if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
				return false;
			}
			for (int i = 1; i < part.length(); i++) {
				char c = part.charAt(i);
				// Ignorable characters are refused even though isJavaIdentifierPart accepts them.
				if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) {
					return false;
				}
			}
		}
		return true;
	}

}
