/*
 * Servlet counterpart that parses the HttpServletRequest via handler(), executes the action, and
 * records the action and request name in the Result info.
 */
package net.alsazo.springboot.crud;

import javax.servlet.http.HttpServletRequest;

import net.alsazo.springboot.object.Result;

public abstract class WebMvcCrudController extends CrudControllerBase {
	
	protected Result parameter(CrudAction action, HttpServletRequest request) {
		CrudRequest crudRequest = CrudHelperWebMvc.getRequest(handler(), request);
		Result result = execute(action, crudRequest);
		return result
			.setInfo("action", action.name())
			.setInfo("name", crudRequest.getName());
	}

}
