/*
 * Reads job groups and their triggers through Hibernate HQL that is built at run time from
 * optional filters. getGroupsWithTriggers submits a trigger query and, when asked, a trigger
 * config query as separate tasks. It then merges each config into its trigger using an index map
 * that the trigger query produces. getGroups instead returns one page of groups that own at least
 * one matching trigger, counting first and then fetching the page. Every method takes the
 * transaction manager, mapper, task handler and entity names from the JobServiceImpl passed in.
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

import org.hibernate.Session;
import org.hibernate.query.Query;

final class HelperGroup {

	private HelperGroup() {
		
	}
	
	/**
	 * Both futures are created before either is awaited, so the trigger and config queries can
	 * overlap. The trigger result holds the group list and a map from trigger id to {group index,
	 * trigger index}. Each config is removed from its list and written into the trigger it names;
	 * a config whose trigger id is not in the map is dropped. If no groups came back, the configs
	 * are ignored. Any exception is passed to ErrorHelper.exception and rethrown.
	 */
	static List<JobGroupDto> getGroupsWithTriggers(final JobServiceImpl service, final String instanceId, final Boolean isActive, final Collection<String> groupIds, final Boolean includeConfigs) {
		Future<Object[]> futureTrigger = futureTrigger(service, instanceId, isActive, groupIds);
		Future<List<JobTriggerConfigDto>> futureConfig = null;
		if (Boolean.TRUE.equals(includeConfigs)) {
			futureConfig = futureConfig(service, instanceId, isActive, groupIds);
		}
		try {
			Object[] objects = ThreadHelper.get(futureTrigger);
			List<JobGroupDto> groups = (List<JobGroupDto>)objects[0];
			Map<String, Integer[]> indexes = (Map<String, Integer[]>)objects[1];
			List<JobTriggerConfigDto> configs = new ArrayList<>();
			if (futureConfig != null) {
				configs = ThreadHelper.get(futureConfig);
			}
			if (groups != null && !groups.isEmpty()) {
				while (!configs.isEmpty()) {
					JobTriggerConfigDto config = configs.remove(0);
					Integer[] index = indexes.getOrDefault(config.getTriggerId(), null);
					if (index != null) {
						JobTriggerDto trigger = groups.get(index[0]).getTriggers().get(index[1]);
						trigger.setConfig(config.getName(), config.getValue());
					}
				}
				// The index map is needed only for the merge, so it is emptied once the configs
				// are applied.
				indexes.clear();
			}
			return groups;
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	static Page getGroups(final JobServiceImpl service, final Page inPage, final String instanceId, final Boolean isActive, final String order) {
		TrxManagerInfo trxManagerInfo	= service.trxManagerInfo;
		DataMapper dataMapper 			= service.dataMapper;
		JobEntityClass entityClass		= service.entityClass;
		
		Page page								= Page.of(inPage);
		List<Object> parameters					= new ArrayList<>();
		// The subquery picks the group ids of triggers that match the filters. Each filter adds
		// its value to parameters and a ?N placeholder, where N equals the list size, so
		// placeholders stay numbered in binding order. For example, isActive true and instanceId X
		// give ?1 inside, ?2 for X, and ?3 for the outer active check.
		StringBuilder hql 						= new StringBuilder()
				.append(Strings.FROM)
				.append(entityClass.getGroup().getName())
				.append(" a where a.groupId in (select groupId from ")
				.append(entityClass.getTrigger().getName())
				.append(" where 1=1 ");
		
		ObjectHelper.runIf(isActive != null, () -> {
			char active = ObjectHelper.characterOf(isActive);
			parameters.add(active);
			hql.append("and isActive = ?").append(parameters.size()).append(" ");
		});
		hql.append("and (instanceId is null ");
		String iid = ObjectHelper.useOrDefault(instanceId, "");
		ObjectHelper.runIf(!iid.isEmpty(), () -> {
			parameters.add(iid);
			hql.append("or instanceId=?").append(parameters.size());
		});
		// Triggers with a null instanceId qualify whatever instanceId is passed; a non-empty
		// instanceId also admits the triggers that carry it.
		hql.append(") group by groupId) ");
		
		// The same active flag is also applied to the groups themselves, bound as a separate
		// parameter.
		ObjectHelper.runIf(isActive != null, () -> {
			char active = ObjectHelper.characterOf(isActive);
			parameters.add(active);
			hql.append(Strings.AND_A_IS_ACTIVE).append(parameters.size()).append(" ");
		});
		
		String sort = service.getOrder(order);
		trxManagerInfo.transaction((final Session session) -> {
			String shql = hql.toString();
			Query<Object> qcount = EntityHelper.createQuery(session, "select count(1) " + shql, Object.class);
			// Positions are 1-based to match the ?N numbering above.
			for (int i = 0; i < parameters.size(); i++) {
				qcount.setParameter(i + 1, parameters.get(i));
			}
			
			Object count = qcount.uniqueResult();
			Long records = Long.parseLong("" + count);
			// With no matching groups, the page is returned without records or data being set, and
			// the item query is skipped.
			if (records == 0) {
				return null;
			}
			page.setRecords(records);
			
			// The sort clause from service.getOrder is appended only to the item query, not to the
			// count.
			Query<Object> qitems = EntityHelper.createQuery(session, "select a " + shql + sort, Object.class);
			// The page index is treated as 1-based: index 3 with size 20 skips 40 rows and returns
			// up to 20.
			qitems
			.setFirstResult((page.getIndex() - 1) * page.getSize())
			.setMaxResults(page.getSize());
			for (int i = 0; i < parameters.size(); i++) {
				qitems.setParameter(i + 1, parameters.get(i));
			}
			
			List<JobGroupDto> data = new ArrayList<>();
			List<Object> items = qitems.getResultList();
			while (!items.isEmpty()) {
				Object item = items.remove(0);
				// Lazy associations are loaded while the session is open, so that the copy into
				// JobGroupDto can read them.
				trxManagerInfo.loadLazy(item, entityClass.getGroup());
				JobGroupDto group = dataMapper.copy(item, JobGroupDto.class);
				data.add(group);
			}
			page.setData(data);
			return null;
		});
		return page;
	}
	
	/**
	 * Joins each trigger to its type and group, then folds the rows into a list of groups, each
	 * holding its triggers in the order they are first met.
	 */
	private static Future<Object[]> futureTrigger(final JobServiceImpl service, final String instanceId, final Boolean isActive, final Collection<String> groupIds) {
		TrxManagerInfo trxManagerInfo	= service.trxManagerInfo;
		DataMapper dataMapper 			= service.dataMapper;
		TaskHandler taskHandler 		= service.taskHandler;
		JobEntityClass entityClass		= service.entityClass;
		
		return taskHandler.submit(() -> {
			ObjectHelper.skip();
			return trxManagerInfo.transaction((final Session session) -> {
				List<Object> parameters					= new ArrayList<>();
				StringBuilder hql 						= new StringBuilder()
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
				
				ObjectHelper.runIf(isActive != null, () -> {
					char active = ObjectHelper.characterOf(isActive);
					parameters.add(active);
					// A single parameter is bound to both a.isActive and c.isActive, since both
					// use the same ?N.
					hql.append("and a.isActive = ?").append(parameters.size()).append(" and c.isActive = ?").append(parameters.size()).append(" ");
				});
				hql.append("and (a.instanceId is null ");
				String iid = ObjectHelper.useOrDefault(instanceId, "");
				ObjectHelper.runIf(!iid.isEmpty(), () -> {
					parameters.add(iid);
					hql.append("or a.instanceId=?").append(parameters.size());
				});
				hql.append(") ");
				ObjectHelper.runIf(groupIds != null && !groupIds.isEmpty(), () -> {
					// The whole collection is bound as one parameter for the in-list.
					parameters.add(groupIds);
					hql.append("and c.groupId in (?").append(parameters.size()).append(") ");
				});
				Query<Object[]> query = EntityHelper.createQuery(session, hql.toString(), Object[].class);
				for (int i = 0; i < parameters.size(); i++) {
					query.setParameter(i + 1, parameters.get(i));
				}
				Map<String, Integer> groupIndexes = new HashMap<>();
				Map<String, Integer[]> triggerIndexes = new HashMap<>();
				List<JobGroupDto> groups = new ArrayList<>();
				List<Object[]> items = query.getResultList();
				while (!items.isEmpty()) {
					Object[]
					item = items.remove(0);
					
					trxManagerInfo.loadLazy(item[0], entityClass.getTrigger());
					JobTriggerDto trigger = dataMapper.copy(item[0], JobTriggerDto.class);
					// An empty map is set so that getGroupsWithTriggers can later add configs to
					// it by name.
					trigger.setConfig(new StringMap());
					
					trxManagerInfo.loadLazy(item[1], entityClass.getType());
					JobTypeDto type = dataMapper.copy(item[1], JobTypeDto.class);
					trigger.setType(type);
					
					trxManagerInfo.loadLazy(item[2], entityClass.getGroup());
					JobGroupDto group = dataMapper.copy(item[2], JobGroupDto.class);
					// The trigger keeps only the group id and name, not the full group with its
					// trigger list.
					trigger.setGroup(new JobGroupDto().setGroupId(group.getGroupId()).setName(group.getName()));
					
					// A group is added only on its first row; later rows reuse its position, so
					// groups appear in the order they are first met.
					Integer groupIndex = groupIndexes.getOrDefault(group.getGroupId(), null);
					if (groupIndex == null) {
						groupIndex = groups.size();
						groups.add(group);
						groupIndexes.put(group.getGroupId(), groupIndex);
						group.setTriggers(new ArrayList<>());
					}
					group = groups.get(groupIndex);
					// A trigger id that is already indexed is not added again; the stored pair is
					// the group position and the trigger's position in that group's list.
					Integer[] triggerIndex = triggerIndexes.getOrDefault(trigger.getTriggerId(), null);
					if (triggerIndex == null) {
						triggerIndex = new Integer[] {groupIndex, group.getTriggers().size()};
						triggerIndexes.put(trigger.getTriggerId(), triggerIndex);
						group.getTriggers().add(trigger);
					}
				}
				groupIndexes.clear();
				// The group index map is discarded; only the trigger index map is returned, for
				// the config merge.
				return new Object[] {groups, triggerIndexes};
			});	
		});
	}
	
	/**
	 * Selects the config rows whose trigger id is in a subquery carrying the same filters as
	 * futureTrigger, so the configs line up with the triggers that query returns.
	 */
	private static Future<List<JobTriggerConfigDto>> futureConfig(final JobServiceImpl service, final String instanceId, final Boolean isActive, final Collection<String> groupIds) {
		TrxManagerInfo trxManagerInfo	= service.trxManagerInfo;
		DataMapper dataMapper 			= service.dataMapper;
		TaskHandler taskHandler 		= service.taskHandler;
		JobEntityClass entityClass		= service.entityClass;
		
		return taskHandler.submit(() -> {
			ObjectHelper.skip();
			return trxManagerInfo.transaction((final Session session) -> {
				List<Object> parameters					= new ArrayList<>();
				StringBuilder hql 						= new StringBuilder()
						.append(Strings.FROM)
						.append(entityClass.getTriggerConfig().getName())
						.append(" where triggerId in (")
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
				
				ObjectHelper.runIf(isActive != null, () -> {
					char active = ObjectHelper.characterOf(isActive);
					parameters.add(active);
					hql.append("and a.isActive = ?").append(parameters.size()).append(" and c.isActive = ?").append(parameters.size()).append(" ");
				});
				hql.append("and (a.instanceId is null ");
				String iid = ObjectHelper.useOrDefault(instanceId, "");
				ObjectHelper.runIf(!iid.isEmpty(), () -> {
					parameters.add(iid);
					hql.append("or a.instanceId = ?").append(parameters.size());
				});
				hql.append(") ");
				if (groupIds != null && !groupIds.isEmpty()) {
					parameters.add(groupIds);
					hql.append("and c.groupId in (?").append(parameters.size()).append(") ");
				}
				// Closes the in( opened at the start of the subquery.
				hql.append(")");
				Query<Object> query = EntityHelper.createQuery(session, hql.toString(), Object.class);
				for (int i = 0; i < parameters.size(); i++) {
					query.setParameter(i + 1, parameters.get(i));
				}
				List<Object> items = query.getResultList();
				List<JobTriggerConfigDto> configs = new ArrayList<>();
				while (!items.isEmpty()) {
					Object item = items.remove(0);
					trxManagerInfo.loadLazy(item, entityClass.getTriggerConfig()).nullAudit(item);
					JobTriggerConfigDto config = dataMapper.copy(item, JobTriggerConfigDto.class);
					configs.add(config);
				}
				return configs;
			});	
		});
	}
		
	/**
	 * HQL fragments shared by the queries above.
	 */
	private static class Strings {
		private static final String FROM				= "from ";
		private static final String AND_A_IS_ACTIVE		= "and a.isActive = ?";
	}

}
