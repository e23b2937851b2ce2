/*
 * Reactive CRUD controller base that builds a CrudRequest from the WebFlux request, runs it
 * through the inherited execute, and tags the Result with the action and request name.
 */
package net.alsazo.springboot.crud;

import net.alsazo.springboot.object.Result;

import org.springframework.http.server.reactive.ServerHttpRequest;

public abstract class WebFluxCrudController extends CrudControllerBase {
	
	protected Result parameter(CrudAction action, ServerHttpRequest request) {
		CrudRequest crudRequest = CrudHelperWebFlux.getRequest(crudHandler(), request);
		Result result = execute(action, crudRequest);
		return result
			.setInfo("action", action.name())
			.setInfo("name", crudRequest.getName());
				
	}

}
