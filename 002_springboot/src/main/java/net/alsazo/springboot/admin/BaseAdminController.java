/*
 * Serves admin REST endpoints on top of an AdminManager. Read endpoints are GET mappings that pass
 * request parameters to the manager and wrap its answer in Result.success, sometimes with extra
 * info entries. Mutating operations are protected methods that take an AdminRole. Each one picks
 * the rule for the named target, passing the role-wide rule as the default, and calls
 * checkUserPermission before it reaches the manager, so a denied call throws before any manager
 * work. Subclasses supply the handler and the data mapper, and adminManager() resolves and checks
 * the handler again on every call.
 */
package net.alsazo.springboot.admin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.audit.AuditAccessible;
import net.alsazo.springboot.cache.CacheInfo;
import net.alsazo.springboot.crud.CrudAction;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.kafka.KafkaInfo;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.BeanInfo;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.RequestInfo;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.redis.RedisInfo;
import net.alsazo.springboot.task.TaskInfo;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestParam;

@SuppressWarnings("all")
public abstract class BaseAdminController {
	
	/**
	 * Holds the info key under which column lists are attached to results; taskInfos writes the
	 * same key as a literal string.
	 */
	private static final class Strings {
		
		public static final String VISIBLES = "visibles";
		
	}
	
	/**
	 * Supplies the handler behind every endpoint; it must also be an AdminManager, or
	 * adminManager() throws.
	 */
	protected abstract AdminHandler adminHandler();
	
	/**
	 * Decodes the raw request bodies of cacheDelete and cacheClear into CacheRequest.
	 */
	protected abstract DataMapper dataMapper();
	
	/**
	 * The type check runs on every call, before the cast at the return, so a handler of the wrong
	 * type fails with a formatted message that includes its string form instead of a
	 * ClassCastException.
	 */
	protected AdminManager adminManager() {
		ErrorHelper.throwIf(
			!ObjectHelper.isInstance(AdminManager.class, adminHandler()), 
			() -> StringHelper.format("Invalid AdminManager: {}", adminHandler())
		);
		return (AdminManager)adminHandler();
	}
	
	@GetMapping("/vars")
	public Result vars() {
		MapStringObject vars = adminManager().vars();
		return Result.success(vars);
	}
	
	@GetMapping("/info")
	public Result info() {
		MapStringObject info = adminManager().info();
		return Result.success(info);
	}
	
	/**
	 * Columns the client is told to show for beans, sent under the visibles info key next to the
	 * page.
	 */
	private static final List<String> BEANS_VISIBLES = Arrays.asList(
		"beanName",
		"className",
		"isProxy",
		"isReloadable",
		"isReconfigure"
	);
	
	@GetMapping("/beans")
	public Result beans(@ModelAttribute BeanInfo search, @ModelAttribute Page inPage, @RequestParam(value = "order", required = false) String order) {
		// The manager takes the page before the search, the reverse of the parameter order here.
		Page page = adminManager().beans(inPage, search, order);
		return Result.success(page).setInfo(Strings.VISIBLES, BEANS_VISIBLES);
	}
	
	@GetMapping("/menus")
	public Result menus() {
		List<AdminMenu> menus = adminManager().menus();
		return Result.success(menus);
	}
	
	@GetMapping("/reload")
	public Result reload() {
		StringSet reload = adminManager().reload();
		return Result.success(reload);
	}
	
	/**
	 * The flag stored for name under the reload items is passed to useOrDefault with the role-wide
	 * enable flag as the default. checkUserPermission then requires exactly TRUE, so a null result
	 * denies.
	 */
	protected Result reload(AdminRole role, String name) throws Exception {
		Boolean allowed = ObjectHelper.useOrDefault(role.getReload().getItems().get(name), role.getReload().getEnable());
		checkUserPermission(allowed);
		boolean ok = adminManager().reload(name);
		return Result.success(ok);
	}
	
	/**
	 * Body of cacheDelete and cacheClear, read by dataMapper. Whether info carries a group decides
	 * which permission rule applies, and keys lists the entries that cacheDelete removes.
	 */
	@Getter
	@Setter
	public static class CacheRequest {
		private CacheInfo info;
		private Integer index;
		private Integer size;
		private List<String> keys;
	}
	
	/**
	 * type selects every single cache info, or one group, which needs handler. Any other value,
	 * including a different case such as "Single", returns an empty success rather than an error.
	 */
	@GetMapping("/cache/info")
	public Result cacheInfo(@RequestParam("type") String type, @RequestParam(value = "handler", required = false) String handler) {
		if ("single".equals(type)) {
			Collection<CacheInfo> infos = adminManager().cacheSingleInfos();
			return Result.success(infos).setInfo("type", type);
		} else if ("group".equals(type)) {
			// A blank or missing handler throws here, before the manager is called.
			ErrorHelper.throwBlank(handler, () -> "handler required");
			CacheInfo info = adminManager().cacheGroupInfo(handler);
			return Result.success(info).setInfo("type", type);
		}
		return Result.success();
	}
	
	/**
	 * Group requests need the group rule's delete flag and all others need the single rule's
	 * delete flag, each exactly TRUE. A missing group or single rule denies.
	 */
	protected Result cacheDelete(AdminRole role, byte[] data) {
		AdminRole.Cache cache = role.getCache();
		CacheRequest request = dataMapper().read(data, CacheRequest.class);
		// The empty CacheInfo only chooses the rule; the manager still receives the info exactly
		// as read from the body.
		CacheInfo info = ObjectHelper.useOrDefault(request.getInfo(), CacheInfo::new);
		boolean allowed;
		if (info.getGroup() != null)
			allowed = cache.getGroup() != null && Boolean.TRUE.equals(cache.getGroup().getDelete());
		else
			allowed = cache.getSingle() != null && Boolean.TRUE.equals(cache.getSingle().getDelete());
		checkUserPermission(allowed);
		adminManager().cacheDeleteKeys(request.getInfo(), request.getKeys());
		return Result.success();
	}
	
	/**
	 * Chooses its rule like cacheDelete but on the clear flags, and passes only info to the
	 * manager, so any keys in the body are not used.
	 */
	public Result cacheClear(AdminRole role, byte[] data) {
		AdminRole.Cache cache = role.getCache();
		CacheRequest request = dataMapper().read(data, CacheRequest.class);
		CacheInfo info = ObjectHelper.useOrDefault(request.getInfo(), CacheInfo::new);
		boolean allowed;
		if (info.getGroup() != null)
			allowed = cache.getGroup() != null && Boolean.TRUE.equals(cache.getGroup().getClear());
		else 
			allowed = cache.getSingle() != null && Boolean.TRUE.equals(cache.getSingle().getClear());
		checkUserPermission(allowed);
		adminManager().cacheClear(request.getInfo());
		return Result.success();
	}
	
	/**
	 * Fetches the grid definition for parent and name and replaces its actions with the set under
	 * items[parent][name], which is passed to useOrDefault with the role-wide actions as the
	 * default. A null grid skips the role lookup and is returned as a null payload.
	 */
	protected Result grid(AdminRole role, String name, String parent) {
		ObjectNode grid = (ObjectNode)adminManager().grid(parent, name);
		if (grid != null) {
			AdminRole.Grid agri = role.getGrid();
			// A parent with no entry becomes an empty map, so map.get(name) yields null and the
			// role-wide actions are passed as its default.
			Map<String, StringSet> map = ObjectHelper.useOrDefault(
				agri.getItems().get(parent), 
				Collections.emptyMap()
			);
			StringSet actions = ObjectHelper.useOrDefault(
				map.get(name), 
				agri.getActions()
			);
			// The stored actions are dropped and rebuilt from the chosen set, so the client sees
			// only the role's actions, in the set's iteration order.
			grid.remove("actions");
			ArrayNode array = grid.putArray("actions");
			for (String action : actions) {
				array.add(action);
			}
		}
		return Result.success(grid);
	}
	
	/**
	 * Reads pass. A data change needs its action among the role's grid actions, role-wide or of any
	 * grid: SAVE counts as CREATE or UPDATE, DELETES as DELETE.
	 */
	protected static boolean isCrudAllowed(AdminRole role, CrudAction action) {
		// Collects the role-wide actions plus every action of every grid under every parent; null
		// parent maps and null action sets are skipped.
		Set<String> granted = new HashSet<>(role.getGrid().getActions());
		for (Map<String, StringSet> items : role.getGrid().getItems().values()) {
			if (items != null) {
				items.values().stream().filter(Objects::nonNull).forEach(granted::addAll);
			}
		}
		// Example: role-wide {READ} and one grid {UPDATE}. SAVE is allowed through UPDATE, while
		// DELETES is denied because no grid grants DELETE.
		if (action == CrudAction.SAVE) {
			return granted.contains("CREATE") || granted.contains("UPDATE");
		} else if (action == CrudAction.DELETES) {
			return granted.contains("DELETE");
		} else if (action == CrudAction.CREATE || action == CrudAction.UPDATE || action == CrudAction.DELETE) {
			return granted.contains(action.name());
		}
		// Any CrudAction value not named above passes.
		return true;
	}
	
	@GetMapping("/audit/info")
	public Result auditFields(@RequestParam("handler") String handler, @RequestParam("type") String type, @RequestParam("manager") String manager) {
		// The manager takes manager before type, unlike the parameter order here.
		AuditAccessible.AuditMember member = adminManager().auditInfo(handler, manager, type);
		return Result.success(member);
	}
	
	@GetMapping("/redis/infos")
	public Result redisInfos() {
		Collection<RedisInfo.Operation> infos = adminManager().redisInfos();
		return Result.success(infos);
	}
	
	@GetMapping("/redis/properties")
	public Result redisProperties(@RequestParam("name") String name) {
		Properties properties = adminManager().redisProperties(name);
		return Result.success(properties);
	}
	
	@GetMapping("/redis/clients")
	public Result redisClients(@RequestParam("name") String name, @ModelAttribute Page inPage) {
		Page page = adminManager().redisClients(name, inPage);
		return Result.success(page);
	}
	
	/**
	 * First of two steps. After the flushDb check it only asks the manager for a code through
	 * redisPreFlushDb and returns it to the caller.
	 */
	protected Result redisFlushDb(AdminRole role, String name) {
		AdminRole.RuleRedis redis = ObjectHelper.useOrDefault(role.getRedis().getItems().get(name), role.getRedis());
		checkUserPermission(redis.getFlushDb());
		String code = adminManager().redisPreFlushDb(name);
		return Result.success(code);
	}
	
	/**
	 * Second step. Permission is checked again, so holding a code does not by itself let the flush
	 * through; the code goes to the manager as given.
	 */
	protected Result redisFlushDb(AdminRole role, String name, String code) {
		AdminRole.RuleRedis redis = ObjectHelper.useOrDefault(role.getRedis().getItems().get(name), role.getRedis());
		checkUserPermission(redis.getFlushDb());
		adminManager().redisFlushDb(name, code);
		return Result.success();
	}
	
	/**
	 * Same two-step pattern as redisFlushDb, gated on the flushAll flag instead.
	 */
	protected Result redisFlushAll(AdminRole role, String name) {
		AdminRole.RuleRedis redis = ObjectHelper.useOrDefault(role.getRedis().getItems().get(name), role.getRedis());
		checkUserPermission(redis.getFlushAll());
		String code = adminManager().redisPreFlushAll(name);
		return Result.success(code);
	}
	
	protected Result redisFlushAll(AdminRole role, @RequestParam("name") String name, @RequestParam("code") String code) {
		AdminRole.RuleRedis redis = ObjectHelper.useOrDefault(role.getRedis().getItems().get(name), role.getRedis());
		checkUserPermission(redis.getFlushAll());
		adminManager().redisFlushAll(name, code);
		return Result.success();
	}
	
	@GetMapping("/manager/info")
	public Result managerInfo(@RequestParam("manager") String manager) {
		AdminTrxManagerInfo info = adminManager().managerInfo(manager);
		return Result.success(info);
	}
	
	@GetMapping("/manager/entities")
	public Result managerEntities(@RequestParam("manager") String manager, @ModelAttribute AdminTrxManagerInfo.Entity search, @ModelAttribute Page inPage, @RequestParam(value = "order", required = false) String order) {
		Page page = adminManager().managerEntities(manager, inPage, search, order);
		return Result.success(page);
	}
	
	@GetMapping("/manager/entity")
	public Result managerInfo(@RequestParam("manager") String manager, @RequestParam("entity") String entity) {
		AdminTrxManagerInfo.Entity object = adminManager().managerEntity(manager, entity);
		return Result.success(object);
	}
	
	@GetMapping("/entity/replica")
	public Result entityReplica(
		@RequestParam("manager") String manager, 
		@RequestParam("entity") String entity, 
		@RequestParam("total") Integer total
	) {
		List<String> sqls = adminManager().entityReplica(manager, entity, total);
		return Result.success(sqls);
	}
	
	@GetMapping("/entity/grid")
	public Result entityGrid(@RequestParam("manager") String manager, @RequestParam("entity") String entity, @RequestParam(name = "type", required = false) String type) throws Exception {
		String grid = adminManager().entityGrid(manager, entity, type);
		return Result.success(grid);
	}
	
	@GetMapping("/scheduler/groups")
	public Result schedulerGroups(
			@RequestParam("handler") 		String 	handler, 
			@RequestParam(name = "isActive", required = false) Boolean isActive, 
			@ModelAttribute Page inPage, 
			@RequestParam(value = "order", required = false) String order) throws Exception {
		// An absent isActive becomes TRUE before it reaches the manager.
		isActive = isActive != null ? isActive : Boolean.TRUE;
		Page page = adminManager().schedulerGroups(handler, inPage, isActive, order);
		return Result.success(page);
	}
	
	@GetMapping("/scheduler/triggers")
	public Result schedulerTriggers(
			@RequestParam("handler") 		String 	handler, 
			@RequestParam("groupId") 		String 	groupId, 
			@RequestParam(name = "isActive", required = false) Boolean isActive, 
			@ModelAttribute Page inPage, 
			@RequestParam(value = "order", required = false) String order) throws Exception {
		isActive = isActive != null ? isActive : Boolean.TRUE;
		Page page = adminManager().schedulerTriggers(handler, inPage, isActive, groupId, order);
		return Result.success(page);
	}
	
	@GetMapping("/scheduler/running")
	public Result schedulerRunning(@RequestParam("handler") String handler) throws Exception {
		boolean running = adminManager().schedulerRunning(handler);
		return Result.success(running);
	}

	@GetMapping("/scheduler/metadata")
	public Result schedulerMetadata(@RequestParam("handler") String handler) throws Exception {
		// Combines three manager calls into one answer: the metadata as data, and the running
		// state and packages as info entries.
		MapStringObject metadata = adminManager().schedulerMetadata(handler);
		boolean running = adminManager().schedulerRunning(handler);
		StringSet packages = adminManager().schedulerPackages(handler);
		return Result.success(metadata).setInfo("running", running).setInfo("packages", packages);
	}

	/**
	 * The handler's rule, with the role-wide rule as default, must have control exactly TRUE. The
	 * null check makes a missing rule deny instead of throwing. Start and stop share the control
	 * flag.
	 */
	protected Result schedulerStart(AdminRole role, String handler) throws Exception {
		AdminRole.RuleScheduler scheduler = ObjectHelper.useOrDefault(role.getScheduler().getItems().get(handler), role.getScheduler());
		boolean allowed = scheduler != null && Boolean.TRUE.equals(scheduler.getControl());
		checkUserPermission(allowed);
		boolean start = adminManager().schedulerStart(handler);
		return Result.success(start);
	}

	protected Result schedulerStop(AdminRole role, String handler) throws Exception {
		AdminRole.RuleScheduler scheduler = ObjectHelper.useOrDefault(role.getScheduler().getItems().get(handler), role.getScheduler());
		boolean allowed = scheduler != null && Boolean.TRUE.equals(scheduler.getControl());
		checkUserPermission(allowed);
		boolean stop = adminManager().schedulerStop(handler);
		return Result.success(stop);
	}
	
	/**
	 * Resetting the lock has its own resetLocking flag, separate from control.
	 */
	protected Result schedulerResetLocking(AdminRole role, String handler) throws Exception {
		AdminRole.RuleScheduler scheduler = ObjectHelper.useOrDefault(role.getScheduler().getItems().get(handler), role.getScheduler());
		boolean allowed = scheduler != null && Boolean.TRUE.equals(scheduler.getResetLocking());
		checkUserPermission(allowed);
		adminManager().schedulerResetLocking(handler);
		return Result.success();
	}
	
	/**
	 * Gated on resetRunning, separate from resetLocking and control.
	 */
	protected Result schedulerResetRunning(AdminRole role, String handler) throws Exception {
		AdminRole.RuleScheduler scheduler = ObjectHelper.useOrDefault(role.getScheduler().getItems().get(handler), role.getScheduler());
		boolean allowed = scheduler != null && Boolean.TRUE.equals(scheduler.getResetRunning());
		checkUserPermission(allowed);
		adminManager().schedulerResetRunning(handler);
		return Result.success();
	}

	/**
	 * Pauses one trigger under the handler and returns the trigger as the manager reports it.
	 */
	protected Result schedulerPause(AdminRole role, String handler, String triggerId) throws Exception {
		AdminRole.RuleScheduler scheduler = ObjectHelper.useOrDefault(role.getScheduler().getItems().get(handler), role.getScheduler());
		boolean allowed = scheduler != null && Boolean.TRUE.equals(scheduler.getPause());
		checkUserPermission(allowed);
		JobTriggerDto trigger = adminManager().schedulerPause(handler, triggerId);
		return Result.success(trigger);
	}

	/**
	 * Resume is gated by the same pause flag as schedulerPause.
	 */
	protected Result schedulerResume(AdminRole role, String handler, String triggerId) throws Exception {
		AdminRole.RuleScheduler scheduler = ObjectHelper.useOrDefault(role.getScheduler().getItems().get(handler), role.getScheduler());
		boolean allowed = scheduler != null && Boolean.TRUE.equals(scheduler.getPause());
		checkUserPermission(allowed);
		JobTriggerDto trigger = adminManager().schedulerResume(handler, triggerId);
		return Result.success(trigger);
	}

	/**
	 * Firing a trigger needs the trigger flag.
	 */
	protected Result schedulerTrigger(AdminRole role, String handler, String triggerId) throws Exception {
		AdminRole.RuleScheduler scheduler = ObjectHelper.useOrDefault(role.getScheduler().getItems().get(handler), role.getScheduler());
		boolean allowed = scheduler != null && Boolean.TRUE.equals(scheduler.getTrigger());
		checkUserPermission(allowed);
		JobTriggerDto trigger = adminManager().schedulerTrigger(handler, triggerId);
		return Result.success(trigger);
	}
	
	/**
	 * Deleting and adding triggers share the schedule flag.
	 */
	protected Result schedulerDelete(AdminRole role, String handler, String triggerId) throws Exception {
		AdminRole.RuleScheduler scheduler = ObjectHelper.useOrDefault(role.getScheduler().getItems().get(handler), role.getScheduler());
		boolean allowed = scheduler != null && Boolean.TRUE.equals(scheduler.getSchedule());
		checkUserPermission(allowed);
		JobTriggerDto trigger = adminManager().schedulerDelete(handler, triggerId);
		return Result.success(trigger);
	}

	protected Result schedulerAdd(AdminRole role, String handler, String triggerId) throws Exception {
		AdminRole.RuleScheduler scheduler = ObjectHelper.useOrDefault(role.getScheduler().getItems().get(handler), role.getScheduler());
		boolean allowed = scheduler != null && Boolean.TRUE.equals(scheduler.getSchedule());
		checkUserPermission(allowed);
		JobTriggerDto trigger = adminManager().schedulerAdd(handler, triggerId);
		return Result.success(trigger);
	}
	
	@GetMapping("/request/list")
	public Result requestList(@ModelAttribute RequestInfo.Search search, @ModelAttribute Page inPage, @RequestParam(value = "order", required = false) String order) {
		Page page = adminManager().requestList(inPage, search, order);
		return Result.success(page);
	}
	
	/**
	 * Columns shown for task executors, sent under the visibles info key by taskInfos.
	 */
	private static final List<String> TASK_VISIBLES = Arrays.asList(
		"name",
		"label",
		"isDefault",
		"activeCount",
		"corePoolSize",
		"keepAliveSeconds",
		"isVirtualThread",
		"maxPoolSize",
		"poolSize",
		"queueCapacity",
		"queueSize",
		"threadNamePrefix",
		"threadPriority"
	);
	
	@GetMapping("/task/infos")
	public Result taskInfos() {
		Collection<TaskInfo> infos = adminManager().taskInfos();
		// The literal "visibles" is the same key that Strings.VISIBLES holds.
		return Result.success(infos).setInfo("visibles", TASK_VISIBLES);
	}
	
	@GetMapping("/task/info")
	public Result taskInfo(@RequestParam("handler") String handler) {
		TaskInfo info = adminManager().taskInfo(handler);
		return Result.success(info);
	}
	
	@GetMapping("/kafka/senders")
	public Result kafkaSenders(@RequestParam("name") String name, @ModelAttribute KafkaInfo.Search search, @ModelAttribute Page inPage, @RequestParam(value = "order", required = false) String order) throws Exception {
		// Kafka list endpoints pass the cluster name, page, search and order straight to the
		// manager.
		Page page = adminManager().kafkaSenders(name, inPage, search, order);
		return Result.success(page);
	}

	@GetMapping("/kafka/sender/properties")
	public Result kafkaSenderProperties(@RequestParam("name") String name, @RequestParam("senderId") String senderId) {
		StringMap properties = adminManager().kafkaSenderProperties(name, senderId);
		return Result.success(properties);
	}

	@GetMapping("/kafka/containers")
	public Result kafkaContainers(@RequestParam("name") String name, @ModelAttribute KafkaInfo.Search search, @ModelAttribute Page inPage, @RequestParam(value = "order", required = false) String order) throws Exception {
		Page page = adminManager().kafkaContainers(name, inPage, search, order);
		return Result.success(page);
	}

	@GetMapping("/kafka/container/properties")
	public Result kafkaContainerProperties(@RequestParam("name") String name, @RequestParam("containerId") String containerId) {
		StringMap properties = adminManager().kafkaContainerProperties(name, containerId);
		return Result.success(properties);
	}

	@GetMapping("/kafka/listeners")
	public Result kafkaListeners(@RequestParam("name") String name, @RequestParam("containerId") String containerId, @ModelAttribute KafkaInfo.Search search, @ModelAttribute Page inPage, @RequestParam(value = "order", required = false) String order) throws Exception {
		Page page = adminManager().kafkaListeners(name, containerId, inPage, search, order);
		return Result.success(page);
	}

	@GetMapping("/kafka/listener/properties")
	public Result kafkaListenerProperties(@RequestParam("name") String name, @RequestParam("containerId") String containerId, @RequestParam("listenerId") String listenerId) {
		StringMap properties = adminManager().kafkaListenerProperties(name, containerId, listenerId);
		return Result.success(properties);
	}

	@GetMapping("/kafka/producers")
	public Result kafkaProducers(@RequestParam("name") String name, @ModelAttribute KafkaInfo.Search search, @ModelAttribute Page inPage, @RequestParam(value = "order", required = false) String order) throws Exception {
		Page page = adminManager().kafkaProducers(name, inPage, search, order);
		return Result.success(page);
	}

	@GetMapping("/kafka/consumers")
	public Result kafkaConsumers(@RequestParam("name") String name, @ModelAttribute KafkaInfo.Search search, @ModelAttribute Page inPage, @RequestParam(value = "order", required = false) String order) throws Exception {
		Page page = adminManager().kafkaConsumers(name, inPage, search, order);
		return Result.success(page);
	}

	/**
	 * The cluster's rule under the kafka items is passed to useOrDefault with the role-wide rule
	 * as the default. senderControl gates both starting and stopping a sender.
	 */
	protected Result kafkaSenderStart(AdminRole role, String name, String senderId) {
		AdminRole.RuleKafka kafka = ObjectHelper.useOrDefault(role.getKafka().getItems().get(name), role.getKafka());
		checkUserPermission(kafka.getSenderControl());
		adminManager().kafkaSenderStart(name, senderId);
		return Result.success();
	}

	protected Result kafkaSenderStop(AdminRole role, String name, String senderId) {
		AdminRole.RuleKafka kafka = ObjectHelper.useOrDefault(role.getKafka().getItems().get(name), role.getKafka());
		checkUserPermission(kafka.getSenderControl());
		adminManager().kafkaSenderStop(name, senderId);
		return Result.success();
	}

	/**
	 * containerControl gates both starting and stopping a listener container.
	 */
	protected Result kafkaContainerStart(AdminRole role, String name, String containerId) {
		AdminRole.RuleKafka kafka = ObjectHelper.useOrDefault(role.getKafka().getItems().get(name), role.getKafka());
		checkUserPermission(kafka.getContainerControl());
		adminManager().kafkaContainerStart(name, containerId);
		return Result.success();
	}

	protected Result kafkaContainerStop(AdminRole role, String name, String containerId) {
		AdminRole.RuleKafka kafka = ObjectHelper.useOrDefault(role.getKafka().getItems().get(name), role.getKafka());
		checkUserPermission(kafka.getContainerControl());
		adminManager().kafkaContainerStop(name, containerId);
		return Result.success();
	}

	/**
	 * Deleting a consumer group needs groupDelete exactly TRUE.
	 */
	protected Result kafkaDeleteConsumerGroup(AdminRole role, String name, String groupId) throws Exception {
		AdminRole.RuleKafka kafka = ObjectHelper.useOrDefault(role.getKafka().getItems().get(name), role.getKafka());
		checkUserPermission(kafka.getGroupDelete());
		adminManager().kafkaDeleteConsumerGroup(name, groupId);
		return Result.success();
	}

	@GetMapping("/kafka/topics")
	public Result kafkaTopics(@RequestParam("name") String name, @ModelAttribute KafkaInfo.Search search, @ModelAttribute Page inPage, @RequestParam(value = "order", required = false) String order) throws Exception {
		Page page = adminManager().kafkaTopics(name, inPage, search, order);
		return Result.success(page);
	}
	
	/**
	 * Deleting a topic needs topicDelete exactly TRUE.
	 */
	protected Result kafkaDeleteTopic(AdminRole role, String name, String topic) throws Exception {
		AdminRole.RuleKafka kafka = ObjectHelper.useOrDefault(role.getKafka().getItems().get(name), role.getKafka());
		checkUserPermission(kafka.getTopicDelete());
		adminManager().kafkaDeleteTopic(name, topic);
		return Result.success();
	}
	
	/**
	 * Only Boolean.TRUE passes; null and FALSE both throw ErrorMessage.Admin.USER_NOT_ALLOWED,
	 * which is why an unset flag denies. Each protected method that calls this does so before it
	 * calls the manager, so a denied request never reaches the manager.
	 */
	private void checkUserPermission(Boolean allowed) {
		ErrorMessage.throwIf(
			!Boolean.TRUE.equals(allowed), 
			() -> ErrorMessage.Admin.USER_NOT_ALLOWED
		);
	}
	
}
