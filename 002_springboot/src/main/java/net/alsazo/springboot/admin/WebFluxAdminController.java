/*
 * Serves the admin REST endpoints for a reactive WebFlux application on top of
 * BaseAdminController. Most endpoints first resolve the caller's AdminRole through getAdminRole,
 * which asks the subclass-supplied webFluxSecurity for the current user, and then delegate to the
 * matching base-class method with that role. Endpoints that need a request body read it as bytes
 * through WebFluxHelper.onRequestBody and do their work inside flatMap, returning Mono<Result>;
 * the others return Result directly. The scheduler endpoints take the handler name that
 * HelperScheduler puts into its menu links as ?handler=.
 */
package net.alsazo.springboot.admin;

import java.util.Base64;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.crud.CrudAction;
import net.alsazo.springboot.helper.WebFluxHelper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.security.SecurityUser;
import net.alsazo.springboot.security.WebFluxSecurity;

import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

import reactor.core.publisher.Mono;

public abstract class WebFluxAdminController extends BaseAdminController {
		
	/**
	 * Supplied by the concrete controller; getAdminRole depends on it for every role lookup.
	 */
	protected abstract WebFluxSecurity webFluxSecurity();
	
	/**
	 * Resolves no role and only echoes the Authorization header back Base64-encoded in an
	 * Auth-Token response header; for example, a header value ab becomes YWI=. A missing header
	 * defaults to an empty string, and then no Auth-Token is set.
	 */
	@GetMapping("/check")
	public Result check(ServerHttpRequest serverHttpRequest, ServerHttpResponse serverHttpResponse) {
		String authorization = WebFluxHelper.getHeader(serverHttpRequest, HttpHeaders.AUTHORIZATION, "");
		if (!authorization.isEmpty()) {
			// getBytes uses the platform default charset, so any non-ASCII header text is encoded
			// according to that charset.
			String authToken = Base64.getEncoder().encodeToString(authorization.getBytes());
			serverHttpResponse.getHeaders().set("Auth-Token", authToken);
		}
		return Result.success();
	}
	
	@PostMapping("/reload")
	public Result reload(ServerHttpRequest serverHttpRequest, @RequestParam(value = "name")String name) throws Exception {
		// If no security user is found, the role lookup fails the request before reload runs.
		AdminRole role = getAdminRole(serverHttpRequest);
		return super.reload(role, name);
    }
    
    // This should always be behind security, please make sure
 	@GetMapping("/redis/flush/db")
 	public Result redisFlushDb(ServerHttpRequest serverHttpRequest, @RequestParam(value = "name")String name) {
 		// The GET and POST mappings share this path; only the POST form passes a code on to the
 		// base method.
 		AdminRole role = getAdminRole(serverHttpRequest);
 		return super.redisFlushDb(role, name);
 	}
 	
 	// This should always be behind security, please make sure
 	@PostMapping("/redis/flush/db")
 	public Result redisFlushDb(
 		ServerHttpRequest serverHttpRequest, 
 		@RequestParam(value = "name") String name, 
 		@RequestParam(value = "code") String code
 	) {
 		AdminRole role = getAdminRole(serverHttpRequest);
 		return super.redisFlushDb(role, name, code);
 	}

    // This should always be behind security, please make sure
 	@GetMapping("/redis/flush/all")
    public Result redisFlushAll(ServerHttpRequest serverHttpRequest, @RequestParam(value = "name")String name) {
    	// Same GET/POST split as the database flush, here delegating to redisFlushAll.
    	AdminRole role = getAdminRole(serverHttpRequest);
		return super.redisFlushAll(role, name);
    }
    
    // This should always be behind security, please make sure
 	@PostMapping("/redis/flush/all")
 	public Result redisFlushAll(
 		ServerHttpRequest serverHttpRequest, 
 		@RequestParam(value = "name") String name, 
 		@RequestParam(value = "code") String code
 	) {
 		AdminRole role = getAdminRole(serverHttpRequest);
 		return super.redisFlushAll(role, name, code);
 	}
    
    // Execute CRUD
	@PostMapping("/crud/{action}")
	public Mono<Result> crud(ServerHttpRequest serverHttpRequest, @PathVariable("action") String action) {
		// The role is resolved and checked before the body is subscribed, so a missing user or a
		// disallowed action fails without the body being read.
		AdminRole role = getAdminRole(serverHttpRequest);
		// The path segment is upper-cased to match the enum constant, so update maps to UPDATE; a
		// segment with no matching constant makes valueOf throw IllegalArgumentException.
		CrudAction crudAction = CrudAction.valueOf(action.toUpperCase());
		ErrorMessage.throwIf(!isCrudAllowed(role, crudAction), () -> ErrorMessage.Admin.USER_NOT_ALLOWED);
		return WebFluxHelper.onRequestBody(serverHttpRequest)
				.flatMap(bytes -> {
					// The crud call runs synchronously inside flatMap, and its Result is wrapped
					// with Mono.just.
					Result result = adminManager().crud(crudAction, bytes);
					return Mono.just(result);
				});
	}
	
	// Cache List Keys
	@PostMapping("/cache/keys")
	public Mono<Result> cacheKeys(ServerHttpRequest serverHttpRequest) {
		return WebFluxHelper.onRequestBody(serverHttpRequest)
				.flatMap(bytes -> {
					// The body is parsed as a CacheRequest; its index and size become the Page
					// that is passed to cacheKeys together with its info.
					CacheRequest creq = dataMapper().read(bytes, CacheRequest.class);
					Page page = adminManager().cacheKeys(creq.getInfo(), Page.of(creq.getIndex(), creq.getSize()));
					return Mono.just(Result.success(page));
				});
	}
	
	// Cache delete
	@PostMapping("/cache/delete")
	public Mono<Result> cacheDelete(ServerHttpRequest serverHttpRequest) {
		// Resolved when the handler method runs, not when the body arrives, so a role failure
		// surfaces before any body is read.
		AdminRole role = getAdminRole(serverHttpRequest);
		return WebFluxHelper.onRequestBody(serverHttpRequest)
				.flatMap(bytes -> {
					// The raw bytes go to the base class unparsed; decoding them is left to
					// cacheDelete.
					Result result = super.cacheDelete(role, bytes);
					return Mono.just(result);
				});
	}
	
	// Cache clear
	@PostMapping("/cache/clear")
	public Mono<Result> cacheClear(ServerHttpRequest serverHttpRequest) {
		// Same ordering as cacheDelete: the role is resolved first, then the body bytes are handed
		// over unparsed.
		AdminRole role = getAdminRole(serverHttpRequest);
		return WebFluxHelper.onRequestBody(serverHttpRequest)
				.flatMap(bytes -> {
					Result result = super.cacheClear(role, bytes);
					return Mono.just(result);
				});
	}
	
	// Grid
	@GetMapping("/grid")
	public Result grid(ServerHttpRequest serverHttpRequest, 
			@RequestParam(value = "name")String name, @RequestParam(value = "parent") String parent) {
		AdminRole role = getAdminRole(serverHttpRequest);
		return super.grid(role, name, parent);
	}
	
	// Audit
	@PostMapping("/audit/list")
	public Mono<Result> auditList(ServerHttpRequest serverHttpRequest, @RequestParam(value = "handler") String handler) {
		return WebFluxHelper.onRequestBody(serverHttpRequest)
				.flatMap(bytes -> {
					// The handler parameter selects the audit source in adminManager, and the body
					// bytes are passed through unparsed.
					Page page = adminManager().auditList(handler, bytes);
					return Mono.just(Result.success(page));
				});
	}
	
	// Kafka sender start
	@PostMapping("/kafka/sender/start")
	public Result kafkaSenderStart(ServerHttpRequest serverHttpRequest, 
			@RequestParam(value = "name") String name, @RequestParam(value = "senderId") String senderId) {
		// Every Kafka endpoint follows the same shape: resolve the role, then call the base method
		// with the client name and the target id.
		AdminRole role = getAdminRole(serverHttpRequest);
		return super.kafkaSenderStart(role, name, senderId);
	}
	
	// Kafka sender stop
	@PostMapping("/kafka/sender/stop")
	public Result kafkaSenderStop(ServerHttpRequest serverHttpRequest, 
			@RequestParam(value = "name") String name, @RequestParam(value = "senderId") String senderId) {
		AdminRole role = getAdminRole(serverHttpRequest);
		return super.kafkaSenderStop(role, name, senderId);
	}
	
	// Kafka container start
	@PostMapping("/kafka/container/start")
	public Result kafkaContainerStart(ServerHttpRequest serverHttpRequest, 
			@RequestParam(value = "name") String name, @RequestParam(value = "containerId") String containerId) {
		AdminRole role = getAdminRole(serverHttpRequest);
		return super.kafkaContainerStart(role, name, containerId);
	}

	
	// Kafka container stop
	@PostMapping("/kafka/container/stop")
	public Result kafkaContainerStop(ServerHttpRequest serverHttpRequest, 
			@RequestParam(value = "name") String name, @RequestParam(value = "containerId") String containerId) {
		AdminRole role = getAdminRole(serverHttpRequest);
		return super.kafkaContainerStop(role, name, containerId);
	}

	// Kafka delete consumer group
	@DeleteMapping("/kafka/consumer/group")
	public Result kafkaDeleteConsumerGroup(ServerHttpRequest serverHttpRequest, 
			@RequestParam(value = "name") String name, @RequestParam(value = "groupId") String groupId) throws Exception {
		// The delete endpoints use DELETE with query parameters and read no body.
		AdminRole role = getAdminRole(serverHttpRequest);
		return super.kafkaDeleteConsumerGroup(role, name, groupId);
	}
	
	// Kafka delete topic
	@DeleteMapping("/kafka/topic")
	public Result kafkaDeleteTopic(ServerHttpRequest serverHttpRequest, 
			@RequestParam(value = "name") String name, @RequestParam(value = "topic") String topic) throws Exception {
		AdminRole role = getAdminRole(serverHttpRequest);
		return super.kafkaDeleteTopic(role, name, topic);
	}
	
	// Scheduler start
	@PostMapping("/scheduler/start")
	public Result schedulerStart(ServerHttpRequest serverHttpRequest, 
			@RequestParam(value = "handler") String handler) throws Exception {
		// handler is the scheduler bean name, the same key found in the menu links HelperScheduler
		// builds, such as /scheduler?handler=main.
		AdminRole role = getAdminRole(serverHttpRequest);
		return super.schedulerStart(role, handler);
	}
	
	// Scheduler stop
	@PostMapping("/scheduler/stop")
	public Result schedulerStop(ServerHttpRequest serverHttpRequest, 
			@RequestParam(value = "handler") String handler) throws Exception {
		AdminRole role = getAdminRole(serverHttpRequest);
		return super.schedulerStop(role, handler);
	}
	
	// Scheduler reset locking
	@PostMapping("/scheduler/reset/locking")
	public Result schedulerResetLocking(ServerHttpRequest serverHttpRequest, 
			@RequestParam(value = "handler") String handler) throws Exception {
		AdminRole role = getAdminRole(serverHttpRequest);
		return super.schedulerResetLocking(role, handler);
	}
	
	// Scheduler reset running
	@PostMapping("/scheduler/reset/running")
	public Result schedulerResetRunning(ServerHttpRequest serverHttpRequest, 
			@RequestParam(value = "handler") String handler) throws Exception {
		AdminRole role = getAdminRole(serverHttpRequest);
		return super.schedulerResetRunning(role, handler);
	}
	
	// Scheduler pause
	@PostMapping("/scheduler/pause")
	public Result schedulerPause(ServerHttpRequest serverHttpRequest, 
			@RequestParam(value = "handler") String handler, @RequestParam(value = "triggerId") String triggerId) throws Exception {
		// Trigger-level operations add a triggerId alongside the handler name.
		AdminRole role = getAdminRole(serverHttpRequest);
		return super.schedulerPause(role, handler, triggerId);
	}
	
	// Scheduler resume
	@PostMapping("/scheduler/resume")
	public Result schedulerResume(ServerHttpRequest serverHttpRequest, 
			@RequestParam(value = "handler") String handler, @RequestParam(value = "triggerId") String triggerId) throws Exception {
		AdminRole role = getAdminRole(serverHttpRequest);
		return super.schedulerResume(role, handler, triggerId);
	}
	
	// Scheduler trigger
	@PostMapping("/scheduler/trigger")
	public Result schedulerTrigger(ServerHttpRequest serverHttpRequest, 
			@RequestParam(value = "handler") String handler, @RequestParam(value = "triggerId") String triggerId) throws Exception {
		AdminRole role = getAdminRole(serverHttpRequest);
		return super.schedulerTrigger(role, handler, triggerId);
	}
	
	// Scheduler delete
	@PostMapping("/scheduler/delete")
	public Result schedulerDelete(ServerHttpRequest serverHttpRequest, 
			@RequestParam(value = "handler") String handler, @RequestParam(value = "triggerId") String triggerId) throws Exception {
		AdminRole role = getAdminRole(serverHttpRequest);
		return super.schedulerDelete(role, handler, triggerId);
	}
	
	// Scheduler add
	@PostMapping("/scheduler/add")
	public Result schedulerAdd(ServerHttpRequest serverHttpRequest, 
			@RequestParam(value = "handler") String handler, @RequestParam(value = "triggerId") String triggerId) throws Exception {
		AdminRole role = getAdminRole(serverHttpRequest);
		return super.schedulerAdd(role, handler, triggerId);
	}

	/**
	 * Shared by every role-checked endpoint. The null check runs before user.getRole() is
	 * dereferenced, and adminManager then maps the user's role to an AdminRole.
	 */
	private AdminRole getAdminRole(ServerHttpRequest serverHttpRequest) {
		SecurityUser user = webFluxSecurity().getSecurityUser(serverHttpRequest);
		ErrorMessage.throwIf(null == user, () -> ErrorMessage.Admin.USER_NOT_FOUND);
		return adminManager().getAdminRole(user.getRole());
	}
	
}
