/*
 * Exposes an admin REST API in which each endpoint delegates to the AdminHandler supplied by a
 * subclass through adminHandler() and wraps the handler's answer in a Result. Input arrives as
 * query parameters, a path segment, or a raw body read through RequestUtil. The three POST cache
 * endpoints decode their body with dataMapper() into the shared CacheRequest shape. Nothing here
 * catches handler exceptions, so they propagate out of each method unchanged.
 */
package net.alsazo.springboot.admin;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import net.alsazo.springboot.audit.AuditAccessible;
import net.alsazo.springboot.cache.CacheInfo;
import net.alsazo.springboot.crud.CrudAction;
import net.alsazo.springboot.crud.CrudResult;
import net.alsazo.springboot.job.JobGroupDto;
import net.alsazo.springboot.job.JobTriggerDto;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.redis.RedisInfo;
import net.alsazo.springboot.util.RequestUtil;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Abstract so that a subclass binds the two factory methods at the end; every endpoint calls
 * adminHandler() afresh on each request instead of keeping a reference.
 */
public abstract class AdminController {
	
	/*
	---------- MISC ----------
	- check 
	- info 
	- menus
	- grid
	- crud
	- reload
	*/
	
	@GetMapping("/check")
	public Result check(
		HttpServletRequest request,
		HttpServletResponse response
	) {
		// The whole header value, including any scheme prefix, is Base64-encoded with the platform
		// default charset and returned as Auth-Token, e.g. 'abc' becomes 'YWJj'. Without the
		// header no Auth-Token is set, but the call still succeeds.
		String authorization = RequestUtil.getHeader(request, "Authorization");
		if (authorization != null) {
			String authToken = Base64.getEncoder().encodeToString(authorization.getBytes());
			response.setHeader("Auth-Token", authToken);
		}
		return Result.success();
	}
	
	
	@GetMapping("/info")
	public Result info() {
		AdminInfo info = adminHandler().info();
		return Result.success(info);
	}
	
	@GetMapping("/menus")
	public Result menus() {
		List<AdminMenu> menus = adminHandler().menus();
		return Result.success(menus);
	}
	
	@GetMapping("/grid") 
	public Result grid(
		@RequestParam("name") String name,
		@RequestParam(value = "parent") String parent
	) {
		// The handler takes parent before name, the reverse of the parameter order here; both are
		// required, so a missing one is rejected before this call.
		JsonNode grid = adminHandler().grid(parent, name);
		return Result.success(grid);
	}	
	
	@PostMapping("/crud/{action}")
	public Result crud(
		@PathVariable("action") String action
	) throws Exception{
		byte[] data = RequestUtil.getBodyAsBytes();	
		// The path segment is upper-cased and then matched to a CrudAction constant by name, so
		// 'update' and 'UPDATE' pick the same constant if one is declared. A name with no constant
		// makes valueOf throw IllegalArgumentException before the handler runs.
		CrudResult cres = adminHandler().crud(CrudAction.valueOf(action.toUpperCase()), data);
		Result result;
		// An error takes precedence: the Result is an error even when the handler also set a
		// value.
		if (cres.getError() != null) {
			result = Result.error(cres.getError());
		} else {
			result = Result.success(cres.getValue());
		}
		// Info is attached to either outcome, success or error.
		if (cres.getInfo() != null) {
			result.setInfo(cres.getInfo());
		}
		return result;
	}
	
	@GetMapping("/reload")
	public Result reload() {
		// GET returns the handler's set of names; the POST overload below takes one name, passes
		// it to the handler and returns the handler's boolean.
		Set<String> reload = adminHandler().reload();
		return Result.success(reload);
	}
	
	@PostMapping("/reload")
	public Result reload(
		@RequestParam("name") String name		
	) throws Exception{
		boolean ok = adminHandler().reload(name);
		return Result.success(ok);
	}	
	
	/*
	---------- CACHE ----------
	- cache-info 
	- cache-keys
	- cache-delete
	- cache-clear
	*/
	
	@Getter
	@Setter
	@NoArgsConstructor
	private static class CacheRequest {
		/**
		 * One body shape serves all three POST cache endpoints, and each reads only part of it:
		 * keys reads info, index and size; delete reads info and keys; clear reads only info.
		 * Lombok supplies the no-arg constructor and the accessors used to fill it.
		 */
		private CacheInfo info;
		private Integer index;
		private Integer size;
		private List<String> keys;
	}
	
	@GetMapping("/cache/info")
	public Result cacheInfo(
		@RequestParam("type") String type,
		@RequestParam(value = "handler", required = false) String handler		
	) {
		// 'single' returns the handler's single-cache infos and 'group' needs a handler name. Any
		// other type, including a different case such as 'Single', falls through to an empty
		// success.
		if ("single".equals(type)) {
			Collection<CacheInfo> infos = adminHandler().cacheSingleInfos();
			// The type is echoed in info because the value is a collection for 'single' but one
			// object for 'group'.
			return Result.success(infos).setInfo("type", type);
		} else if ("group".equals(type)) {
			// handler is optional at the mapping level, so it is checked here; Assert.hasLength
			// throws IllegalArgumentException when it is null or empty.
			Assert.hasLength(handler, "handler is required");
			CacheInfo info = adminHandler().cacheGroupInfo(handler);
			return Result.success(info).setInfo("type", type);
		}
		return Result.success();
	}
	
	@PostMapping("/cache/keys")
	public Result cacheKeys() throws Exception {
		byte[] data = RequestUtil.getBodyAsBytes();	
		CacheRequest request = dataMapper().read(
			data, 
			CacheRequest.class
		);
		// No default is applied to index or size here; whatever the body held for them is handed
		// on to the handler.
		Page page = adminHandler().cacheKeys(
			request.getInfo(), 
			request.getIndex(),
			request.getSize()
		);
		return Result.success(page);
	}	
	
	@PostMapping("/cache/delete")
	public Result cacheDelete() throws Exception {
		byte[] data = RequestUtil.getBodyAsBytes();	
		CacheRequest request = dataMapper().read(data, CacheRequest.class);
		adminHandler().cacheDeleteKeys(request.getInfo(), request.getKeys());
		return Result.success();
	}		
	
	@PostMapping("/cache/clear")
	public Result cacheClear() throws Exception {
		byte[] data = RequestUtil.getBodyAsBytes();	
		CacheRequest request = dataMapper().read(data, CacheRequest.class);
		adminHandler().cacheClear(request.getInfo());
		return Result.success();
	}	
	
	/*
	---------- REDIS ----------
	- redis-infos
	- redis-properties
	- redis-flushdb
	- redis-flushall
	*/
	
	@GetMapping("/redis/infos")
	public Result redisInfos() {
		Collection<RedisInfo> infos = adminHandler().redisInfos();
		return Result.success(infos);
	}
	
	@GetMapping("/redis/properties")
	public Result redisProperties(
		@RequestParam("name") String name
	) {
		Properties properties = adminHandler().redisProperties(name);
		return Result.success(properties);
	}
	
	@GetMapping("/redis/flush/db")
	public Result redisFlushDb(
		@RequestParam("name") String name
	) {
		// Flushing takes two steps. This GET only obtains a code from the handler for the given
		// name, and the POST overload below must send that code back together with the same name.
		String code = adminHandler().redisPreFlushDb(name);
		return Result.success(code);
	}
	
	@PostMapping("/redis/flush/db")
	public Result redisFlushDb(
		@RequestParam("name") String name,
		@RequestParam("code") String code
	) {
		adminHandler().redisFlushDb(name, code);
		return Result.success();
	}
	
	@GetMapping("/redis/flush/all")
	public Result redisFlushAll(
		@RequestParam("name") String name
	) {
		// Same two-step exchange as the single-database flush: this GET obtains the code that the
		// POST below sends back.
		String code = adminHandler().redisPreFlushAll(name);
		return Result.success(code);
	}
	
	@PostMapping("/redis/flush/all")
	public Result redisFlushAll(
		@RequestParam("name") String name,
		@RequestParam("code") String code
	) {
		adminHandler().redisFlushAll(name, code);
		return Result.success();
	}	
	
	/*
	---------- AUDIT ----------
	- audit-info
	- audit-list
	*/
	
	@GetMapping("/audit/info")
	public Result auditFields(
		@RequestParam("handler") String handler,
		@RequestParam("type") String type,
		@RequestParam("manager") String manager
	) throws Exception {
		// The handler's argument order is handler, manager, type, which differs from the parameter
		// order here.
		AuditAccessible.AuditMember member = adminHandler().auditInfo(handler, manager, type);
		return Result.success(member);
	}
	
	@PostMapping("/audit/list")
	public Result auditList(
		@RequestParam("handler") String handler
	) throws Exception {
		byte[] data = RequestUtil.getBodyAsBytes();	
		Page page = adminHandler().auditList(handler, data);
		return Result.success(page);
	}	
	
	/*
	---------- ENTITY ----------
	- manager-info
	- manager-entities
	- manager-entity
	- entity-replica
	- entity-grid
	*/
	
	@GetMapping("/manager/info")
	public Result managerInfo(
		@RequestParam("manager") String manager
	) throws Exception {		
		AdminTrxManagerInfo info = adminHandler().managerInfo(manager);		
		return Result.success(info);
	}
	
	@GetMapping("/manager/entities")
	public Result managerEntities(
		@RequestParam("manager") String manager,
		@RequestParam("index") Integer index,
		@RequestParam("size") Integer size,
		@RequestParam(value = "order", required = false) String order
	) throws Exception {		
		// order is optional and arrives as null when omitted; index and size are required and
		// passed on unchanged.
		Page page = adminHandler().managerEntities(manager, index, size, order);
		return Result.success(page);
	}	
	
	@GetMapping("/manager/entity")
	public Result managerInfo(
		@RequestParam("manager") String manager,
		@RequestParam("entity") String entity
	) throws Exception {		
		// An overload of managerInfo by signature, mapped to /manager/entity; it returns the
		// handler's details for one entity of the given manager.
		AdminTrxManagerInfo.Entity object = adminHandler().managerEntity(manager, entity);		
		return Result.success(object);
	}	
	
	@GetMapping("/entity/replica")
	public Result entityReplica(
		@RequestParam("manager") String manager,
		@RequestParam("entity") String entity,
		@RequestParam("total") Integer total
	) throws Exception {
		List<String> sqls = adminHandler().entityReplica(manager, entity, total);
		return Result.success(sqls);
	}
	
	@GetMapping("/entity/grid")
	public Result entityGrid(
		@RequestParam("manager") String manager,
		@RequestParam("entity") String entity
	) throws Exception {
		String grid = adminHandler().entityGrid(manager, entity);
		return Result.success(grid);
	}	
	
	/*
	---------- SCHEDULER ----------
	- scheduler-groups
	- scheduler-triggers
	- scheduler-start
	- scheduler-stop
	- scheduler-running 
	- scheduler-metadata
	- scheduler-pause
	- scheduler-resume
	- scheduler-trigger
	- scheduler-delete
	- scheduler-add
	*/
	
	@GetMapping("/scheduler/groups")
	public Result schedulerGroups(
		@RequestParam("handler") String handler,
		@RequestParam(name = "isActive", required = false) Boolean isActive
	) throws Exception {
		// When isActive is omitted the handler receives TRUE; it gets false only if the caller
		// sends it explicitly.
		isActive = (isActive != null) ? isActive : Boolean.TRUE;
		List<JobGroupDto> groups = adminHandler().schedulerGroups(handler, isActive);
		return Result.success(groups);
	}
	
	@GetMapping("/scheduler/triggers") 
	public Result schedulerTriggers(
		@RequestParam("handler") String handler,
		@RequestParam(name = "isActive", required = false) Boolean isActive,
		@RequestParam(name = "groupId", required = false) List<String> groupIds		
	) throws Exception {
		isActive = (isActive != null) ? isActive : Boolean.TRUE;
		// groupId may repeat in the query, e.g. ?groupId=a&groupId=b gives [a, b]. When it is
		// absent, the handler receives null.
		List<JobGroupDto> groups = adminHandler().schedulerTriggers(handler, isActive, groupIds);
		return Result.success(groups);
	}
	
	@PostMapping("/scheduler/start")
	public Result schedulerStart(
		@RequestParam("handler") String handler	
	) throws Exception {
		boolean start = adminHandler().schedulerStart(handler);
		return Result.success(start);
	}
	
	@PostMapping("/scheduler/stop")
	public Result schedulerStop(
		@RequestParam("handler") String handler	
	) throws Exception {
		boolean stop = adminHandler().schedulerStop(handler);
		return Result.success(stop);
	}
	
	@GetMapping("/scheduler/running")
	public Result schedulerRunning(
		@RequestParam("handler") String handler	
	) throws Exception {
		boolean running = adminHandler().schedulerRunning(handler);
		return Result.success(running);
	}	
	
	@GetMapping("/scheduler/metadata")
	public Result schedulerMetadata(
		@RequestParam("handler") String handler	
	) throws Exception {
		// Three separate handler calls build one response: the metadata becomes the value, and the
		// running flag and the package set are added as info entries.
		MapStringObject metadata = adminHandler().schedulerMetadata(handler);
		boolean running = adminHandler().schedulerRunning(handler);
		Set<String> packages = adminHandler().schedulerPackages(handler);
		return Result
			.success(metadata)
			.setInfo("running", running)
			.setInfo("packages", packages);
	}	
	
	@PostMapping("/scheduler/pause")
	public Result schedulerPause(
		@RequestParam("handler") String handler,
		@RequestParam("triggerId") String triggerId			
	) throws Exception {
		// Pause, resume, trigger, delete and add share one shape: a handler and a trigger id in,
		// and the handler's JobTriggerDto for that trigger out.
		JobTriggerDto trigger = adminHandler().schedulerPause(handler, triggerId);
		return Result.success(trigger);
	}
	
	@PostMapping("/scheduler/resume")
	public Result schedulerResume(
		@RequestParam("handler") String handler,
		@RequestParam("triggerId") String triggerId			
	) throws Exception {
		JobTriggerDto trigger = adminHandler().schedulerResume(handler, triggerId);
		return Result.success(trigger);
	}
	
	@PostMapping("/scheduler/trigger")
	public Result schedulerTrigger(
		@RequestParam("handler") String handler,
		@RequestParam("triggerId") String triggerId			
	) throws Exception {
		JobTriggerDto trigger = adminHandler().schedulerTrigger(handler, triggerId);
		return Result.success(trigger);
	}
	
	@PostMapping("/scheduler/delete")
	public Result schedulerDelete(
		@RequestParam("handler") String handler,
		@RequestParam("triggerId") String triggerId			
	) throws Exception {
		JobTriggerDto trigger = adminHandler().schedulerDelete(handler, triggerId);
		return Result.success(trigger);
	}
	
	@PostMapping("/scheduler/add")
	public Result schedulerAdd(
		@RequestParam("handler") String handler,
		@RequestParam("triggerId") String triggerId			
	) throws Exception {
		JobTriggerDto trigger = adminHandler().schedulerAdd(handler, triggerId);
		return Result.success(trigger);
	}	
	
	/*
	---------- ABSTRACT ----------
	*/
	
	protected abstract AdminHandler adminHandler();
	
	/**
	 * Called only by the three POST cache endpoints to decode their bodies into CacheRequest.
	 */
	protected abstract DataMapper dataMapper();
	
}
