/*
 * Declares the admin operations a handler must provide. These cover admin settings, path checks,
 * redirect resolution from a credential and request headers, user lookup, and bean and menu
 * listing. They also cover raw-byte CRUD, cache and Redis inspection and flushing, audit lookups,
 * transaction-manager entity browsing, scheduler control and request listing. Most operations on a
 * specific store or scheduler are keyed by a String id. Listing methods return a Page and take
 * boxed Integer index and limit values, so callers may pass null for either.
 */
package net.alsazo.springboot.admin;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.alsazo.springboot.audit.AuditAccessible;
import net.alsazo.springboot.cache.CacheInfo;
import net.alsazo.springboot.crud.CrudAction;
import net.alsazo.springboot.crud.CrudResult;
import net.alsazo.springboot.job.dto.JobGroupDto;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.object.BeanInfo;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.RequestInfo;
import net.alsazo.springboot.redis.RedisInfo;
import net.alsazo.springboot.security.SecurityCredential;
import net.alsazo.springboot.security.SecurityUser;

public interface AdminHandler {

	public AdminProperties getProperties();
	
	/**
	 * Receives request headers as a multi-valued map, where each header name maps to a list of
	 * values, plus a separate secret value, and returns the redirect as a String.
	 */
	public String getRedirect(SecurityCredential credential, String path, Map<String, List<String>> headers, String secretValue);
	
	public boolean isAdminPath(String path);

    public SecurityUser getSecurityUser(String username) throws Exception;
	
	public MapStringObject info();
	
	public Page beans(BeanInfo beanInfo, Integer index, Integer limit, String name);
	
	public List<AdminMenu> menus();

	/**
	 * Receives the payload as raw bytes rather than a parsed object, so decoding is left to the
	 * implementation; auditList takes its input the same way.
	 */
	public CrudResult crud(CrudAction crudAction, byte[] rawdata);
	
	public ObjectNode grid(String name, String grouping);
	
	public Set<String> reload();
	
	/**
	 * Unlike the no-argument overload, which returns a set of names, this one targets a single
	 * named cache, answers with a boolean and may throw a checked Exception.
	 */
	public boolean reload(String cacheName) throws Exception;
	
	public Collection<CacheInfo> cacheSingleInfos();
	
	public CacheInfo cacheGroupInfo(String group);
	
	public Page cacheKeys(CacheInfo cacheInfo, Integer index, Integer limit);
	
	public void cacheDeleteKeys(CacheInfo cacheInfo, Collection<String> keys);
	
	public void cacheClear(CacheInfo cacheInfo);
	
	public Collection<RedisInfo> redisInfos();
	
	/**
	 * Returns a String and pairs with redisFlushDb, which takes the same id plus a code string;
	 * redisPreFlushAll and redisFlushAll follow the same two-call shape.
	 */
	public String redisPreFlushDb(String id);
	
	public void redisFlushDb(String id, String code);
	
	public String redisPreFlushAll(String id);
	
	public void redisFlushAll(String id, String code);
	
	public Properties redisProperties(String id);

	public AuditAccessible.AuditMember auditInfo(String id, String source, String pk);
	
	public Page auditList(String id, byte[] rawdata);
	
	public AdminTrxManagerInfo managerInfo(String id);
	
	public Page managerEntities(String id, AdminTrxManagerInfo.Entity where, Integer index, Integer limit, String name);
	
	public AdminTrxManagerInfo.Entity managerEntity(String id, String name);
	
	public List<String> entityReplica(String id, String name, Integer limit);
	
	public String entityGrid(String id, String name) throws Exception;
	
	public Set<String> schedulerPackages(String id);
	
	/**
	 * The fromDb flag is a boxed Boolean, so it can be null as well as true or false.
	 */
	public List<JobGroupDto> schedulerGroups(String id, Boolean fromDb) throws Exception;
	
	public List<JobGroupDto> schedulerTriggers(String id, Boolean fromDb, Collection<String> triggerNames) throws Exception;
	
	public boolean schedulerStart(String id) throws Exception;
	
	public boolean schedulerStop(String id) throws Exception;
	
	public boolean schedulerRunning(String id) throws Exception;
	
	public MapStringObject schedulerMetadata(String id) throws Exception;
	
	/**
	 * Pause, resume, trigger, delete and add each act on one trigger name within the scheduler
	 * identified by id, and each returns a JobTriggerDto.
	 */
	public JobTriggerDto schedulerPause(String id, String triggerName) throws Exception;
	
	public JobTriggerDto schedulerResume(String id, String triggerName) throws Exception;
	
	public JobTriggerDto schedulerTrigger(String id, String triggerName) throws Exception;
	
	public JobTriggerDto schedulerDelete(String id, String triggerName) throws Exception;
	
	public JobTriggerDto schedulerAdd(String id, String triggerName) throws Exception;
	
	public Page requestList(RequestInfo.Search where, Integer index, Integer limit, String name);

}
