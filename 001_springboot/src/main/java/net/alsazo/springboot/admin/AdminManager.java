/*
 * Declares the operations of an administration facility, covering system properties, beans, menus,
 * generic CRUD, caches, Redis, audit, transaction-manager entities, the scheduler, requests, tasks
 * and Kafka. Listing methods take a Page argument and return a Page. Many methods also take a
 * String token next to their other arguments. Most scheduler methods and the Kafka listing methods
 * declare throws Exception, so callers must catch or propagate checked failures.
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
 * No public modifier, so only types in net.alsazo.springboot.admin can see or implement this
 * interface. The public keyword on each method is redundant, because interface methods are always
 * public.
 */
interface AdminManager {

	public Properties sysProps();
	
	public MapStringObject info();
	
	/**
	 * Paging and filtering are both passed in, and the result comes back as a Page rather than a
	 * plain collection.
	 */
	public Page beans(final Page page, final BeanInfo filter, final String token);
	
	public List<AdminMenu> menus();
	
	/**
	 * The payload arrives as a raw byte array, so decoding it for the given CrudAction is up to
	 * the implementation. No checked exception is declared, so a failure must show up in the
	 * returned Result or as an unchecked exception.
	 */
	public Result crud(final CrudAction action, final byte[] data);
	
	public JsonNode grid(final String token, final String filter);
	
	public AdminRole getAdminRole(final String token);
	
	/**
	 * There are two reload overloads. This one takes no argument and returns a StringSet, while
	 * the next one names a single cache, returns a boolean and may throw a checked Exception.
	 */
	public StringSet reload();
	
	public boolean reload(final String cacheName) throws Exception;
	
	public Collection<CacheInfo> cacheSingleInfos();
	
	public CacheInfo cacheGroupInfo(final String name);
	
	public Page cacheKeys(final CacheInfo filter, final Page page);
	
	public void cacheDeleteKeys(final CacheInfo cache, final Collection<String> keys);
	
	public void cacheClear(final CacheInfo cache);
	
	public Collection<RedisInfo.Operation> redisInfos();
	
	/**
	 * This method returns a String, while the matching redisFlushDb takes the same name plus a
	 * token. redisPreFlushAll and redisFlushAll have the same shape.
	 */
	public String redisPreFlushDb(final String name);
	
	public void redisFlushDb(final String name, final String token);
	
	public String redisPreFlushAll(final String name);
	
	public void redisFlushAll(final String name, final String token);
	
	public Properties redisProperties(final String name);
	
	public Page redisClients(final String name, final Page page);
	
	public AuditAccessible.AuditMember auditInfo(final String database, final String table, final String field);
	
	public Page auditList(final String label, final byte[] data);
	
	public AdminTrxManagerInfo managerInfo(final String name);
	
	public Page managerEntities(final String name, final Page page, final AdminTrxManagerInfo.Entity filter, final String token);
	
	public AdminTrxManagerInfo.Entity managerEntity(final String name, final String entityName);
	
	/**
	 * replica is an Integer rather than an int, so callers may pass null and implementations must
	 * handle that case.
	 */
	public StringList entityReplica(final String managerName, final String entityName, final Integer replica);
	
	public String entityGrid(final String managerName, final String entityName, final String token) throws Exception;
	
	public StringSet schedulerPackages(final String token);
	
	/**
	 * running is a Boolean wrapper, so null is a legal third value besides true and false. The
	 * same holds for filterRunning in schedulerTriggers.
	 */
	public Page schedulerGroups(final String token, final Page page, final Boolean running, final String filter) throws Exception;
	
	public Page schedulerTriggers(final String token, final Page page, final Boolean filterRunning, final String filterGroup, final String filterTrigger) throws Exception;
	
	/**
	 * Start, stop, running and the two reset methods identify the scheduler by a label and take no
	 * token. The pause through add methods below differ: each takes a token and a jobTriggerKey
	 * and returns a JobTriggerDto.
	 */
	public boolean schedulerStart(final String label) throws Exception;
	
	public boolean schedulerStop(final String label) throws Exception;
	
	public boolean schedulerRunning(final String label) throws Exception;
	
	public void schedulerResetRunning(final String label) throws Exception;
	
	public void schedulerResetLocking(final String label) throws Exception;
	
	public MapStringObject schedulerMetadata(final String label) throws Exception;
	
	public JobTriggerDto schedulerPause(final String token, final String jobTriggerKey) throws Exception;

	public JobTriggerDto schedulerResume(final String token, final String jobTriggerKey) throws Exception;
	
	public JobTriggerDto schedulerTrigger(final String token, final String jobTriggerKey) throws Exception;

	public JobTriggerDto schedulerDelete(final String token, final String jobTriggerKey) throws Exception;
	
	public JobTriggerDto schedulerAdd(final String token, final String jobTriggerKey) throws Exception;
	
	public Page requestList(final Page page, final RequestInfo.Search filter, final String filterText);
	
	public Collection<TaskInfo> taskInfos();
	
	public TaskInfo taskInfo(final String name);
	
	/**
	 * Each Kafka listing takes a token, a Page, a KafkaInfo.Search selector and free text, and
	 * declares throws Exception. kafkaListeners also limits the search to one container name.
	 */
	public Page kafkaSenders(final String token, final Page page, final KafkaInfo.Search filterName, final String filterText) throws Exception;
	
	public StringMap kafkaSenderProperties(final String token, final String name);
	
	/**
	 * The start and stop methods return void and declare no checked exception, so a failure can
	 * only surface as an unchecked exception.
	 */
	public void kafkaSenderStart(final String token, final String name);
	
	public void kafkaSenderStop(final String token, final String name);
	
	public Page kafkaContainers(final String token, final Page page, final KafkaInfo.Search filterName, final String filterText) throws Exception;
	
	public StringMap kafkaContainerProperties(final String token, final String name);
	
	public void kafkaContainerStart(final String token, final String name);
	
	public void kafkaContainerStop(final String token, final String name);
	
	public Page kafkaListeners(final String token, final String containerName, final Page page, final KafkaInfo.Search filterName, final String filterText) throws Exception;
	
	public StringMap kafkaListenerProperties(final String token, final String containerName, final String name);

	public Page kafkaProducers(final String token, final Page page, final KafkaInfo.Search filterName, final String filterText) throws Exception;
	
	public Page kafkaConsumers(final String token, final Page page, final KafkaInfo.Search filterName, final String filterText) throws Exception;
	
	/**
	 * Unlike the other Kafka mutators, deleting a consumer group declares throws Exception, so
	 * callers must catch or propagate it.
	 */
	public void kafkaDeleteConsumerGroup(final String token, final String groupId) throws Exception;
	
}
