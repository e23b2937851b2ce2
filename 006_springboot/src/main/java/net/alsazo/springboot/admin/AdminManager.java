/*
 * Declares the operations behind the admin area. These cover runtime variables and info, bean
 * listing, menus and roles, and generic CRUD on raw request bytes. They also cover resource
 * reload, cache inspection, Redis flushing and clients, audit lookup and transaction-manager
 * entities. The rest handle scheduler control, request listing, tasks, and Kafka senders,
 * containers, listeners and consumer groups. Listing operations take a Page plus filters and
 * return a Page, and most other operations are addressed by a resource id or a manager name.
 */
package net.alsazo.springboot.admin;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collection;
import java.util.List;
import java.util.Properties;

import net.alsazo.springboot.audit.AuditAccessible;
import net.alsazo.springboot.cache.CacheInfo;
import net.alsazo.springboot.crud.CrudAction;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.kafka.KafkaInfo;
import net.alsazo.springboot.object.BeanInfo;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.RequestInfo;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringList;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.redis.RedisInfo;
import net.alsazo.springboot.task.TaskInfo;

/**
 * This interface is package-private, so only types in net.alsazo.springboot.admin can implement
 * or call it.
 */
interface AdminManager {

	MapStringObject vars();
	
	MapStringObject info();
	
	/**
	 * type and keyword narrow which beans are listed in the returned Page.
	 */
	Page beans(Page page, BeanInfo type, String keyword);
	
	List<AdminMenu> menus();
	
	/**
	 * Takes the request payload as raw bytes rather than as a parsed object, alongside the
	 * CrudAction to perform.
	 */
	Result crud(CrudAction action, byte[] bytes);
	
	JsonNode grid(String name, String keyword);
	
	AdminRole getAdminRole(String roleId);
	
	StringSet reload();
	
	/**
	 * Two reload overloads: the no-argument one returns a StringSet, while the per-resource one
	 * returns a boolean and may throw any checked Exception.
	 */
	boolean reload(String resourceId) throws Exception;
	
	Collection<CacheInfo> cacheSingleInfos();
	
	CacheInfo cacheGroupInfo(String group);
	
	/**
	 * The key-level and clear operations take a CacheInfo, the same type returned by
	 * cacheSingleInfos and cacheGroupInfo.
	 */
	Page cacheKeys(CacheInfo cinfo, Page page);
	
	void cacheDeleteKeys(CacheInfo cinfo, Collection<String> keys);
	
	void cacheClear(CacheInfo cinfo);
	
	Collection<RedisInfo.Operation> redisInfos();

	/**
	 * Redis flushes come in pairs: a pre-call returns a String, and the matching flush takes the
	 * same resourceId plus a String key.
	 */
	String redisPreFlushDb(String resourceId);
	
	void redisFlushDb(String resourceId, String key);

	String redisPreFlushAll(String resourceId);
	
	void redisFlushAll(String resourceId, String key);
	
	Properties redisProperties(String resourceId);
	
	Page redisClients(String resourceId, Page page);
	
	AuditAccessible.AuditMember auditInfo(String resourceId, String table, String id);
	
	/**
	 * Audit records are addressed by resource, table and id, while auditList takes its search as
	 * raw bytes and returns a Page.
	 */
	Page auditList(String resourceId, byte[] message);

	AdminTrxManagerInfo managerInfo(String name);
	
	Page managerEntities(String name, Page page, AdminTrxManagerInfo.Entity type, String keyword);
	
	AdminTrxManagerInfo.Entity managerEntity(String name, String entityName);
	
	/**
	 * Transaction-manager queries are keyed by manager name, and entity-level calls add an entity
	 * name. level is a boxed Integer, so it can be passed as null.
	 */
	StringList entityReplica(String name, String entityName, Integer level);
	
	String entityGrid(String name, String entityName, String group) throws Exception;

	StringSet schedulerPackages(String name);
	
	/**
	 * Every scheduler operation except schedulerPackages declares throws Exception. running is a
	 * boxed Boolean that can be null.
	 */
	Page schedulerGroups(String name, Page page, Boolean running, String keyword) throws Exception;
	
	Page schedulerTriggers(String name, Page page, Boolean running, String equals, String keyword) throws Exception;
	
	boolean schedulerStart(String name) throws Exception;
	
	boolean schedulerStop(String name) throws Exception;
	
	boolean schedulerRunning(String name) throws Exception;
	
	void schedulerResetRunning(String name) throws Exception;
	
	void schedulerResetLocking(String name) throws Exception;
	
	MapStringObject schedulerMetadata(String name) throws Exception;
	
	/**
	 * The job-level scheduler calls take a scheduler name and a jobName and return a
	 * JobTriggerDto.
	 */
	JobTriggerDto schedulerPause(String name, String jobName) throws Exception;
	
	JobTriggerDto schedulerResume(String name, String jobName) throws Exception;
	
	JobTriggerDto schedulerTrigger(String name, String jobName) throws Exception;
	
	JobTriggerDto schedulerDelete(String name, String jobName) throws Exception;
	
	JobTriggerDto schedulerAdd(String name, String jobName) throws Exception;
	
	Page requestList(Page page, RequestInfo.Search search, String keyword);
	
	Collection<TaskInfo> taskInfos();
	
	TaskInfo taskInfo(String resourceId);

	/**
	 * Kafka operations are keyed by resourceId. The listing calls and kafkaDeleteConsumerGroup
	 * declare throws Exception, while property reads and start/stop calls do not.
	 */
	Page kafkaSenders(String resourceId, Page page, KafkaInfo.Search search, String template) throws Exception;
	
	StringMap kafkaSenderProperties(String resourceId, String templateId);
	
	void kafkaSenderStart(String resourceId, String templateId);
	
	void kafkaSenderStop(String resourceId, String templateId);
	
	Page kafkaContainers(String resourceId, Page page, KafkaInfo.Search search, String id) throws Exception;
	
	StringMap kafkaContainerProperties(String resourceId, String id);
	
	void kafkaContainerStart(String resourceId, String id);
	
	void kafkaContainerStop(String resourceId, String id);
	
	/**
	 * Listeners are addressed inside a container, so both this call and kafkaListenerProperties
	 * need the containerId as well.
	 */
	Page kafkaListeners(String resourceId, String containerId, Page page, KafkaInfo.Search search, String id) throws Exception;
	
	StringMap kafkaListenerProperties(String resourceId, String containerId, String id);
	
	Page kafkaConsumers(String resourceId, Page page, KafkaInfo.Search search, String groupId) throws Exception;
	
	void kafkaDeleteConsumerGroup(String resourceId, String groupId) throws Exception;
	
}
