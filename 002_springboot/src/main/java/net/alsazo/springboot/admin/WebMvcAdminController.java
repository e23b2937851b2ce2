/*
 * Exposes the admin API as Spring MVC endpoints: reload, Redis flush, CRUD, cache, grid, audit,
 * Kafka and scheduler operations. Most handlers first turn the caller into an AdminRole through
 * the subclass's WebMvcSecurity, which throws when no user is found, and then delegate to the
 * superclass method of the same name with that role. check, cacheKeys and auditList resolve no
 * role. crud makes its own permission check before calling adminManager. Concrete subclasses only
 * need to supply webMvcSecurity; adminManager and dataMapper are inherited.
 */
package net.alsazo.springboot.admin;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Base64;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.crud.CrudAction;
import net.alsazo.springboot.helper.WebMvcHelper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.security.SecurityUser;
import net.alsazo.springboot.security.WebMvcSecurity;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

public abstract class WebMvcAdminController extends BaseAdminController {
	
	/**
	 * Consulted on every getAdminRole call to map the servlet request to a SecurityUser.
	 */
	protected abstract WebMvcSecurity webMvcSecurity();
	
	// ===============================================================================================================

	@GetMapping("/check")
	public Result check(HttpServletRequest request, HttpServletResponse response) {
		// Reads the literal "Authorization" header, not any configured header key. When the header
		// is present, its bytes in the platform default charset are Base64-encoded into
		// Auth-Token; for example, "abc" becomes "YWJj".
		String authorization = WebMvcHelper.getHeader(request, "Authorization", "");
		if (!authorization.isEmpty()) {
			String authToken = Base64.getEncoder().encodeToString(authorization.getBytes());
			response.setHeader("Auth-Token", authToken);
		}
		// Succeeds whether or not the header was present.
		return Result.success();
	}
	
	// ===============================================================================================================
	
	@PostMapping("/reload")
	public Result reload(
			final HttpServletRequest httpServletRequest, 
			@RequestParam("name") final String name
	) throws Exception {
		// The role is resolved before delegating, so a request without a known user fails here
		// with USER_NOT_FOUND.
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.reload(role, name);
	}
	
	// ===============================================================================================================
	
	@GetMapping("/redis/flush/db")
	public Result redisFlushDb(
			final HttpServletRequest httpServletRequest,
			@RequestParam("name") final String name
	) {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.redisFlushDb(role, name);
	}
	
	@PostMapping("/redis/flush/db")
	public Result redisFlushDb(
			final HttpServletRequest httpServletRequest,
			@RequestParam("name") final String name, 
			@RequestParam("code") final String code
	) {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.redisFlushDb(role, name, code);
	}
	
	/**
	 * Same GET/POST pairing as the database flush, applied to flushing everything.
	 */
	@GetMapping("/redis/flush/all")
	public Result redisFlushAll(
			final HttpServletRequest httpServletRequest,
			@RequestParam("name") final String name
	) {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.redisFlushAll(role, name);
	}
	
	@PostMapping("/redis/flush/all")
	public Result redisFlushAll(
			final HttpServletRequest httpServletRequest,
			@RequestParam("name") final String name, 
			@RequestParam("code") final String code
	) {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.redisFlushAll(role, name, code);
	}
	
	// ===============================================================================================================
	
	@PostMapping("/crud/{action}")
	public Result crud(
			final HttpServletRequest httpServletRequest,
			@PathVariable("action") final String action
	) throws Exception{
		final AdminRole role = getAdminRole(httpServletRequest);
		// The path segment is upper-cased with the default locale and looked up as an enum
		// constant. For example, "create" is looked up as CREATE, and a name with no matching
		// constant makes valueOf throw IllegalArgumentException.
		final CrudAction crudAction = CrudAction.valueOf(action.toUpperCase());
		// Permission is checked before the body is read, so a refused call never consumes the
		// request body.
		ErrorMessage.throwIf(!isCrudAllowed(role, crudAction), () -> ErrorMessage.Admin.USER_NOT_ALLOWED);
		final byte[] data = WebMvcHelper.getBodyAsBytes(httpServletRequest);
		// Unlike the other role-guarded handlers, this calls adminManager directly with the raw
		// body bytes.
		return adminManager().crud(crudAction, data);
	}
	
	// ===============================================================================================================
	
	@PostMapping("/cache/keys")
	public Result cacheKeys(final HttpServletRequest httpServletRequest) throws Exception {
		// Resolves no role. The body is deserialized into a CacheRequest whose index and size
		// become the Page passed to cacheKeys.
		final byte[] data		= WebMvcHelper.getBodyAsBytes(httpServletRequest);
		final CacheRequest req	= dataMapper().read(data, CacheRequest.class);
		final Page page			= adminManager().cacheKeys(req.getInfo(), Page.of(req.getIndex(), req.getSize()));
		return Result.success(page);
	}
	
	@PostMapping("/cache/delete")
	public Result cacheDelete(final HttpServletRequest httpServletRequest) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		final byte[] data	= WebMvcHelper.getBodyAsBytes(httpServletRequest);
		// Delete and clear pass the undecoded body bytes to the superclass together with the role.
		return super.cacheDelete(role, data);
	}
	
	@PostMapping("/cache/clear")
	public Result cacheClear(final HttpServletRequest httpServletRequest) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		final byte[] data	= WebMvcHelper.getBodyAsBytes(httpServletRequest);
		return super.cacheClear(role, data);
	}
	
	// ===============================================================================================================

	@GetMapping("/grid")
	public Result grid(
			final HttpServletRequest httpServletRequest,
			@RequestParam("name") final String name, 
			@RequestParam("parent") final String parent
	) {
		// Both parameters are required by @RequestParam's default, so Spring rejects the call with
		// 400 before this runs if either is missing.
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.grid(role, name, parent);
	}
	
	// ===============================================================================================================
	
	@PostMapping("/audit/list")
	public Result auditList(
			final HttpServletRequest httpServletRequest,
			@RequestParam("handler") final String handler
	) throws Exception {
		// Resolves no role. The body is handed over raw, and the handler name picks the audit
		// source.
		final byte[] data = WebMvcHelper.getBodyAsBytes(httpServletRequest);
		final Page page = adminManager().auditList(handler, data);
		return Result.success(page);
	}
	
	// ===============================================================================================================
	
	@PostMapping("/kafka/sender/start")
	public Result kafkaSenderStart(
			final HttpServletRequest httpServletRequest,
			@RequestParam("name") final String name, 
			@RequestParam("senderId") final String senderId
	) {
		// The Kafka sender and container endpoints each take the configuration name plus the id of
		// the sender or container to start or stop.
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.kafkaSenderStart(role, name, senderId);
	}
	
	@PostMapping("/kafka/sender/stop")
	public Result kafkaSenderStop(
			final HttpServletRequest httpServletRequest,
			@RequestParam("name") final String name, 
			@RequestParam("senderId") final String senderId
	) {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.kafkaSenderStop(role, name, senderId);
	}
	
	@PostMapping("/kafka/container/start")
	public Result kafkaContainerStart(
			final HttpServletRequest httpServletRequest,
			@RequestParam("name") final String name, 
			@RequestParam("containerId") final String containerId
	) {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.kafkaContainerStart(role, name, containerId);
	}
	
	@PostMapping("/kafka/container/stop")
	public Result kafkaContainerStop(
			final HttpServletRequest httpServletRequest,
			@RequestParam("name") final String name, 
			@RequestParam("containerId") final String containerId
	) {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.kafkaContainerStop(role, name, containerId);
	}
	
	/**
	 * Deletion endpoints use HTTP DELETE, with the target group or topic passed as a query
	 * parameter.
	 */
	@DeleteMapping("/kafka/consumer/group")
	public Result kafkaDeleteConsumerGroup(
			final HttpServletRequest httpServletRequest,
			@RequestParam("name") final String name, 
			@RequestParam("groupId") final String groupId
	) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.kafkaDeleteConsumerGroup(role, name, groupId);
	}
	
	@DeleteMapping("/kafka/topic")
	public Result kafkaDeleteTopic(
			final HttpServletRequest httpServletRequest,
			@RequestParam("name") final String name, 
			@RequestParam("topic") final String topic
	) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.kafkaDeleteTopic(role, name, topic);
	}
	
	// ===============================================================================================================
	
	@PostMapping("/scheduler/start")
	public Result schedulerStart(
			final HttpServletRequest httpServletRequest,
			@RequestParam("handler") final String handler
	) throws Exception {
		// Every scheduler endpoint names its handler. Start, stop and the two resets act on the
		// whole handler, while pause, resume, trigger, delete and add also require a triggerId.
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.schedulerStart(role, handler);
	}
	
	@PostMapping("/scheduler/stop")
	public Result schedulerStop(
			final HttpServletRequest httpServletRequest,
			@RequestParam("handler") final String handler
	) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.schedulerStop(role, handler);
	}
	
	@PostMapping("/scheduler/reset/locking")
	public Result schedulerResetLocking(
			final HttpServletRequest httpServletRequest,
			@RequestParam("handler") final String handler
	) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.schedulerResetLocking(role, handler);
	}
	
	@PostMapping("/scheduler/reset/running")
	public Result schedulerResetRunning(
			final HttpServletRequest httpServletRequest,
			@RequestParam("handler") final String handler
	) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.schedulerResetRunning(role, handler);
	}
	
	@PostMapping("/scheduler/pause")
	public Result schedulerPause(
			final HttpServletRequest httpServletRequest,
			@RequestParam("handler") final String handler, 
			@RequestParam("triggerId") final String triggerId
	) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.schedulerPause(role, handler, triggerId);
	}
	
	@PostMapping("/scheduler/resume")
	public Result schedulerResume(
			final HttpServletRequest httpServletRequest,
			@RequestParam("handler") final String handler, 
			@RequestParam("triggerId") final String triggerId
	) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.schedulerResume(role, handler, triggerId);
	}
	
	@PostMapping("/scheduler/trigger")
	public Result schedulerTrigger(
			final HttpServletRequest httpServletRequest,
			@RequestParam("handler") final String handler, 
			@RequestParam("triggerId") final String triggerId
	) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.schedulerTrigger(role, handler, triggerId);
	}
	
	@PostMapping("/scheduler/delete")
	public Result schedulerDelete(
			final HttpServletRequest httpServletRequest,
			@RequestParam("handler") final String handler, 
			@RequestParam("triggerId") final String triggerId
	) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.schedulerDelete(role, handler, triggerId);
	}
	
	@PostMapping("/scheduler/add")
	public Result schedulerAdd(
			final HttpServletRequest httpServletRequest,
			@RequestParam("handler") final String handler, 
			@RequestParam("triggerId") final String triggerId
	) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.schedulerAdd(role, handler, triggerId);
	}

	// ===============================================================================================================
	
	private AdminRole getAdminRole(final HttpServletRequest httpServletRequest) {
		// The user comes from the subclass's security. A null user throws USER_NOT_FOUND before
		// getRole is dereferenced, and the role string is then mapped to an AdminRole by
		// adminManager.
		final SecurityUser user = webMvcSecurity().getSecurityUser(httpServletRequest);
		ErrorMessage.throwIf(null == user, () -> ErrorMessage.Admin.USER_NOT_FOUND);
		return adminManager().getAdminRole(user.getRole());
	}
	
}
