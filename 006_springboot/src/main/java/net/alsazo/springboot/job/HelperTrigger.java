/*
 * Reads and updates job trigger rows through HQL built from the entity class names held by
 * JobServiceImpl, and copies loaded entities into DTOs with the service's DataMapper. A
 * single-trigger read submits the trigger query and an optional config query as separate
 * taskHandler tasks, each in its own transaction, then joins them. List and map reads use one
 * transaction and copy rows while the session is open. Each update runs in a transaction opened
 * with the true flag and binds positional parameters whose numbers shift with optional columns.
 * unlockTrigger chains these reads and updates through the service to clear a trigger's lock and
 * record its result.
 */
package net.alsazo.springboot.job;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.ThreadHelper;
import net.alsazo.springboot.helper.TimeHelper;
import net.alsazo.springboot.job.dto.JobGroupDto;
import net.alsazo.springboot.job.dto.JobTriggerConfigDto;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.job.dto.JobTypeDto;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.task.TaskHandler;

import org.hibernate.query.Query;

final class HelperTrigger {

	private HelperTrigger() {}
	
	/**
	 * HQL fragments shared by the query builders; A_INNER_JOIN gives the first entity the alias a.
	 */
	private static class Strings {
		private static final String UPDATE   = "update ";
		private static final String A_INNER_JOIN = " a inner join ";
	}
	
	/**
	 * Returns null when no trigger joins to both its type and its group. A null or false
	 * includeConfigs skips the config query, so the trigger keeps the empty config map set by
	 * futureTrigger.
	 */
	static JobTriggerDto getTrigger(JobServiceImpl service, String triggerId, Boolean includeConfigs) {
		// Both tasks are submitted before either result is read.
		Future<JobTriggerDto> futureTrigger 		= futureTrigger(service, triggerId);
		Future<List<JobTriggerConfigDto>> futureConfig 	= null;
		
		if (Boolean.TRUE.equals(includeConfigs)) {
			futureConfig = HelperTrigger.futureConfig(service, triggerId);
		}
		
		try {	
			JobTriggerDto trigger 			   = ThreadHelper.get(futureTrigger);
			List<JobTriggerConfigDto> configs  = new ArrayList<>();
			if (futureConfig != null) {
				configs = ThreadHelper.get(futureConfig);
			}
			// Configs are moved into the trigger by name; when the trigger is missing the loop
			// never runs and the configs are dropped.
			while (trigger != null && !configs.isEmpty()) {
				JobTriggerConfigDto config = configs.remove(0);
				trigger.setConfig(config.getName(), config.getValue());
			}
			return trigger;
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	/**
	 * Fills a copy of inPage with one page of triggers joined to their type and group. A null
	 * isActive, an empty instanceId or an empty groupId drops that filter, but triggers with no
	 * instanceId always match.
	 */
	static Page getTriggers(JobServiceImpl service, final Page inPage, final String instanceId, final Boolean isActive, final String groupId, final String order) {
		final TrxManagerInfo trxManagerInfo = service.trxManagerInfo;
		final DataMapper dataMapper = service.dataMapper;
		final JobEntityClass entityClass = service.entityClass;
		
		final Page page = Page.of(inPage);
		
		// Each parameter number is the list size taken right after the add, so clauses and values
		// stay aligned. Example: isActive true, instanceId "x" and groupId "g" give "a.isActive =
		// ?1 and c.isActive = ?1 ... or a.instanceId=?2 ... c.groupId = ?3" with three values.
		final List<Object> parameters = new ArrayList<>();
		
		StringBuilder hql = new StringBuilder()
		.append("from ").append(entityClass.getTrigger().getName()).append(Strings.A_INNER_JOIN).append(entityClass.getType().getName()).append(" b ")
		.append("on b.typeId = a.typeId ")
		.append("inner join ").append(entityClass.getGroup().getName()).append(" c ")
		.append("on c.groupId = a.groupId ")
		.append("where 1=1 ");

		ObjectHelper.runIf(isActive != null, () -> {
			Character active = ObjectHelper.characterOf(isActive);
			parameters.add(active);
			// Both active checks reuse one parameter number, so the trigger and its group must
			// carry the same flag value.
			hql
				.append("and a.isActive = ?").append(parameters.size()).append(" ")
				.append("and c.isActive = ?").append(parameters.size()).append(" ");
		});

		hql.append("and (a.instanceId is null ");
		final String iid = ObjectHelper.useOrDefault(instanceId, "");
		ObjectHelper.runIf(!iid.isEmpty(), () -> {
			parameters.add(iid);
			hql.append("or a.instanceId=?").append(parameters.size());
		});
		hql.append(") ");
		
		final String gid = ObjectHelper.useOrDefault(groupId, "");
		if (!gid.isEmpty()) {
			parameters.add(gid);
			hql.append("and c.groupId = ?").append(parameters.size()).append(" ");
		}
		
		// The order clause is appended only to the item query; the count query does not use it.
		final String sort = service.getOrder(order);
		
		trxManagerInfo.transaction(session -> {
			
			String shql = hql.toString();
			
			Query<Object> qcount = EntityHelper.createQuery(session, "select count(1) " + shql, Object.class);
			for (int i = 0; i < parameters.size(); i++) {
				qcount.setParameter(i + 1, parameters.get(i));
			}
			Object count = qcount.uniqueResult();
			
			// The count arrives as an Object, and its string form turns any numeric type into a
			// Long.
			Long records = Long.parseLong((count + ""));
			// With no matching rows the page keeps what Page.of gave it and no item query runs.
			if (records == 0) {
				return null;
			}
			page.setRecords(records);
			
			// The page index is 1-based: index 3 with size 20 skips 40 rows and reads at most 20.
			Query<Object[]> qitems = EntityHelper.createQuery(session, "select a, b " + shql + sort, Object[].class)
				.setFirstResult((page.getIndex() - 1) * page.getSize())
				.setMaxResults(page.getSize());
			
			for (int i = 0; i < parameters.size(); i++) {
				qitems.setParameter(i + 1, parameters.get(i));
			}
			
			List<JobTriggerDto> data = new ArrayList<>();
			List<Object[]> items = qitems.getResultList();
			while (!items.isEmpty()) {
				Object[] item = items.remove(0);
				
				// Each entity goes through loadLazy while the session is still open, before
				// dataMapper copies it.
				trxManagerInfo.loadLazy(item[0], entityClass.getTrigger());
				trxManagerInfo.loadLazy(item[1], entityClass.getType());
				
				JobTriggerDto trigger = dataMapper.copy(item[0], JobTriggerDto.class);
				JobTypeDto type 	  = dataMapper.copy(item[1], JobTypeDto.class);
				trigger.setType(type);
				data.add(trigger);
			}
			page.setData(data);
			return null;
		});	
		return page;
	}
	
	/**
	 * Returns an empty map for null or empty input without opening a transaction. Otherwise one
	 * query loads each listed trigger with its group, not its type, keyed by triggerId in result
	 * order; unknown ids are simply absent.
	 */
	static Map<String, JobTriggerDto> getTriggerMap(JobServiceImpl service, Collection<String> triggerIds) {
		if (triggerIds == null || triggerIds.isEmpty()) {
			return Collections.emptyMap(); 
		}
		final TrxManagerInfo trxManagerInfo = service.trxManagerInfo;
		final DataMapper dataMapper = service.dataMapper;
		final JobEntityClass entityClass = service.entityClass;
		
		final StringSet ids = new StringSet(triggerIds);
		
		return trxManagerInfo.transaction(session -> {
			StringBuilder hql = new StringBuilder()
			.append("select a, b ")
			.append("from ").append(entityClass.getTrigger().getName()).append(Strings.A_INNER_JOIN).append(entityClass.getGroup().getName()).append(" b ")
			.append("on b.groupId = a.groupId ")
			.append("where a.triggerId in (?1)");
			
			Query<Object[]> query = EntityHelper.createQuery(session, hql.toString(), Object[].class);
			// The whole id set is bound to the single in (?1) placeholder.
			List<Object[]> items = query.setParameter(1, ids).getResultList();
			
			Map<String, JobTriggerDto> triggers = new LinkedHashMap<>();
			
			while (!items.isEmpty()) {
				Object[] item = items.remove(0);
				trxManagerInfo.loadLazy(item[0], entityClass.getTrigger());
				JobTriggerDto trigger = dataMapper.copy(item[0], JobTriggerDto.class);
				
				trxManagerInfo.loadLazy(item[1], entityClass.getGroup());
				JobGroupDto group 	  = dataMapper.copy(item[1], JobGroupDto.class);
				
				trigger.setGroup(group);
				triggers.put(trigger.getTriggerId(), trigger);
			}
			return triggers;
		});
	}
	
	/**
	 * Clears isLocking on every trigger row, because the update has no where clause.
	 */
	static void resetAllTriggerLocking(JobServiceImpl service) {
		final TrxManagerInfo trxManagerInfo = service.trxManagerInfo;
		final JobEntityClass entityClass = service.entityClass;
		
		trxManagerInfo.transaction(true, session -> {
			StringBuilder hql = new StringBuilder()
			.append(Strings.UPDATE).append(entityClass.getTrigger().getName()).append(" ")
			.append("set isLocking = ?1");
			EntityHelper.createQuery(session, hql.toString())
				.setParameter(1, ObjectHelper.FALSE)
				.executeUpdate();
			return null;
		});
	}
	
	/**
	 * Always writes lastRunTime, but writes lastRunData only when it is non-null, so a null leaves
	 * the stored data as it is.
	 */
	static void saveTriggerResult(JobServiceImpl service, String triggerId, Long lastRunTime, String lastRunData) {
		final TrxManagerInfo trxManagerInfo = service.trxManagerInfo;
		final JobEntityClass entityClass = service.entityClass;
		
		trxManagerInfo.transaction(true, session -> {
			// Placeholders are numbered without gaps: with data the id is ?3, without it the id
			// moves to ?2, and the binding below follows the same choice.
			StringBuilder hql = new StringBuilder()
			.append(Strings.UPDATE).append(entityClass.getTrigger().getName()).append(" ")
			.append("set lastRunTime = ?1 ")
			.append(lastRunData != null ? ", lastRunData = ?2 " : "")
			.append("where triggerId = ").append(lastRunData != null ? "?3" : "?2");
			
			Query<?> query = EntityHelper.createQuery(session, hql.toString(), null)
				.setParameter(1, lastRunTime);
			if (lastRunData != null) {
				query.setParameter(2, lastRunData);
				query.setParameter(3, triggerId);
			} else {
				query.setParameter(2, triggerId);
			}
			query.executeUpdate();
			return null;
		});
	}
	
	/**
	 * Stores the flag for one trigger as the Character from ObjectHelper.characterOf; an unknown
	 * id changes no row.
	 */
	static void setTriggerIsLocking(JobServiceImpl service, String triggerId, Boolean isLocking) {
		final TrxManagerInfo trxManagerInfo = service.trxManagerInfo;
		final JobEntityClass entityClass = service.entityClass;
		
		trxManagerInfo.transaction(true, session -> {
			StringBuilder hql = new StringBuilder()
			.append(Strings.UPDATE).append(entityClass.getTrigger().getName()).append(" ")
			.append("set isLocking = ?1 ")
			.append("where triggerId = ?2");
			EntityHelper.createQuery(session, hql.toString())
				.setParameter(1, ObjectHelper.characterOf(isLocking))
				.setParameter(2, triggerId)
				.executeUpdate();
			return null;
		});
	}
	
	/**
	 * Reads only the trigger id and lastRunData from input and takes everything else from a fresh
	 * load without configs. A missing trigger makes the call a no-op.
	 */
	static void unlockTrigger(JobServiceImpl service, JobTriggerDto input) {
		JobTriggerDto trigger = getTrigger(service, input.getTriggerId(), false);
		if (trigger != null) {
			// One timestamp is shared by the trigger result and the type result.
			final Long lastRunTime     = TimeHelper.currentEpochMillis();
			final String lastRunData   = input.getLastRunData();
			
			// The lock is cleared before any result is saved, whatever the save flags are.
			service.setTriggerIsLocking(trigger.getTriggerId(), false);
			
			if (ObjectHelper.isTrue(trigger.getIsSaveResult())) {
				service.saveTriggerResult(trigger.getTriggerId(), lastRunTime, lastRunData);
			}
			
			JobTypeDto type = trigger.getType();
			if (type != null) {
				// saveTypeResult also passes isRunning false, so the separate reset is needed only
				// when results are not saved. Example: a type with isSaveResult false and
				// isSingleRun true only gets its running flag cleared.
				if (ObjectHelper.isTrue(type.getIsSaveResult())) {
					service.saveTypeResult(type.getTypeId(), Boolean.FALSE, lastRunTime, trigger.getTriggerId(), lastRunData);
				} else if (ObjectHelper.isTrue(type.getIsSingleRun())) {
					service.setTypeIsRunning(type.getTypeId(), false);
				}	
			}
		}
	}
	
	/**
	 * Runs on the service's taskHandler in its own transaction. An unknown id yields null, and so
	 * does a trigger whose type or group row is missing, because the inner joins drop it.
	 */
	private static Future<JobTriggerDto> futureTrigger(JobServiceImpl service, String triggerId) {
		final TrxManagerInfo trxManagerInfo = service.trxManagerInfo;
		final DataMapper dataMapper = service.dataMapper;
		final TaskHandler taskHandler = service.taskHandler;
		final JobEntityClass entityClass = service.entityClass;
		
		return taskHandler.submit(() -> trxManagerInfo.transaction(session -> {
			StringBuilder hql = new StringBuilder()
			.append("select a, b, c ")
			.append("from ").append(entityClass.getTrigger().getName()).append(Strings.A_INNER_JOIN).append(entityClass.getType().getName()).append(" b ")
			.append("on b.typeId = a.typeId ")
			.append("inner join ").append(entityClass.getGroup().getName()).append(" c ")
			.append("on c.groupId = a.groupId ")
			.append("where a.triggerId = ?1 ");
			
			Query<Object[]> query = EntityHelper.createQuery(session, hql.toString(), Object[].class);
			query.setParameter(1, triggerId);
			
			Object[] item = query.uniqueResult();
			if (item == null) return null;
			
			trxManagerInfo.loadLazy(item[0], entityClass.getTrigger());
			JobTriggerDto trigger = dataMapper.copy(item[0], JobTriggerDto.class);
			// Starts with an empty StringMap so that getTrigger can add configs to it.
			trigger.setConfig(new StringMap());
			
			trxManagerInfo.loadLazy(item[1], entityClass.getType());
			JobTypeDto type = dataMapper.copy(item[1], JobTypeDto.class);
			trigger.setType(type);
			
			trxManagerInfo.loadLazy(item[2], entityClass.getGroup());
			JobGroupDto group = dataMapper.copy(item[2], JobGroupDto.class);
			trigger.setGroup(group);
			
			return trigger;
		}));
	}
	
	/**
	 * Loads every config row of the trigger on the taskHandler, in its own transaction, and
	 * returns an empty list when there are none.
	 */
	private static Future<List<JobTriggerConfigDto>> futureConfig(JobServiceImpl service, String triggerId) {
		final TrxManagerInfo trxManagerInfo = service.trxManagerInfo;
		final DataMapper dataMapper = service.dataMapper;
		final TaskHandler taskHandler = service.taskHandler;
		final JobEntityClass entityClass = service.entityClass;
		
		return taskHandler.submit(() -> trxManagerInfo.transaction(session -> {
			StringBuilder hql = new StringBuilder()
			.append("from ").append(entityClass.getTriggerConfig().getName()).append(" ")
			.append("where triggerId = ?1 ");
			Query<Object> query = EntityHelper.createQuery(session, hql.toString(), Object.class);
			query.setParameter(1, triggerId);
			
			List<Object> items = query.getResultList();
			List<JobTriggerConfigDto> configs = new ArrayList<>();
			while (!items.isEmpty()) {
				Object item = items.remove(0);
				trxManagerInfo.loadLazy(item, entityClass.getTriggerConfig());
				JobTriggerConfigDto config = dataMapper.copy(item, JobTriggerConfigDto.class);
				configs.add(config);
			}
			return configs;
		}));
	}
	
}
