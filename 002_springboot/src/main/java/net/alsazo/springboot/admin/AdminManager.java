/*
 * Declares the operations behind an administration console, grouped by area: environment, bean and
 * menu inspection, generic CRUD and grid definitions, cache reload and eviction, Redis
 * maintenance, audit and request listings, database entity metadata, scheduler control, task info
 * and Kafka management. Listing calls take a Page and return a Page, most often with a search
 * object and a source or topic filter beside it. Targets are named by plain Strings such as a
 * scheduler, broker, Redis info id or source type. Checked exceptions are declared only by the
 * named reload, entityGrid, every scheduler call except schedulerPackages, and the Kafka listing
 * and delete calls.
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
 * Package-private, so only types in net.alsazo.springboot.admin can implement or reference it.
 * Methods declaring throws Exception may pass checked failures straight to the caller.
 */
interface AdminManager {
	
	MapStringObject vars();
	
	MapStringObject info();
	
	Page beans(Page page, BeanInfo search, String source);
	
	List<AdminMenu> menus();
	
	/**
	 * The request body arrives as raw bytes, so decoding it for the given CrudAction is left to
	 * the implementation.
	 */
	Result crud(CrudAction action, byte[] content);
	
	/**
	 * Returns a Jackson JsonNode tree, so the grid definition has no fixed Java type.
	 */
	JsonNode grid(String accept, String resource);
	
	AdminRole getAdminRole(String token);
	
	/**
	 * RELOAD
	 */
	
	StringSet reload();
	
	/**
	 * Overload of the no-argument reload, which returns a StringSet. This one targets one cache
	 * manager by name, reports its outcome as a boolean and may throw checked exceptions.
	 */
	boolean reload(String cacheManager) 									throws Exception;
	
	/**
	 * CACHE
	 */
	
	Collection<CacheInfo> cacheSingleInfos();
	
	/**
	 * Fetches a single group by name, whereas cacheSingleInfos returns a whole collection.
	 */
	CacheInfo cacheGroupInfo(String group);
	
	Page cacheKeys(CacheInfo search, Page page);
	
	/**
	 * Both delete calls identify the cache with a CacheInfo object rather than a name String.
	 */
	void cacheDeleteKeys(CacheInfo info, Collection<String> keys);
	
	void cacheClear(CacheInfo info);
	
	/**
	 * REDIS
	 */
	
	Collection<RedisInfo.Operation> redisInfos();
	
	/**
	 * Each flush is split into two calls: a pre-flush that returns a String, and the flush itself,
	 * which takes the same Redis info id plus a token String.
	 */
	String redisPreFlushDb(String redisInfoId);
	
	void redisFlushDb(String redisInfoId, String token);
	
	String redisPreFlushAll(String redisInfoId);
	
	void redisFlushAll(String redisInfoId, String token);
	
	Properties redisProperties(String redisInfoId);
	
	Page redisClients(String redisInfoId, Page page);
	
	/**
	 * AUDIT
	 */
	
	AuditAccessible.AuditMember auditInfo(String resource, String table, String sourceType);
	
	/**
	 * Like crud, it takes the request body as undecoded bytes.
	 */
	Page auditList(String resource, byte[] content);
	
	/**
	 * MANAGER (DB)
	 */
	
	AdminTrxManagerInfo managerInfo(String sourceType);
	
	/**
	 * tableNames is a single String rather than a collection, so several names must be packed into
	 * one value.
	 */
	Page managerEntities(String sourceType, Page page, AdminTrxManagerInfo.Entity search, String tableNames);
	
	AdminTrxManagerInfo.Entity managerEntity(String sourceType, String name);
	
	/**
	 * MANAGER (ENTITY)
	 */
	
	StringList entityReplica(String sourceType, String entity, Integer depth);
	
	String entityGrid(String sourceType, String entity, String excludePaths) throws Exception;
	
	/**
	 * SCHEDULER
	 */
	
	StringSet schedulerPackages(String scheduler);
	
	/**
	 * active is a boxed Boolean, so callers can pass null as well as true or false; the same holds
	 * for schedulerTriggers.
	 */
	Page schedulerGroups(String scheduler, Page page, Boolean active, String group) 					throws Exception;
	
	Page schedulerTriggers(String scheduler, Page page, Boolean active, String group, String trigger) 	throws Exception;
	
	boolean schedulerStart(String scheduler) 															throws Exception;
	
	boolean schedulerStop(String scheduler) 															throws Exception;
	
	boolean schedulerRunning(String scheduler) 															throws Exception;
	
	void schedulerResetRunning(String scheduler) 														throws Exception;
	
	void schedulerResetLocking(String scheduler) 														throws Exception;
	
	MapStringObject schedulerMetadata(String scheduler) 												throws Exception;
	
	/**
	 * Pause, resume, trigger and delete share one shape: a scheduler name and one names String in,
	 * a JobTriggerDto out.
	 */
	JobTriggerDto schedulerPause(String scheduler, String names) 										throws Exception;
	
	JobTriggerDto schedulerResume(String scheduler, String names) 										throws Exception;
	
	JobTriggerDto schedulerTrigger(String scheduler, String names) 										throws Exception;
	
	JobTriggerDto schedulerDelete(String scheduler, String names) 										throws Exception;
	
	/**
	 * Differs from the calls above in taking a content String in place of names.
	 */
	JobTriggerDto schedulerAdd(String scheduler, String content) 										throws Exception;
	
	/**
	 * REQUEST
	 */
	
	Page requestList(Page page, RequestInfo.Search search, String sourceType);
	
	/**
	 * TASK
	 */
	
	Collection<TaskInfo> taskInfos();
	
	TaskInfo taskInfo(String broker);
	
	/**
	 * KAFKA
	 */
	
	Page kafkaSenders(String broker, Page page, KafkaInfo.Search search, String source) 						throws Exception;
	
	/**
	 * The sender, container and listener listings each have a matching call that returns a
	 * StringMap for one named item.
	 */
	StringMap kafkaSenderProperties(String broker, String sender);
	
	/**
	 * Start and stop exist only for senders and containers, each addressed by broker plus name.
	 */
	void kafkaSenderStart(String broker, String sender);
	
	void kafkaSenderStop(String broker, String sender);
	
	Page kafkaContainers(String broker, Page page, KafkaInfo.Search search, String source) 					throws Exception;
	
	StringMap kafkaContainerProperties(String broker, String container);
	
	void kafkaContainerStart(String broker, String container);
	
	void kafkaContainerStop(String broker, String container);
	
	/**
	 * Listeners are scoped to one container, so this listing needs the container name as well as
	 * the broker.
	 */
	Page kafkaListeners(String broker, String container, Page page, KafkaInfo.Search search, String source) 	throws Exception;
	
	StringMap kafkaListenerProperties(String broker, String container, String listener);
	
	/**
	 * Producers, consumers and topics take a topic String where the other listings take a source.
	 */
	Page kafkaProducers(String broker, Page page, KafkaInfo.Search search, String topic) 						throws Exception;
	
	Page kafkaConsumers(String broker, Page page, KafkaInfo.Search search, String topic) 						throws Exception;
	
	void kafkaDeleteConsumerGroup(String broker, String group) 													throws Exception;
	
	Page kafkaTopics(String broker, Page page, KafkaInfo.Search search, String topic) 						throws Exception;
	
	void kafkaDeleteTopic(String broker, String topic) 															throws Exception;

}
