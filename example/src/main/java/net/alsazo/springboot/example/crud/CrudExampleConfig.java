/*
 * Serves generic CRUD over DemoBook under /crud. A resource function maps three names to new
 * CrudProperties for each request, and a permission checks the action set held in those
 * properties. Two grid handlers differ only in Redis storage, and two database audit handlers are
 * fed by an entity post-listener. CrudController passes its routes to the base controller's
 * helpers with this handler, permission and task handler. GridAuditController picks the memory or
 * Redis grid, or the single or multi audit handler, from a request value. CrudAdvice covers both
 * controllers.
 */
package net.alsazo.springboot.example.crud;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.servlet.http.HttpServletRequest;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.advice.WebMvcAdvice;
import net.alsazo.springboot.annotation.Audit;
import net.alsazo.springboot.audit.AuditHandler;
import net.alsazo.springboot.audit.AuditRequest;
import net.alsazo.springboot.audit.DatabaseAuditProperties;
import net.alsazo.springboot.audit.DatabaseMultiAuditHandler;
import net.alsazo.springboot.audit.DatabaseSingleAuditHandler;
import net.alsazo.springboot.crud.CrudAction;
import net.alsazo.springboot.crud.CrudHandler;
import net.alsazo.springboot.crud.CrudHandlerImpl;
import net.alsazo.springboot.crud.CrudInput;
import net.alsazo.springboot.crud.CrudPermission;
import net.alsazo.springboot.crud.CrudProperties;
import net.alsazo.springboot.crud.CrudResource;
import net.alsazo.springboot.crud.WebMvcCrudController;
import net.alsazo.springboot.entity.EntityPostListener;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.grid.GridHandler;
import net.alsazo.springboot.grid.GridHandlerImpl;
import net.alsazo.springboot.grid.GridParent;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.message.ResourceBundleMessageHandler;
import net.alsazo.springboot.object.Option;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StorageKeyParam;
import net.alsazo.springboot.task.TaskHandler;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver;

/**
 * Generic CRUD of the example over HTTP on DemoBook (names "book", "book_native" with
 * native SQL, "book_ro" read only), grid templates from classpath grid/ (in memory and in Redis),
 * and the audit trail in one table (DatabaseSingleAuditHandler) and per entity
 * (DatabaseMultiAuditHandler). The audit identifier comes from crud.properties.
 */
@Configuration
@PropertySource("classpath:crud.properties")
public class CrudExampleConfig {

	/**
	 * The actions added to the properties of "book_ro", so PERMISSION rejects any action outside
	 * this set for that name.
	 */
	static final Set<CrudAction> READ = EnumSet.of(CrudAction.UNIQUE, CrudAction.SINGLE, CrudAction.PAGE, CrudAction.LIST, CrudAction.MAP);

	/**
	 * An action is allowed unless the properties name the allowed actions and it is not one of them.
	 */
	public static final CrudPermission PERMISSION = (action, request) ->
		request.getProperties().getActions() == null || request.getProperties().getActions().contains(action);

	/**
	 * A new CrudProperties per call: the handler changes the properties of a request.
	 */
	public static CrudResource resource(EntityTrxManager entityTrxManager) {
		// A null or empty manager name selects the default manager. A name outside the three, or a
		// manager lookup that gives null, returns null instead of properties.
		return (manager, name) -> {
			TrxManagerInfo trxManagerInfo = manager != null && !manager.isEmpty() ? entityTrxManager.getTrxManagerInfo(manager) : entityTrxManager.getDefaultTrxManagerInfo();
			if (trxManagerInfo == null || !List.of("book", "book_native", "book_ro").contains(name)) {
				return null;
			}
			// Example: (null, "book_ro") takes the default manager and DemoBook's entity info,
			// sets max limit 50, and adds the five READ actions. "book" gets neither the native
			// flag nor an action set.
			CrudProperties properties = new CrudProperties().setEntityInfo(trxManagerInfo.getEntityInfo(DemoBook.class)).setMaxLimit(50);
			if ("book_native".equals(name)) {
				properties.setUseNative(true);
			}
			if ("book_ro".equals(name)) {
				READ.forEach(properties::addAction);
			}
			return properties;
		};
	}

	@Bean
	public CrudHandlerImpl crudHandler(EntityTrxManager entityTrxManager) {
		// Both the handler and CrudController use the same PERMISSION, and bulk requests are
		// capped by setMaxBulkSize(10).
		return new CrudHandlerImpl()
			.setEntityTrxManager(entityTrxManager)
			.setResource(resource(entityTrxManager))
			.setPermission(PERMISSION)
			.setMaxBulkSize(10);
	}

	@Bean
	@Primary
	public DatabaseSingleAuditHandler singleAuditHandler(EntityTrxManager entityTrxManager, TaskHandler taskHandler) {
		return new DatabaseSingleAuditHandler().setEntityTrxManager(entityTrxManager).setTaskHandler(taskHandler).setRejectNonAuditEntity(true);
	}

	@Bean
	public DatabaseMultiAuditHandler multiAuditHandler(EntityTrxManager entityTrxManager, TaskHandler taskHandler) {
		// Per-entity audit tables take the prefix "auditm_".
		return new DatabaseMultiAuditHandler().setEntityTrxManager(entityTrxManager).setTaskHandler(taskHandler).setRejectNonAuditEntity(true)
			.setProperties(new DatabaseAuditProperties().setTable(new DatabaseAuditProperties.Table().setPrefix("auditm_")));
	}

	/**
	 * Hands every change of an @Audit entity to both audit handlers.
	 */
	@Bean
	public EntityPostListener auditListener(List<AuditHandler> auditHandlers) {
		return new EntityPostListener() {
			@Override
			public void onPostInsert(Object entity) {
				save("INSERT", entity);
			}
			@Override
			public void onPostUpdate(Object entity) {
				save("UPDATE", entity);
			}
			@Override
			public void onPostDelete(Object entity) {
				save("DELETE", entity);
			}
			private void save(String action, Object entity) {
				// The annotation is read from the entity's runtime class. Entities without @Audit
				// never reach either handler, and each handler gets the same action string and
				// entity in list order.
				if (entity.getClass().isAnnotationPresent(Audit.class)) {
					auditHandlers.forEach(handler -> handler.save(action, entity));
				}
			}
		};
	}

	/**
	 * Words of the grid templates (bundle crud-grid-messages, en and id); an unknown code stays as is.
	 */
	@Bean
	public ResourceBundleMessageHandler gridMessageHandler() {
		ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		messageSource.setBasename("crud-grid-messages");
		messageSource.setDefaultEncoding("UTF-8");
		// With system-locale fallback off, a locale without its own bundle file falls to the base
		// bundle instead of the server's locale.
		messageSource.setFallbackToSystemLocale(false);
		messageSource.setUseCodeAsDefaultMessage(true);
		AcceptHeaderLocaleResolver localeResolver = new AcceptHeaderLocaleResolver();
		// The locale comes from Accept-Language. Only English and "id" are supported, and other or
		// missing headers resolve to English.
		localeResolver.setSupportedLocales(List.of(Locale.ENGLISH, Locale.forLanguageTag("id")));
		localeResolver.setDefaultLocale(Locale.ENGLISH);
		return new ResourceBundleMessageHandler().setMessageSource(messageSource).setLocaleResolver(localeResolver);
	}

	/**
	 * One builder for both grid beans, so their templates, definition, message handler and options
	 * stay identical. The "years" additional is a JSON array [2025, 2026], and storage keys use
	 * the prefix "crudgrid".
	 */
	static GridHandlerImpl grid(ResourceBundleMessageHandler messageHandler) {
		return new GridHandlerImpl()
			.setLocation("classpath:grid/*/*.json")
			.setDefinition("classpath:grid/definition.yml")
			.setMessageHandler(messageHandler)
			.putOption("status", () -> List.of(Option.of("NEW", "New"), Option.of("DONE", "Done")))
			.putAdditional("years", () -> FrameworkHelper.defaultDataMapper().createArrayNode().add(2025).add(2026))
			.setStorageKeyParam(new StorageKeyParam().setPrefix("crudgrid"));
	}

	@Bean
	public GridHandlerImpl gridHandler(@Qualifier("gridMessageHandler") ResourceBundleMessageHandler gridMessageHandler) {
		return grid(gridMessageHandler);
	}

	@Bean
	public GridHandlerImpl redisGridHandler(@Qualifier("gridMessageHandler") ResourceBundleMessageHandler gridMessageHandler, RedisTemplate<String, byte[]> redisTemplate) {
		// The same grid setup as gridHandler, with the Redis template as its storage.
		return grid(gridMessageHandler).setRedisTemplate(redisTemplate);
	}

	/**
	 * Errors of the CRUD, grid and audit routes answer as an error Result.
	 */
	@RestControllerAdvice(assignableTypes = { CrudController.class, GridAuditController.class })
	public static class CrudAdvice extends WebMvcAdvice {
	}

	@RestController
	@RequestMapping("/crud")
	public static class CrudController extends WebMvcCrudController {

		private final CrudHandlerImpl crudHandler;
		private final TaskHandler taskHandler;

		public CrudController(CrudHandlerImpl crudHandler, TaskHandler taskHandler) {
			this.crudHandler = crudHandler;
			this.taskHandler = taskHandler;
		}

		@Override
		protected CrudHandler crudHandler() {
			return crudHandler;
		}

		@Override
		protected CrudPermission crudPermission() {
			return PERMISSION;
		}

		@Override
		protected TaskHandler taskHandler() {
			return taskHandler;
		}

		@GetMapping("/constant")
		public Result constants() {
			return constant();
		}

		/**
		 * The request from the query string: name, id/ids, filters, orders, fields, page, value...
		 */
		@GetMapping("/action/{action}")
		public Result action(@PathVariable CrudAction action, HttpServletRequest request) {
			return parameter(action, request);
		}

		/**
		 * The request as JSON (see CrudRest).
		 */
		@PostMapping("/body/{action}")
		public Result action(@PathVariable CrudAction action, @RequestBody byte[] data) {
			return body(action, data);
		}

		@PostMapping("/bulk/list")
		public List<Result> list(@RequestBody byte[] data) {
			return bulkList(data);
		}

		@PostMapping("/bulk/map")
		public Map<String, Result> map(@RequestBody byte[] data) {
			return bulkMap(data);
		}

		@GetMapping("/rest/{name}")
		public Result many(@PathVariable String name, @RequestParam(required = false) Integer index, @RequestParam(required = false) Integer size,
			@RequestParam(required = false) String filters, @RequestParam(required = false) String orders, @RequestParam(required = false) String fields) {
			// Paging applies only when index is present: ?index=0&size=10 gives Page.of(0, 10,
			// true), size without index gives no page, and index without size passes a null size.
			return collection(new CrudInput().setName(name).setPage(index != null ? Page.of(index, size, true) : null)
				.setFilters(filters).setOrders(orders).setFields(fields));
		}

		@GetMapping("/rest/{name}/{id}")
		public Result one(@PathVariable String name, @PathVariable String id) {
			return object(new CrudInput().setName(name).setId(id));
		}

		@PostMapping("/rest/{name}")
		public Result add(@PathVariable String name, @RequestBody byte[] data) {
			return create(new CrudInput().setName(name).setData(data));
		}

		@PutMapping("/rest/{name}/{id}")
		public Result change(@PathVariable String name, @PathVariable String id, @RequestBody byte[] data) {
			return update(new CrudInput().setName(name).setId(id).setData(data));
		}

		@DeleteMapping("/rest/{name}/{id}")
		public Result remove(@PathVariable String name, @PathVariable String id) {
			return delete(new CrudInput().setName(name).setId(id));
		}

	}

	@RestController
	@RequestMapping("/crud")
	public static class GridAuditController {

		private final GridHandler gridHandler;
		private final GridHandler redisGridHandler;
		private final DatabaseSingleAuditHandler singleAuditHandler;
		private final DatabaseMultiAuditHandler multiAuditHandler;

		public GridAuditController(GridHandlerImpl gridHandler, GridHandlerImpl redisGridHandler, DatabaseSingleAuditHandler singleAuditHandler, DatabaseMultiAuditHandler multiAuditHandler) {
			this.gridHandler = gridHandler;
			this.redisGridHandler = redisGridHandler;
			this.singleAuditHandler = singleAuditHandler;
			this.multiAuditHandler = multiAuditHandler;
		}

		@GetMapping("/grid/tree")
		public List<GridParent> tree(@RequestParam(defaultValue = "memory") String store) {
			// Any store value other than exactly "redis", including a typo, reads the in-memory
			// handler.
			return ("redis".equals(store) ? redisGridHandler : gridHandler).getTree();
		}

		/**
		 * The template with its options and additionals filled in, its words translated.
		 */
		@GetMapping("/grid")
		public JsonNode grid(@RequestParam(required = false) String parent, @RequestParam String name, @RequestParam(defaultValue = "memory") String store) {
			GridHandler handler = "redis".equals(store) ? redisGridHandler : gridHandler;
			JsonNode grid = handler.getGrid(parent, name);
			// translate works on the node that is then returned, so the answer carries the
			// translated words.
			handler.translate(grid);
			return grid;
		}

		/**
		 * The audit rows (AuditRequest as JSON: entity, type, page, filters, orders) of one handler.
		 */
		@PostMapping("/audit/{kind}")
		public Page audit(@PathVariable String kind, @RequestBody byte[] data) throws ClassNotFoundException {
			// Any kind other than exactly "multi" uses the single-table handler.
			AuditHandler handler = "multi".equals(kind) ? multiAuditHandler : singleAuditHandler;
			AuditRequest request = handler.getRequest(data);
			if (!request.getEntity().isEmpty()) {
				// A non-empty entity must be a fully qualified class name. Otherwise
				// ClassNotFoundException leaves the method and reaches CrudAdvice. An empty entity
				// sets no class.
				request.setClassOfEntity(Class.forName(request.getEntity()));
			}
			return handler.getList(request);
		}

	}

}
