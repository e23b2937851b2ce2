/*
 * Turns a servlet request into a CrudRequest through the handler, runs the action, and tags the
 * Result with the action name, manager, name and replica.
 */
package net.alsazo.springboot.crud;

import jakarta.servlet.http.HttpServletRequest;

import net.alsazo.springboot.object.Result;

public abstract class WebMvcCrudController extends CrudControllerBase {

	protected Result parameter(CrudAction action, HttpServletRequest request) {
		CrudRequest crudRequest = CrudHelperWebMvc.getRequest(crudHandler(), request);
		
		Result result = execute(action, crudRequest);
		return result
			.setInfo("action", action.name())
			.setInfo("manager", crudRequest.getManager())
			.setInfo("name", crudRequest.getName())
			.setInfo("replica", crudRequest.getReplica());
	}
	
}
