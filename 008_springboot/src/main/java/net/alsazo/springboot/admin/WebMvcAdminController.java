/*
 * Abstract Spring MVC controller that exposes the admin endpoints and turns each HTTP request into
 * a call to BaseAdminController or to adminManager. Most endpoints first call getAdminRole, which
 * looks up the caller through the subclass's webMvcSecurity and maps that user's role to an
 * AdminRole; a request with no user fails there. The role is then passed into the base method, and
 * the crud endpoint also checks the role's grid actions in this class. cacheKeys and auditList
 * read the body and call adminManager without looking up a role. Redis flushes use two requests on
 * the same path, told apart by HTTP method and by the extra code parameter.
 */
package net.alsazo.springboot.admin;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.crud.CrudAction;
import net.alsazo.springboot.helper.WebMvcHelper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.security.SecurityUser;
import net.alsazo.springboot.security.WebMvcSecurity;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

public abstract class WebMvcAdminController extends BaseAdminController {

	// Web Security
	protected abstract WebMvcSecurity webMvcSecurity();
	// Check
	@GetMapping("/check")
	public Result check(final HttpServletRequest request, final HttpServletResponse response) {
		// A missing Authorization header reads as "", and then no Auth-Token header is set.
		final String authorization = WebMvcHelper.getHeader(request, "Authorization", "");
		if (!authorization.isEmpty()) {
			// The raw header value, in the platform default charset, is Base64 encoded and
			// returned as Auth-Token.
			String authToken = Base64.getEncoder().encodeToString(authorization.getBytes());
			response.setHeader("Auth-Token", authToken);
		}
		return Result.success();
	}
	
	// Re-Load
	@SuppressWarnings("rawtypes")
	@PostMapping("/reload")
	public Result reload(
		final HttpServletRequest httpServletRequest,
		@RequestParam("name") final String name
	) throws Exception {
		// Role lookup runs before any reload work, so a request with no user is rejected first.
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.reload(role, name);
	}
		
	// Redis Flush Database Step 1
	@GetMapping("/redis/flush/db")
	public Result redisFlushDb(
		final HttpServletRequest httpServletRequest,
		@RequestParam("name") final String name
	) {
		// First of two flush-DB calls; the POST overload on the same path adds the code parameter.
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.redisFlushDb(role, name);
	}
		
	// Redis Flush Database Step 2
	@PostMapping("/redis/flush/db")
	public Result redisFlushDb(
		final HttpServletRequest httpServletRequest,
		@RequestParam("name") final String name,
		@RequestParam("code") final String code
	) {
		// Second flush-DB call; name and code come from the request parameters and are passed to
		// the base method with the role.
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.redisFlushDb(role, name, code);
	}
		
	// Redis Flush All Step 1
	@GetMapping("/redis/flush/all")
	public Result redisFlushAll(
		final HttpServletRequest httpServletRequest,
		@RequestParam("name") final String name
	) {
		// First of two flush-all calls; the POST overload below completes it with a code.
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.redisFlushAll(role, name);
	}
		
	// Redis Flush All Step 2
	@PostMapping("/redis/flush/all")
	public Result redisFlushAll(
		final HttpServletRequest httpServletRequest,
		@RequestParam("name") final String name,
		@RequestParam("code") final String code
	) {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.redisFlushAll(role, name, code);
	}
		
	// Crud
	@PostMapping("/crud/{action}")
	public Result crud(final HttpServletRequest httpServletRequest, @PathVariable("action") final String action) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		// The path segment is upper-cased before valueOf, so "save" maps to SAVE; a name that
		// matches no CrudAction makes valueOf throw.
		final CrudAction crudAction = CrudAction.valueOf(action.toUpperCase());
		// The permission check runs before the body is read, so a refused request never reads its
		// body.
		ErrorMessage.throwIf(!isCrudAllowed(role, crudAction), ErrorMessage.Admin.USER_NOT_ALLOWED);
		final byte[] data = WebMvcHelper.getBodyAsBytes(httpServletRequest);
		return adminManager().crud(crudAction, data);
	}
	// Reads pass. A data change needs its action among the role's grid actions, role-wide or of any
	// grid: SAVE counts as CREATE or UPDATE, DELETES as DELETE.
	private static boolean isCrudAllowed(final AdminRole role, final CrudAction action) {
		// Example: role actions ["CREATE"] plus one grid item granting ["UPDATE"] give {CREATE,
		// UPDATE}; SAVE then passes, while DELETE and DELETES are refused. Null item maps and null
		// sets are skipped.
		final Set<String> granted = new HashSet<>(role.getGrid().getActions());
		for (Map<String, StringSet> items : role.getGrid().getItems().values()) {
			if (items != null) {
				items.values().stream().filter(Objects::nonNull).forEach(granted::addAll);
			}
		}
		if (action == CrudAction.SAVE) {
			return granted.contains("CREATE") || granted.contains("UPDATE");
		} else if (action == CrudAction.DELETES) {
			return granted.contains("DELETE");
		} else if (action == CrudAction.CREATE || action == CrudAction.UPDATE || action == CrudAction.DELETE) {
			return granted.contains(action.name());
		}
		// Any action other than the five checked above is allowed for every role.
		return true;
	}
		
	// Cache Keys
	@PostMapping("/cache/keys")
	public Result cacheKeys(final HttpServletRequest httpServletRequest) throws Exception {
		final byte[] data = WebMvcHelper.getBodyAsBytes(httpServletRequest);
		// The body must parse as CacheRequest; its index and size build the page passed with its
		// info.
		final CacheRequest request = dataMapper().read(data, CacheRequest.class);
		final Page page = adminManager().cacheKeys(
			request.getInfo(),
			Page.of(request.getIndex(), request.getSize())
		);
		return Result.success(page);
	}
		
	// Cache Delete
	@PostMapping("/cache/delete")
	public Result cacheDelete(final HttpServletRequest httpServletRequest) throws Exception {
		// The body is passed unparsed to the base method with the role.
		final AdminRole role = getAdminRole(httpServletRequest);
		final byte[] data = WebMvcHelper.getBodyAsBytes(httpServletRequest);
		return super.cacheDelete(role, data);
	}
		
	// Cache Clear
	@PostMapping("/cache/clear")
	public Result cacheClear(final HttpServletRequest httpServletRequest) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		final byte[] data = WebMvcHelper.getBodyAsBytes(httpServletRequest);
		return super.cacheClear(role, data);
	}
	
	// Grid
	@GetMapping("/grid")
	public Result grid(
		final HttpServletRequest httpServletRequest,
		@RequestParam("name") final String name,
		@RequestParam("parent") final String parent
	) {
		// Name and parent are both required request parameters for the grid lookup.
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.grid(role, name, parent);
	}
	
	// Audit
	@PostMapping("/audit/list")
	public Result auditList(
		final HttpServletRequest httpServletRequest, 
		@RequestParam("handler") final String handler
	) throws Exception {
		// The handler parameter and the raw body go to adminManager, which returns the audit page.
		final byte[] data = WebMvcHelper.getBodyAsBytes(httpServletRequest);
		final Page page = adminManager().auditList(handler, data);
		return Result.success(page);
	}
		
	// Kafka Send Start
	@PostMapping("/kafka/sender/start")
	public Result kafkaSenderStart(
		final HttpServletRequest httpServletRequest, 
		@RequestParam("name") final String name,
		@RequestParam("topic") final String topic
	) {
		// Name and topic identify the sender to start; the base method receives the caller's role
		// with them.
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.kafkaSenderStart(role, name, topic);
	}
		
	// Kafka Send Stop
	@PostMapping("/kafka/sender/stop")
	public Result kafkaSenderStop(
		final HttpServletRequest httpServletRequest, 
		@RequestParam("name") final String name,
		@RequestParam("topic") final String topic
	) {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.kafkaSenderStop(role, name, topic);
	}
		
	// Kafka Container Start
	@PostMapping("/kafka/container/start")
	public Result kafkaContainerStart(
		final HttpServletRequest httpServletRequest, 
		@RequestParam("name") final String name,
		@RequestParam("containerId") final String containerId
	) {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.kafkaContainerStart(role, name, containerId);
	}
		
	// Kafka Container Stop
	@PostMapping("/kafka/container/stop")
	public Result kafkaContainerStop(
		final HttpServletRequest httpServletRequest, 
		@RequestParam("name") final String name,
		@RequestParam("containerId") final String containerId
	) {
		// Name and containerId identify the listener container to stop.
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.kafkaContainerStop(role, name, containerId);
	}
		
	// Kafka Delete Consumer Group
	@DeleteMapping("/kafka/consumer/group")
	public Result kafkaDeleteConsumerGroup(
		final HttpServletRequest httpServletRequest,
		@RequestParam("name") final String name,
		@RequestParam("groupId") final String groupId
	) throws Exception {
		// Mapped to HTTP DELETE; name and groupId identify the consumer group to remove.
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.kafkaDeleteConsumerGroup(role, name, groupId);
	}
	
	// Scheduler Start
	@PostMapping("/scheduler/start")
	public Result schedulerStart(
		final HttpServletRequest httpServletRequest, 
		@RequestParam("handler") final String handler
	) throws Exception {
		// The handler parameter names the scheduler handler the operation targets.
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.schedulerStart(role, handler);
	}
		
	// Scheduler Stop
	@PostMapping("/scheduler/stop")
	public Result schedulerStop(
		final HttpServletRequest httpServletRequest, 
		@RequestParam("handler") final String handler
	) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.schedulerStop(role, handler);
	}
		
	// Scheduler Reset Locking
	@PostMapping("/scheduler/reset/locking")
	public Result schedulerResetLocking(
		final HttpServletRequest httpServletRequest, 
		@RequestParam("handler") final String handler
	) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.schedulerResetLocking(role, handler);	
	}
		
	// Scheduler Reset Running
	@PostMapping("/scheduler/reset/running")
	public Result schedulerResetRunning(
		final HttpServletRequest httpServletRequest, 
		@RequestParam("handler") final String handler
	) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.schedulerResetRunning(role, handler);
	}
		
	// Scheduler Pause Trigger
	@PostMapping("/scheduler/pause")
	public Result schedulerPause(
		final HttpServletRequest httpServletRequest, 
		@RequestParam(value = "handler") final String handler,
		@RequestParam(value = "triggerId") final String triggerId
	) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		// The trigger named by triggerId on the chosen handler is passed on with the role to
		// pause.
		return super.schedulerPause(role, handler, triggerId);
	}
		
	// Scheduler Resume Trigger
	@PostMapping("/scheduler/resume")
	public Result schedulerResume(
		final HttpServletRequest httpServletRequest, 
		@RequestParam(value = "handler") final String handler,
		@RequestParam(value = "triggerId") final String triggerId
	) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		return super.schedulerResume(role, handler, triggerId);
	}
		
	// Scheduler Trigger
	@PostMapping("/scheduler/trigger")
	public Result schedulerTrigger(
		final HttpServletRequest httpServletRequest, 
		@RequestParam(value = "handler") final String handler,
		@RequestParam(value = "triggerId") final String triggerId
	) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		return  super.schedulerTrigger(role, handler, triggerId);
	}
		
	// Scheduler Delete Trigger
	@PostMapping("/scheduler/delete")
	public Result schedulerDelete(
		final HttpServletRequest httpServletRequest, 
		@RequestParam(value = "handler") final String handler,
		@RequestParam(value = "triggerId") final String triggerId
	) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		return  super.schedulerDelete(role, handler, triggerId);
	}
		
	// Scheduler Add Trigger
	@PostMapping("/scheduler/add")
	public Result schedulerAdd(
		final HttpServletRequest httpServletRequest, 
		@RequestParam(value = "handler") final String handler,
		@RequestParam(value = "triggerId") final String triggerId
	) throws Exception {
		final AdminRole role = getAdminRole(httpServletRequest);
		// The same handler and triggerId pair as the other trigger calls is passed on to add.
		return  super.schedulerAdd(role, handler, triggerId);
	}
	
	private AdminRole getAdminRole(final HttpServletRequest httpServletRequest) {
		final SecurityUser user = webMvcSecurity().getSecurityUser(httpServletRequest);
		// A request with no security user throws USER_NOT_FOUND; otherwise the user's role name is
		// mapped to an AdminRole by adminManager.
		ErrorMessage.throwIf(null == user, ErrorMessage.Admin.USER_NOT_FOUND);
		return adminManager().getAdminRole(user.getRole());
	}
	
}
