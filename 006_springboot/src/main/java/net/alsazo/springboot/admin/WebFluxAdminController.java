/*
 * Exposes the admin back end as WebFlux endpoints. Most methods forward request parameters, or the
 * request body, to the AdminHandler supplied by the subclass and wrap the outcome in a Result. A
 * concrete subclass must implement adminHandler and dataMapper. Endpoints that take a body join
 * the body's DataBuffers into one buffer and turn it into a byte array. They then either pass the
 * raw bytes on or read them into CacheRequest through the DataMapper. Cache, Redis, audit,
 * transaction manager, entity and scheduler operations all follow this delegate-and-wrap pattern,
 * while check builds its response itself.
 */
package net.alsazo.springboot.admin;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.alsazo.springboot.audit.AuditAccessible;
import net.alsazo.springboot.cache.CacheInfo;
import net.alsazo.springboot.crud.CrudAction;
import net.alsazo.springboot.crud.CrudResult;
import net.alsazo.springboot.job.dto.JobGroupDto;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.BeanInfo;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.RequestInfo;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.redis.RedisInfo;
import net.alsazo.springboot.util.WebFluxUtil;

import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

import reactor.core.publisher.Mono;

public abstract class WebFluxAdminController {
	
	@GetMapping("/check")
	public Result check(ServerHttpRequest request, ServerHttpResponse response) {
		// If the Authorization lookup finds nothing, the empty default applies: no Auth-Token
		// header is set and the call still succeeds.
		String authorization = WebFluxUtil.getHeader(response, "Authorization", "");
		if (!authorization.isEmpty()) {
			// String.getBytes here uses the platform default charset. For example, a value of ab
			// is encoded as YWI= in the Auth-Token header.
			String authToken = Base64.getEncoder().encodeToString(authorization.getBytes());
			response.getHeaders().set("Auth-Token", authToken);
		}
		return Result.success();
	}
	
	@GetMapping("/info")
	public Result info() {
		MapStringObject info = adminHandler().info();
		return Result.success(info);
	}
	
	@GetMapping("/beans")
	public Result beans(
		@ModelAttribute BeanInfo search,
		@ModelAttribute Page inPage,
		@RequestParam(value = "order", required = false) String order
	) {
		// Page and BeanInfo are both bound from query parameters. Only the page's index and size
		// are forwarded, together with the optional order string.
		Page page = adminHandler().beans(search, inPage.getIndex(), inPage.getSize(), order);
		return Result.success(page);
	}
	
	@GetMapping("/menus")
	public Result menus() {
		List<AdminMenu> menus = adminHandler().menus();
		return Result.success(menus);
	}
	
	@GetMapping("/grid")
	public Result grid(
		@RequestParam("name") String name,
		@RequestParam("parent") String parent
	) {
		// The handler takes parent before name, the reverse of the order of this method's
		// parameters.
		JsonNode grid = adminHandler().grid(parent, name);
		return Result.success(grid);
	}
	
	@PostMapping("/crud/{action}")
	public Mono<Result> crud(@PathVariable("action") String action, ServerHttpRequest request) throws Exception {
		// The body arrives as a stream of DataBuffers. join merges them into one buffer so the
		// whole payload can be handed on as a single byte array.
		return DataBufferUtils.join(request.getBody())
		.flatMap(dataBuffer -> {
			byte[] data = WebFluxUtil.getDataBufferAsBytes(dataBuffer);
			// The path segment is uppercased before Enum.valueOf, so /crud/abc and /crud/ABC both
			// look up the constant ABC. A segment matching no CrudAction constant throws
			// IllegalArgumentException inside flatMap, and the returned Mono ends with that error.
			CrudResult cres = adminHandler().crud(CrudAction.valueOf(action.toUpperCase()), data);
			Result result;
			// A non-null error takes precedence over the value. Info from the CrudResult is
			// attached in both cases.
			if (cres.getError() != null) {
				result = Result.error(cres.getError());
			} else {
				result = Result.success(cres.getValue());
			}
			if (cres.getInfo() != null) {
				result.setInfo(cres.getInfo());
			}
			return Mono.just(result);
		});
	}
	
	@GetMapping("/reload")
	public Result reload() {
		// The GET variant returns the set of names that adminHandler().reload() produces. The POST
		// variant below forwards one name and returns its boolean outcome.
		Set<String> reload = adminHandler().reload();
		return Result.success(reload);
	}
	
	@PostMapping("/reload")
	public Result reload(@RequestParam("name") String name) throws Exception {
		boolean ok = adminHandler().reload(name);
		return Result.success(ok);
	}
	
	/**
	 * Body shape shared by the cache keys, delete and clear endpoints, read from the request bytes
	 * by the DataMapper. Keys uses info, index and size; delete uses info and keys; clear uses
	 * only info. Fields an endpoint does not use may be left out of the body.
	 */
	private static class CacheRequest {
		
		private CacheInfo info;
		
		private Integer index;
		
		private Integer size;
		
		private List<String> keys;

		public void setInfo(CacheInfo info) {
			this.info = info;
		}

		public void setIndex(Integer index) {
			this.index = index;
		}

		public void setSize(Integer size) {
			this.size = size;
		}

		public void setKeys(List<String> keys) {
			this.keys = keys;
		}

		public CacheInfo getInfo() {
			return info;
		}

		public Integer getIndex() {
			return index;
		}

		public Integer getSize() {
			return size;
		}

		public List<String> getKeys() {
			return keys;
		}
		
	}
	
	@GetMapping("/cache/info")
	public Result cacheInfo(
		@RequestParam("type") String type,
		@RequestParam(value = "handler", required = false) String handler
    ) {
		// The type parameter selects the payload. single lists all single-cache infos, group
		// returns the info for one named handler, and any other value succeeds with no data. The
		// type is echoed in the result info only for the first two.
		if ("single".equals(type)) {
			Collection<CacheInfo> infos = adminHandler().cacheSingleInfos();
			return Result.success(infos)
			.setInfo("type", type);
		}
		if ("group".equals(type)) {
			// Assert.hasLength rejects both a missing and an empty handler parameter with
			// IllegalArgumentException.
			Assert.hasLength(handler, "handler is required");
			CacheInfo info = adminHandler().cacheGroupInfo(handler);
			return Result.success(info)
			.setInfo("type", type);
		}
		return Result.success();
	}
	
	@PostMapping("/cache/keys")
	public Mono<Result> cacheKeys(ServerHttpRequest request) throws Exception {
		return DataBufferUtils.join(request.getBody())
		.flatMap(dataBuffer -> {
			byte[] data = WebFluxUtil.getDataBufferAsBytes(dataBuffer);
    		CacheRequest creq = dataMapper().read(data, CacheRequest.class);
			// Paging values come from the JSON body here, not from query parameters, and are
			// forwarded as read. A field omitted from the body is null.
			Page page = adminHandler().cacheKeys(creq.getInfo(), creq.getIndex(), creq.getSize());
			return Mono.just(Result.success(page));
		});
		
	}
	
	@PostMapping("/cache/delete")
	public Mono<Result> cacheDelete(ServerHttpRequest request) throws Exception {
		return DataBufferUtils.join(request.getBody())
		.flatMap(dataBuffer -> {
			byte[] data = WebFluxUtil.getDataBufferAsBytes(dataBuffer);
    		CacheRequest creq = dataMapper().read(data, CacheRequest.class);
			// Only the keys listed in the body are passed for deletion, together with the cache
			// info. The response carries no data.
			adminHandler().cacheDeleteKeys(creq.getInfo(), creq.getKeys());
			return Mono.just(Result.success());
		});
		
	}
	
	@PostMapping("/cache/clear")
	public Mono<Result> cacheClear(ServerHttpRequest request) throws Exception {
		return DataBufferUtils.join(request.getBody())
		.flatMap(dataBuffer -> {
			byte[] data = WebFluxUtil.getDataBufferAsBytes(dataBuffer);
    		CacheRequest creq = dataMapper().read(data, CacheRequest.class);
			adminHandler().cacheClear(creq.getInfo());
			return Mono.just(Result.success());
		});
		
	}
	
	@GetMapping("/redis/infos")
	public Result redisInfos() {
		Collection<RedisInfo> infos = adminHandler().redisInfos();
		return Result.success(infos);
	}
	
	@GetMapping("/redis/properties")
	public Result redisProperties(@RequestParam("name") String name) {
		Properties properties = adminHandler().redisProperties(name);
		return Result.success(properties);
	}
	
	@GetMapping("/redis/flush/db")
	public Result redisFlushDb(@RequestParam("name") String name) {
		// Flushing takes two calls. This GET returns the code that redisPreFlushDb produces for
		// the named instance. The POST on the same path passes a name and a code on to
		// redisFlushDb.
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
	public Result redisFlushAll(@RequestParam("name") String name) {
		// Same two-call pattern as the database flush, using the flush-all pair of handler
		// methods.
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
	
	@GetMapping("/audit/info")
	public Result auditFields(
		@RequestParam("handler") String handler, 
		@RequestParam("type") String type,
		@RequestParam("manager") String manager
	) throws Exception {
		// The handler receives manager before type, unlike the order of this method's request
		// parameters.
		AuditAccessible.AuditMember member = adminHandler().auditInfo(handler, manager, type);
		return Result.success(member);
	}
	
	@PostMapping("/audit/list")
	public Mono<Result> auditList(@RequestParam("handler") String handler, ServerHttpRequest request) throws Exception {
		return DataBufferUtils.join(request.getBody())
		.flatMap(dataBuffer -> {
			byte[] data = WebFluxUtil.getDataBufferAsBytes(dataBuffer);
			// The body is passed on unparsed as raw bytes, together with the handler name taken
			// from the query.
			Page page = adminHandler().auditList(handler, data);
			return Mono.just(Result.success(page));
		});
	}
	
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
		@ModelAttribute AdminTrxManagerInfo.Entity search,
		@ModelAttribute Page inPage,
		@RequestParam(value = "order", required = false) String order
	) throws Exception {
		Page page = adminHandler().managerEntities(manager, search, inPage.getIndex(), inPage.getSize(), order);
		return Result.success(page);
	}
	
	/**
	 * Shares the Java name managerInfo with the /manager/info endpoint, but it is a separate
	 * overload mapped to /manager/entity that returns one entity.
	 */
	@GetMapping("/manager/entity")
	public Result managerInfo(
		@RequestParam("manager") String manager,
		@RequestParam("entity") String entity
	) throws Exception {
		AdminTrxManagerInfo.Entity object = adminHandler().managerEntity(manager, entity);
		return Result.success(object);
	}
	
	@GetMapping("/entity/replica")
	public Result entityReplica(
		@RequestParam("manager") String manager,
		@RequestParam("entity") String entity,
		@RequestParam("total") Integer total
	) throws Exception {
		// total is a required parameter and is forwarded unchanged. The handler's list of strings
		// becomes the payload.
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
	
	@GetMapping("/scheduler/groups")
	public Result schedulerGroups(
		@RequestParam("handler") String handler,
		@RequestParam(name = "isActive", required = false) Boolean isActive
	) throws Exception {
		// An omitted isActive is treated as true before the call is delegated.
		isActive = isActive != null ? isActive : true;
		List<JobGroupDto> groups = adminHandler().schedulerGroups(handler, isActive);
		return Result.success(groups);
	}
	
	@GetMapping("/scheduler/triggers")
	public Result schedulerTriggers(
		@RequestParam("handler") String handler,
		@RequestParam(name = "isActive", required = false) Boolean isActive,
		@RequestParam(name = "groupId", required = false) List<String> groupIds
	) throws Exception {
		isActive = isActive != null ? isActive : true;
		// groupId may repeat in the query to build the list. When it is absent, groupIds is null
		// and is passed on as is, while isActive defaults to true as in groups.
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
		// One response is built from three separate handler calls, each resolving the handler by
		// name again. The metadata becomes the payload, and the running flag and the package set
		// are added as result info.
		MapStringObject metadata = adminHandler().schedulerMetadata(handler);
		boolean running = adminHandler().schedulerRunning(handler);
		Set<String> packages = adminHandler().schedulerPackages(handler);
		return Result.success(metadata)
		.setInfo("running", running)
		.setInfo("packages", packages);
	}
	
	@PostMapping("/scheduler/pause")
	public Result schedulerPause(
		@RequestParam("handler") String handler,
		@RequestParam("triggerId") String triggerId
	) throws Exception {
		// Pause, resume, trigger, delete and add all take a handler and a trigger id and return
		// whatever JobTriggerDto the handler reports.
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
	
	@GetMapping("/request/list")
	public Result requestList(
		@ModelAttribute RequestInfo.Search search,
		@RequestParam("index") Integer index,
		@RequestParam("size") Integer size,
		@RequestParam(value = "order", required = false) String order
	) {
		// Unlike beans, index and size are separate required query parameters here, while search
		// is bound from the remaining query parameters.
		Page page = adminHandler().requestList(search, index, size, order);
		return Result.success(page);
	}
	
	/**
	 * Called afresh in every endpoint; the subclass decides which AdminHandler backs this
	 * controller.
	 */
	protected abstract AdminHandler adminHandler();
	/**
	 * Used here only to read CacheRequest bodies in the cache endpoints.
	 */
	protected abstract DataMapper dataMapper();
}
