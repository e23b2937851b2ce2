/*
 * Reads and updates job trigger rows through HQL for JobServiceImpl; every method takes the
 * service to reach its transaction manager, data mapper, task handler and entity class names.
 * Single-trigger lookup submits the trigger query and, if asked, the config query as two tasks,
 * then merges the configs into the trigger once both finish. Listing counts matching rows before
 * fetching one page, and the map lookup joins each trigger to its group. unlockTrigger chains the
 * update methods after a run: it reads the trigger, clears its lock, then stores results on the
 * trigger and its type according to their flags.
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
import net.alsazo.springboot.entity.SessionCallable;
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
	 * Every query built with A_INNER_JOIN names the trigger entity as alias a, which the where
	 * clauses and the a/b/c result positions rely on.
	 */
	private static class Strings {
		private static final String UPDATE = "update ";
		private static final String A_INNER_JOIN = " a inner join ";
	}
	
	/**
	 * Both futures are submitted before either is awaited, so the two queries can run at the same
	 * time. A null includeConfigs counts as false. When no trigger matches, null is returned and
	 * any loaded configs are dropped. A failure in either task is rethrown through
	 * ErrorHelper.exception.
	 */
	static JobTriggerDto getTrigger(final JobServiceImpl service, final String triggerId, final Boolean includeConfigs) {
		final Future<JobTriggerDto> futureTrigger = futureTrigger(service, triggerId);
		Future<List<JobTriggerConfigDto>> futureConfig = null;
		if (Boolean.TRUE.equals(includeConfigs)) {
			futureConfig = futureConfig(service, triggerId);
		}
		try {
			JobTriggerDto trigger = ThreadHelper.get(futureTrigger);
			List<JobTriggerConfigDto> configs = new ArrayList<>();
			if (futureConfig != null) {
				configs = ThreadHelper.get(futureConfig);
			}
			// Configs are applied by name onto the config map that futureTrigger set up; the loop
			// does nothing when the trigger is null.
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
	 * The from and where text is built once and shared, so the count query and the page query
	 * always apply the same filters. When the count is zero, the returned page keeps the records
	 * and data that Page.of gave it.
	 */
	@SuppressWarnings("unchecked")
	static Page getTriggers(
		final JobServiceImpl service,
		final Page inPage,
		final String instanceId,
		final Boolean isActive,
		final String groupId,
		final String order
	) {
		final TrxManagerInfo trxManagerInfo = service.trxManagerInfo;
		final DataMapper dataMapper = service.dataMapper;
		final JobEntityClass entityClass = service.entityClass;
		final Page page = Page.of(inPage);
		final List<Object> parameters = new ArrayList<>();
		final StringBuilder hql = new StringBuilder()
			.append("from ")
			.append(entityClass.getTrigger().getName())
			.append(Strings.A_INNER_JOIN)
			.append(entityClass.getType().getName())
			.append(" b on b.typeId = a.typeId inner join ")
			.append(entityClass.getGroup().getName())
			.append(" c on c.groupId = a.groupId ")
			.append("where 1=1 ");
		// Trigger and group must both match the active flag. Both placeholders use the same index
		// because one bound value serves both, e.g. ?1 when this is the first parameter.
		ObjectHelper.runIf(isActive != null, () -> {
			Character active = ObjectHelper.characterOf(isActive);
			parameters.add(active);
			hql
				.append("and a.isActive = ?").append(parameters.size()).append(" ")
				.append("and c.isActive = ?").append(parameters.size()).append(" ");
		});
		// Triggers bound to no instance are always listed; a non-empty instanceId also admits
		// triggers bound to that instance. Placeholder numbers follow the list size: with isActive
		// given, the instance id becomes ?2.
		hql.append("and (a.instanceId is null ");
		String iid = ObjectHelper.useOrDefault(instanceId, "");
		ObjectHelper.runIf(!iid.isEmpty(), () -> {
			parameters.add(iid);
			hql.append("or a.instanceId=?").append(parameters.size());
		});
		hql.append(") ");
		// With all three filters given, the group id is bound as ?3.
		String gid = ObjectHelper.useOrDefault(groupId, "");
		if (!gid.isEmpty()) {
			parameters.add(gid);
			hql.append("and c.groupId = ?").append(parameters.size()).append(" ");
		}
		// The sort text is appended only to the page query, since ordering does not change the
		// count.
		final String sort = service.getOrder(order);
		trxManagerInfo.transaction((SessionCallable<Object>) session -> {
			String shql = hql.toString();
			Query<Object> qcount = EntityHelper.createQuery(session, "select count(1) " + shql, Object.class);
			for (int i = 0; i < parameters.size(); i++) {
				qcount.setParameter(i + 1, parameters.get(i));
			}
			Object count = qcount.uniqueResult();
			// Parsing the count through its string form accepts whatever numeric type the count
			// query returns.
			Long records = Long.parseLong("" + count);
			if (records == 0) {
				return null;
			}
			page.setRecords(records);
			// Page index is 1-based: index 2 with size 10 skips 10 rows and returns at most 10.
			Query<Object[]> qitems = EntityHelper.createQuery(session, "select a, b " + shql + sort, Object[].class).setFirstResult((page.getIndex() - 1) * page.getSize()).setMaxResults(page.getSize());
			for (int i = 0; i < parameters.size(); i++) {
				qitems.setParameter(i + 1, parameters.get(i));
			}
			List<JobTriggerDto> data = new ArrayList<>();
			List<Object[]> items = qitems.getResultList();
			while (!items.isEmpty()) {
				Object[] item = items.remove(0);
				// Each entity goes through loadLazy while the session is still open, before the
				// data mapper copies it into a DTO.
				trxManagerInfo.loadLazy(item[0], entityClass.getTrigger());
				trxManagerInfo.loadLazy(item[1], entityClass.getType());
				JobTriggerDto trigger = dataMapper.copy(item[0], JobTriggerDto.class);
				JobTypeDto type = dataMapper.copy(item[1], JobTypeDto.class);
				trigger.setType(type);
				data.add(trigger);
			}
			page.setData(data);
			return null;
		});
		return page;
	}
	
	/**
	 * Null or empty input returns an empty map without opening a transaction. Ids with no matching
	 * row are simply absent, and entries keep the order the query returns. This query joins the
	 * group but not the type, so these DTOs carry a group and no type.
	 */
	@SuppressWarnings("unchecked")
	static Map<String, JobTriggerDto> getTriggerMap(final JobServiceImpl service, final Collection<String> triggerIds) {
		if (triggerIds == null || triggerIds.isEmpty()) {
			return Collections.emptyMap();
		}
		final TrxManagerInfo trxManagerInfo = service.trxManagerInfo;
		final DataMapper dataMapper = service.dataMapper;
		final JobEntityClass entityClass = service.entityClass;
		final StringSet ids = new StringSet(triggerIds);
		return trxManagerInfo.transaction((SessionCallable<Map<String, JobTriggerDto>>) session -> {
			StringBuilder hql = new StringBuilder()
				.append("select a, b from ")
				.append(entityClass.getTrigger().getName())
				.append(Strings.A_INNER_JOIN)
				.append(entityClass.getGroup().getName())
				.append(" b on b.groupId = a.groupId ")
				.append("where a.triggerId in (?1)");
			Query<Object[]> query = EntityHelper.createQuery(session, hql.toString(), Object[].class);
			List<Object[]> items = query.setParameter(1, ids).getResultList();
			Map<String, JobTriggerDto> triggers = new LinkedHashMap<>();
			while (!items.isEmpty()) {
				Object[] item = items.remove(0);
				trxManagerInfo.loadLazy(item[0], entityClass.getTrigger());
				JobTriggerDto trigger = dataMapper.copy(item[0], JobTriggerDto.class);
				trxManagerInfo.loadLazy(item[1], entityClass.getGroup());
				JobGroupDto group = dataMapper.copy(item[1], JobGroupDto.class);
				trigger.setGroup(group);
				triggers.put(trigger.getTriggerId(), trigger);
			}
			return triggers;
		});
	}
	
	/**
	 * The update has no where clause, so every trigger row is set to not locking.
	 */
	static void resetAllTriggerLocking(final JobServiceImpl service) {
		TrxManagerInfo trxManagerInfo = service.trxManagerInfo;
		JobEntityClass entityClass = service.entityClass;
		trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {
			StringBuilder hql = new StringBuilder()
				.append(Strings.UPDATE).append(entityClass.getTrigger().getName()).append(" ")
				.append("set isLocking = ?1");
			EntityHelper.createQuery(session, hql.toString()).setParameter(1, ObjectHelper.FALSE).executeUpdate();
			return null;
		});
	}
	
	/**
	 * Placeholder numbers shift with lastRunData: with data, ?1 is the time, ?2 the data and ?3
	 * the id; without it, the id is ?2. A null lastRunData therefore leaves the stored data
	 * unchanged instead of clearing it.
	 */
	static void saveTriggerResult(final JobServiceImpl service, final String triggerId, final Long lastRunTime, final String lastRunData) {
		TrxManagerInfo trxManagerInfo = service.trxManagerInfo;
		JobEntityClass entityClass = service.entityClass;
		trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {
			StringBuilder hql = new StringBuilder()
				.append(Strings.UPDATE).append(entityClass.getTrigger().getName()).append(" ")
				.append("set lastRunTime = ?1 ")
				.append(lastRunData != null ? ", lastRunData = ?2 " : "")
				.append("where triggerId = ").append(lastRunData != null ? "?3" : "?2");
			Query<?> query = EntityHelper.createQuery(session, hql.toString(), null)
				.setParameter(1, lastRunTime);
			if (lastRunData != null) {
				query
					.setParameter(2, lastRunData)
					.setParameter(3, triggerId);
			} else {
				query.setParameter(2, triggerId);
			}
			query.executeUpdate();
			return null;
		});
	}
	
	/**
	 * The Boolean is stored in the character form from ObjectHelper.characterOf, the same form
	 * getTriggers uses to filter isActive.
	 */
	static void setTriggerIsLocking(final JobServiceImpl service, final String triggerId, final Boolean isLocking) {
		TrxManagerInfo trxManagerInfo = service.trxManagerInfo;
		JobEntityClass entityClass = service.entityClass;
		trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {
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
	 * Only the trigger id and lastRunData are taken from the input; an unknown id does nothing.
	 * The recorded run time is the current time, not a value from the input. The lock is cleared
	 * before any results are saved.
	 */
	static void unlockTrigger(final JobServiceImpl service, final JobTriggerDto input) {
		JobTriggerDto trigger = getTrigger(service, input.getTriggerId(), false);
		if (trigger != null) {
			Long lastRunTime = TimeHelper.currentEpochMillis();
			String lastRunData = input.getLastRunData();
			service.setTriggerIsLocking(trigger.getTriggerId(), false);
			// Save hasil ke trigger
			if (ObjectHelper.isTrue(trigger.getIsSaveResult())) {
				service.saveTriggerResult(trigger.getTriggerId(), lastRunTime, lastRunData);
			}
			JobTypeDto type = trigger.getType();
			if (type != null) {
				// Save hasil ke type
				if (ObjectHelper.isTrue(type.getIsSaveResult())) {
					// Because of the else-if, a type that saves results never reaches
					// setTypeIsRunning here.
					service.saveTypeResult(type.getTypeId(), Boolean.FALSE, lastRunTime, trigger.getTriggerId(), lastRunData);
				// Cukup satu kali run di semua server yang aktif
				} else if (ObjectHelper.isTrue(type.getIsSingleRun())) {
					service.setTypeIsRunning(type.getTypeId(), Boolean.FALSE);
				}
			}
		}
	}
	
	/**
	 * Runs on the task handler in its own transaction. The inner joins mean a trigger whose type
	 * or group row is missing returns null, just like an unknown id.
	 */
	@SuppressWarnings("unchecked")
	private static Future<JobTriggerDto> futureTrigger(final JobServiceImpl service, final String triggerId) {
		final TrxManagerInfo trxManagerInfo = service.trxManagerInfo;
		final DataMapper dataMapper = service.dataMapper;
		final TaskHandler taskHandler = service.taskHandler;
		final JobEntityClass entityClass = service.entityClass;
		return taskHandler.submit(() -> trxManagerInfo.transaction((SessionCallable<JobTriggerDto>) session -> {
			StringBuilder hql = new StringBuilder()
				.append("select a, b, c from ")
				.append(entityClass.getTrigger().getName())
				.append(Strings.A_INNER_JOIN)
				.append(entityClass.getType().getName())
				.append(" b on b.typeId = a.typeId inner join ")
				.append(entityClass.getGroup().getName())
				.append(" c on c.groupId = a.groupId ")
				.append("where a.triggerId = ?1 ");
			Query<Object[]> query = EntityHelper.createQuery(session, hql.toString(), Object[].class);
			query.setParameter(1, triggerId);
			// uniqueResult yields null when no row matches, which is checked next.
			Object[] item = query.uniqueResult();
			if (item == null) {
				return null;
			}
			trxManagerInfo.loadLazy(item[0], entityClass.getTrigger());
			JobTriggerDto trigger = dataMapper.copy(item[0], JobTriggerDto.class);
			// A fresh empty config map is set so that getTrigger can add config entries without a
			// null check.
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
	 * Returns every config row of the trigger as DTOs, or an empty list when it has none. The cast
	 * is needed because the transaction callable is typed with a raw List.
	 */
	private static Future<List<JobTriggerConfigDto>> futureConfig(final JobServiceImpl service, final String triggerId) {
		final TrxManagerInfo trxManagerInfo = service.trxManagerInfo;
		final DataMapper dataMapper = service.dataMapper;
		final TaskHandler taskHandler = service.taskHandler;
		final JobEntityClass entityClass = service.entityClass;
		return taskHandler.submit(() -> {
			return (List<JobTriggerConfigDto>) trxManagerInfo.transaction((SessionCallable<List>) session -> {
				StringBuilder hql = new StringBuilder()
					.append("from ")
					.append(entityClass.getTriggerConfig().getName())
					.append(" where triggerId = ?1 ");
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
			});
		});
	}
	
}
