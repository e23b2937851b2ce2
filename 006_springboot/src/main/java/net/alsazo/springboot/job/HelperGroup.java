/*
 * Reads job groups in two ways: as a page of groups that have matching triggers, or as groups with
 * their triggers nested and, on request, each trigger's config entries filled in. Queries are HQL
 * strings built from the entity names in the service's JobEntityClass, with positional parameters
 * numbered as they are added, and each runs inside a TrxManagerInfo transaction. For the nested
 * form, the trigger query and the config query are two TaskHandler tasks that may run together.
 * Configs are then matched to triggers through a triggerId-to-position map returned by the trigger
 * task.
 */
package net.alsazo.springboot.job;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.ThreadHelper;
import net.alsazo.springboot.job.dto.JobGroupDto;
import net.alsazo.springboot.job.dto.JobTriggerConfigDto;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.job.dto.JobTypeDto;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.task.TaskHandler;

import org.hibernate.query.Query;

/**
 * Holds only static helpers that read the service's package-visible fields, and the private
 * constructor blocks instances.
 */
final class HelperGroup {

	private HelperGroup() {}
	
	/**
	 * AND_A_IS_ACTIVE stops at the placeholder mark, so callers append the parameter number right
	 * after it.
	 */
	private static class Strings {
		private final static String FROM                = "from ";
		private final static String AND_A_IS_ACTIVE     = "and a.isActive = ?";
	}
	
	@SuppressWarnings("unchecked")
	static List<JobGroupDto> getGroupsWithTriggers(
		final JobServiceImpl service,
		final String instanceId, 
		final Boolean isActive, 
		final Collection<String> groupIds,
		final Boolean includeConfigs
	) {
		// Both tasks are submitted before either is awaited, so the trigger and config queries can
		// overlap.
		final Future<Object[]> futureTrigger = futureTrigger(service, instanceId, isActive, groupIds);
		Future<List<JobTriggerConfigDto>> futureConfig = null;
		if (Boolean.TRUE.equals(includeConfigs)) {
			futureConfig = futureConfig(service, instanceId, isActive, groupIds);
		}
		try {
			// Blocks until the trigger task ends. Element 0 is the group list, and element 1 maps
			// triggerId to [group index, trigger index], as built in futureTrigger.
			final Object[] objects   = ThreadHelper.get(futureTrigger);
			final List<JobGroupDto> groups  = (List<JobGroupDto>)objects[0];
			final Map<String, Integer[]> indexes = (Map<String, Integer[]>)objects[1];
			// Without includeConfigs the list stays empty, so the loop adds nothing and each
			// trigger keeps the empty StringMap set in futureTrigger.
			List<JobTriggerConfigDto> configs  = new ArrayList<JobTriggerConfigDto>();
			if (futureConfig != null) {
				configs = ThreadHelper.get(futureConfig);
			}
			if (groups != null && !groups.isEmpty()) {
				// Each config is placed by position: index [0, 1] means the second trigger of the
				// first group. A config whose triggerId is not in the map is dropped.
				while (!configs.isEmpty()) {
					final JobTriggerConfigDto config = configs.remove(0);
					final Integer[] index = indexes.getOrDefault(config.getTriggerId(), null);
					if (index != null) {
						groups
						.get(index[0])
						.getTriggers()
						.get(index[1])
						.setConfig(config.getName(), config.getValue());
					}
				}
				indexes.clear();
			}
			return groups;
		} catch (Exception e) {
			// A failure in either task or in the matching is passed through ErrorHelper.exception
			// and rethrown.
			throw ErrorHelper.exception(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	static Page getGroups(
		final JobServiceImpl service,
		final Page inPage,
		final String instanceId, 
		final Boolean isActive,
		final String order
	) {
		final TrxManagerInfo trxManagerInfo   = service.trxManagerInfo;
		final DataMapper dataMapper           = service.dataMapper;
		final JobEntityClass entityClass      = service.entityClass;
		
		final Page page                       = Page.of(inPage);
		final List<Object> parameters         = new ArrayList<Object>();
		// With isActive true and instanceId "x" the text becomes ...groupId in (select groupId
		// from <trigger> where 1=1 and isActive = ?1 and (instanceId is null or instanceId=?2)
		// group by groupId) and a.isActive = ?3, with parameters [active, "x", active].
		final StringBuilder hql               = new StringBuilder()
				.append(Strings.FROM)
				.append(entityClass.getGroup().getName())
				.append(" a where a.groupId in (")
				.append("select groupId ")
				.append(Strings.FROM)
				.append(entityClass.getTrigger().getName())
				.append(" where 1=1 ")
				;
					
		ObjectHelper.runIf(
			isActive != null,
			() -> {
				Character active = ObjectHelper.characterOf(isActive);
				// Each placeholder number is the list size after the add, so the Nth value added
				// is ?N and matches setParameter(i + 1) below.
				parameters.add(active);
				hql
				.append("and isActive = ?")
				.append(parameters.size())
				.append(" ");
			}
		);
		
		// Triggers with no instanceId always match. A non-empty instanceId adds an or branch,
		// while a null or empty one leaves only the null check.
		hql.append("and (instanceId is null ");
		String iid = ObjectHelper.useOrDefault(instanceId, "");
		ObjectHelper.runIf(
			!iid.isEmpty(),
			() -> {
				parameters.add(iid);
				hql.append("or instanceId=?").append(parameters.size());
			}
		);
		hql.append(") group by groupId) ");
		
		// The same flag is bound again so that it filters the groups themselves as well as their
		// triggers.
		ObjectHelper.runIf(
			isActive != null,
			() -> {
				Character active = ObjectHelper.characterOf(isActive);
				parameters.add(active);
				hql
				.append("and a.isActive = ?")
				.append(parameters.size())
				.append(" ");
			}
		);
		
		// The sort text goes only on the item query, because the count query must not carry it.
		final String sort = service.getOrder(order);
		trxManagerInfo.transaction((SessionCallable<Object>) session -> {
			final String shql = hql.toString();
			Query<Object> qcount = EntityHelper.createQuery(
				session,
				"select count(1) " + shql,
				Object.class
			);
			for (int i = 0; i < parameters.size(); i++) {
				qcount.setParameter(i + 1, parameters.get(i));
			}
			// The count is read through its string form, so whatever numeric type the query
			// returns becomes a Long.
			final Object count = qcount.uniqueResult();
			final Long records = Long.parseLong(count + "");
			// With no match the transaction ends here, and the page keeps what Page.of gave it.
			if (records == 0) {
				return null;
			}
			page.setRecords(records);
			
			// Page index is 1-based: index 3 with size 10 skips 30 rows and returns at most 10.
			Query<Object> qitems = EntityHelper.createQuery(
				session,
				"select a " + shql + sort,
				Object.class
			)
			.setFirstResult((page.getIndex() - 1) * page.getSize())
			.setMaxResults(page.getSize());
			
			for (int i = 0; i < parameters.size(); i++) {
				qitems.setParameter(i + 1, parameters.get(i));
			}
			
			List<JobGroupDto> data = new ArrayList<JobGroupDto>();
			
			List<Object> items = qitems.getResultList();
			// Taking from the front keeps query order while the list empties as each entity is
			// loaded and copied.
			while (!items.isEmpty()) {
				final Object item = items.remove(0);
				trxManagerInfo.loadLazy(item, entityClass.getGroup());
				final JobGroupDto group = dataMapper.copy(item, JobGroupDto.class);
				data.add(group);
			}
			
			page.setData(data);
			
			// The returned value is ignored, and results travel through the captured page.
			return null;
		});
		
		return page;
	}
	
	/**
	 * Get future of List JobTriggerDto dan Map&lt;String(triggerId), Integer[](group index dan trigger index)&gt;
	 * @param service
	 * @param instanceId
	 * @param isActive
	 * @param groupIds
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static Future<Object[]> futureTrigger(
		final JobServiceImpl service,
		final String instanceId, 
		final Boolean isActive, 
		final Collection<String> groupIds
	) {
		final TrxManagerInfo trxManagerInfo = service.trxManagerInfo;
		final DataMapper dataMapper         = service.dataMapper;
		final TaskHandler taskHandler       = service.taskHandler;
		final JobEntityClass entityClass    = service.entityClass;
		
		// The query runs in its own transaction on a TaskHandler thread, not the caller's.
		final Future<Object[]> future = taskHandler.submit(() -> {
			ObjectHelper.skip();
			return trxManagerInfo.transaction((SessionCallable<Object[]>) session -> {
				final List<Object> parameters = new ArrayList<Object>();
				// Joins each trigger with its type and group, so each row is [trigger, type,
				// group].
				final StringBuilder hql       = new StringBuilder()
						.append("select a, b, c ")
						.append(Strings.FROM)
						.append(entityClass.getTrigger().getName())
						.append(" a ")
						.append("inner join ")
						.append(entityClass.getType().getName())
						.append(" b on b.typeId = a.typeId ")
						.append("inner join ")
						.append(entityClass.getGroup().getName())
						.append(" c on c.groupId = a.groupId ")
						.append("where 1=1 ");
				
				ObjectHelper.runIf(
					isActive != null,
					() -> {
						final Character active = ObjectHelper.characterOf(isActive);
						parameters.add(active);
						// Trigger and group checks share one placeholder number, so a single bound
						// value filters both.
						hql
						.append(Strings.AND_A_IS_ACTIVE)
						.append(parameters.size())
						.append(" ")
						.append("and c.isActive = ?")
						.append(parameters.size())
						.append(" ")
						;
					}
				);
				
				hql.append("and (a.instanceId is null ");
				final String iid = ObjectHelper.useOrDefault(instanceId, "");
				ObjectHelper.runIf(
					!iid.isEmpty(),
					() -> {
						parameters.add(iid);
						hql.append("or a.instanceId=?").append(parameters.size());
					}
				);
				hql.append(") ");
				
				// The whole collection is bound as one parameter inside in (...). A null or empty
				// groupIds adds no group filter.
				ObjectHelper.runIf(
					groupIds != null && !groupIds.isEmpty(),
					() -> {
						parameters.add(groupIds);
						hql
						.append("and c.groupId in (?")
						.append(parameters.size())
						.append(") ");
					}
				);
				
				final Query<Object[]> query = EntityHelper.createQuery(
					session,
					hql.toString(),
					Object[].class
				);
				for (int i = 0; i < parameters.size(); i++) {
					query.setParameter(i + 1, parameters.get(i));
				}
				
				final Map<String, Integer> groupIndexes    = new HashMap<String, Integer>();
				final Map<String, Integer[]> triggerIndexes = new HashMap<String, Integer[]>();
				
				final List<JobGroupDto> groups = new ArrayList<JobGroupDto>();
				
				final List<Object[]> items     = query.getResultList();
				while (!items.isEmpty()) {
					final Object[] item = items.remove(0);
					
					trxManagerInfo.loadLazy(item[0], entityClass.getTrigger());
					JobTriggerDto trigger = dataMapper.copy(item[0], JobTriggerDto.class);
					//config trigger diisi kemudian dari data job trigger config
					trigger.setConfig(new StringMap());
					
					trxManagerInfo.loadLazy(item[1], entityClass.getType());
					JobTypeDto type = dataMapper.copy(item[1], JobTypeDto.class);
					trigger.setType(type);
					
					trxManagerInfo.loadLazy(item[2], entityClass.getGroup());
					JobGroupDto group = dataMapper.copy(item[2], JobGroupDto.class);
					// The trigger carries a reduced group holding only id and name, not the group
					// DTO that lists it.
					trigger.setGroup(
						new JobGroupDto()
						.setGroupId(group.getGroupId())
						.setName(group.getName())
					);
					
					// Groups keep first-seen order: rows (T1,G1), (T2,G2), (T3,G1) give groups
					// [G1, G2] and indexes T1 [0,0], T2 [1,0], T3 [0,1].
					Integer groupIndex = groupIndexes.getOrDefault(group.getGroupId(), null);
					if (groupIndex == null) {
						groupIndex = groups.size();
						groups.add(group);
						groupIndexes.put(group.getGroupId(), groupIndex);
						group.setTriggers(new ArrayList<>());
					}
					// For a group seen before, the copy made from this row is discarded and the
					// stored group receives the trigger.
					group = groups.get(groupIndex);
					
					Integer[] triggerIndex = triggerIndexes.getOrDefault(trigger.getTriggerId(), null);
					// A trigger seen again in a later row is not added twice, and its first
					// position is kept.
					if (triggerIndex == null) {
						triggerIndex = new Integer[] {groupIndex, group.getTriggers().size()};
						triggerIndexes.put(trigger.getTriggerId(), triggerIndex);
						group.getTriggers().add(trigger);	
					}
				}
				groupIndexes.clear();
				return new Object[] {groups, triggerIndexes};
			});
		});
		return future;
	}
	
	@SuppressWarnings("unchecked")
	private static Future<List<JobTriggerConfigDto>> futureConfig(
		final JobServiceImpl service,
		final String instanceId, 
		final Boolean isActive, 
		final Collection<String> groupIds
	) {
		final TrxManagerInfo trxManagerInfo = service.trxManagerInfo;
		final DataMapper dataMapper         = service.dataMapper;
		final TaskHandler taskHandler       = service.taskHandler;
		final JobEntityClass entityClass    = service.entityClass;
		
		final Future<List<JobTriggerConfigDto>> futureConfig = taskHandler.submit(() -> {
			ObjectHelper.skip();
			return trxManagerInfo.transaction((SessionCallable<List<JobTriggerConfigDto>>) session -> {
				final List<Object> parameters = new ArrayList<Object>();
				// Selects configs whose triggerId comes from the same join and filters as
				// futureTrigger, so they match the triggers returned there.
				final StringBuilder hql       = new StringBuilder()
						.append(Strings.FROM)
						.append(entityClass.getTriggerConfig().getName())
						.append(" where ")
						.append("triggerId in (")
						.append("select a.triggerId ")
						.append(Strings.FROM)
						.append(entityClass.getTrigger().getName())
						.append(" a ")
						.append("inner join ")
						.append(entityClass.getType().getName())
						.append(" b on b.typeId = a.typeId ")
						.append("inner join ")
						.append(entityClass.getGroup().getName())
						.append(" c on c.groupId = a.groupId ")
					    .append("where 1=1 ");
				
				ObjectHelper.runIf(
					isActive != null,
					() -> {
						Character active = ObjectHelper.characterOf(isActive);
						parameters.add(active);
						hql
						.append(Strings.AND_A_IS_ACTIVE)
						.append(parameters.size())
						.append(" ")
						.append("and c.isActive = ?")
						.append(parameters.size())
						.append(" ");
					}
				);
				
				hql.append("and (a.instanceId is null ");
				String iid = ObjectHelper.useOrDefault(instanceId, "");
				ObjectHelper.runIf(
					!iid.isEmpty(),
					() -> {
						parameters.add(iid);
						hql.append("or a.instanceId = ?").append(parameters.size());
					}
				);
				hql.append(") ");
				
				if (groupIds != null && !groupIds.isEmpty()) {
					parameters.add(groupIds);
					hql
					.append("and c.groupId in (?")
					.append(parameters.size())
					.append(") ");
				}
				// Closes the triggerId in ( subquery opened at the start of the query.
				hql.append(")");
				
				final Query<Object> query = EntityHelper.createQuery(
					session, 
					hql.toString(),
					Object.class
				);
				for (int i = 0; i < parameters.size(); i++) {
					query.setParameter(i + 1, parameters.get(i));
				}
				final List<Object> items = query.getResultList();
				final List<JobTriggerConfigDto> configs = new ArrayList<JobTriggerConfigDto>();
				while (!items.isEmpty()) {
					final Object item = items.remove(0);
					// The object loadLazy returns is used to call nullAudit on the entity before
					// it is copied.
					trxManagerInfo.loadLazy(item, entityClass.getTriggerConfig()).nullAudit(item);
					final JobTriggerConfigDto config = dataMapper.copy(item, JobTriggerConfigDto.class);
					configs.add(config);
				}
				return configs;
			});
		});
		return futureConfig;
	}

}
