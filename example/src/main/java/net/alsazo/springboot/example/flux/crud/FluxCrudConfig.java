/*
 * Builds a reactive CRUD endpoint on one shared transaction manager. The entityTrxManager bean is
 * passed into crudHandler and into the resource it gets from CrudExampleConfig, so the handler and
 * the resource work through the same manager. The nested controller gives WebFluxCrudController
 * that handler, the same permission constant and the TaskHandler through three overridden
 * accessors. A GET request goes to parameter with the query data, a POST request goes to body with
 * the raw bytes, and a scoped advice handles the errors.
 */
package net.alsazo.springboot.example.flux.crud;

import net.alsazo.springboot.advice.WebFluxAdvice;
import net.alsazo.springboot.crud.CrudAction;
import net.alsazo.springboot.crud.CrudHandler;
import net.alsazo.springboot.crud.CrudHandlerImpl;
import net.alsazo.springboot.crud.CrudPermission;
import net.alsazo.springboot.crud.WebFluxCrudController;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.EntityTrxManagerImpl;
import net.alsazo.springboot.example.crud.DemoBook;
import net.alsazo.springboot.example.crud.CrudExampleConfig;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.task.TaskHandler;

import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Generic CRUD of the reactive example on DemoBook (the resource and permission of the
 * servlet example) through WebFluxCrudController. crud-flux.properties keeps the schema (ddl-auto update).
 */
@Configuration
@AutoConfigurationPackage(basePackageClasses = DemoBook.class)
@PropertySource("classpath:crud-flux.properties")
public class FluxCrudConfig {

	/**
	 * The single manager injected below as EntityTrxManager; crudHandler and its resource both
	 * take this instance.
	 */
	@Bean
	public EntityTrxManagerImpl entityTrxManager() {
		return new EntityTrxManagerImpl();
	}

	@Bean
	public CrudHandlerImpl crudHandler(EntityTrxManager entityTrxManager) {
		// The resource is built from the injected manager and not from a fresh one, so reads and
		// writes stay in this manager's transactions.
		return new CrudHandlerImpl()
			.setEntityTrxManager(entityTrxManager)
			.setResource(CrudExampleConfig.resource(entityTrxManager))
			.setPermission(CrudExampleConfig.PERMISSION);
	}

	/**
	 * assignableTypes limits this WebFluxAdvice to FluxCrudController, so errors from other
	 * controllers are not shaped here.
	 */
	@RestControllerAdvice(assignableTypes = FluxCrudController.class)
	public static class FluxCrudAdvice extends WebFluxAdvice {
	}

	@RestController
	@RequestMapping("/flux/crud")
	public static class FluxCrudController extends WebFluxCrudController {

		/**
		 * Declared as the concrete CrudHandlerImpl, so the bean from crudHandler() is injected by
		 * type.
		 */
		private final CrudHandlerImpl crudHandler;
		private final TaskHandler taskHandler;

		public FluxCrudController(CrudHandlerImpl crudHandler, TaskHandler taskHandler) {
			this.crudHandler = crudHandler;
			this.taskHandler = taskHandler;
		}

		@Override
		protected CrudHandler crudHandler() {
			return crudHandler;
		}

		@Override
		protected CrudPermission crudPermission() {
			// The same constant that crudHandler was given, so the controller and the handler
			// check against one permission set.
			return CrudExampleConfig.PERMISSION;
		}

		@Override
		protected TaskHandler taskHandler() {
			return taskHandler;
		}

		@GetMapping("/action/{action}")
		public Result action(@PathVariable CrudAction action, ServerHttpRequest request) {
			// Both mappings hand the action to the base class: this one passes the request for its
			// parameters.
			return parameter(action, request);
		}

		/**
		 * Same method name as the GET overload; the two are told apart by the path prefix and by
		 * POST. The body comes in as raw bytes and is left to body to decode.
		 */
		@PostMapping("/body/{action}")
		public Result action(@PathVariable CrudAction action, @RequestBody byte[] data) {
			return body(action, data);
		}

	}

}
