/*
 * Shared request handling for CRUD controllers. Subclasses supply the handler, an optional
 * permission and a task handler, and the protected methods turn raw input into a CrudRequest and
 * run it. For single-resource input, the manager and name are resolved to CrudProperties and the
 * id string is parsed for the entity's id type. The request is then run as SINGLE, PAGE, CREATE,
 * UPDATE or DELETE. Every single-request path goes through execute, which applies the permission
 * check first, and the bulk methods require the handler to also implement CrudBulk and pass the
 * permission on to it.
 */
package net.alsazo.springboot.crud;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.task.TaskHandler;

@SuppressWarnings("unchecked")
abstract class CrudControllerBase {

	/**
	 * Gathers the enum values a client needs to compose requests into one map under fixed keys: id
	 * types, logical operators, conditions, match modes and actions.
	 */
	protected Result constant() {
		MapStringObject result = new MapStringObject();
		result.put("id", EntityIdType.values());
		result.put("logical", Logical.values());
		result.put("condition", Condition.values());
		result.put("match", Match.values());
		result.put("action", CrudAction.values());
		return Result.success(result);
	}

	protected List<Result> bulkList(byte[] data) {
		// A handler that does not implement CrudBulk raises the bulk-not-supported error here
		// instead of failing on the cast in the next line.
		ErrorMessage.throwIf(!ObjectHelper.isInstance(CrudBulk.class, crudHandler()), ErrorMessage.Crud.BULK_NOT_SUPPORTED);
		return ((CrudBulk)crudHandler()).bulkList(taskHandler(), crudPermission(), data);
	}
	
	protected Map<String, Result> bulkMap(byte[] data) {
		ErrorMessage.throwIf(!ObjectHelper.isInstance(CrudBulk.class, crudHandler()), ErrorMessage.Crud.BULK_NOT_SUPPORTED);
		return ((CrudBulk)crudHandler()).bulkMap(taskHandler(), crudPermission(), data);
	}
	
	/**
	 * The whole request, including its entity, comes from the JSON body. When the handler has info
	 * enabled, the result is tagged with the action name and the request's manager, name and
	 * replica; otherwise it is returned unchanged.
	 */
	protected Result body(CrudAction action, byte[] data) {
		CrudRequest crudRequest = crudHandler().getRequest(data);
		Result result = execute(action, crudRequest);
		return ObjectHelper.<Result>callOrElse(crudHandler().isInfoEnabled(), () ->
			result
				.setInfo("action", action.name())
				.setInfo("manager", crudRequest.getManager())
				.setInfo("name", crudRequest.getName())
				.setInfo("replica", crudRequest.getReplica()),
			() -> result
		);
	}
	
	protected Result object(CrudInput crudInput) {
		CrudProperties crudProperties = getCrudProperties(crudInput.getManager(), crudInput.getName());
		// The id arrives as text, so it is parsed into the entity's id form before being wrapped
		// in a one-element id list.
		Object id = CrudHelperId.idFromString(crudProperties.getEntityInfo(), crudInput.getId());
		CrudRequest crudRequest = CrudRequest.of(crudProperties)
			.setIds(Arrays.asList(id));
		return execute(CrudAction.SINGLE, crudRequest);
	}
	
	protected Result collection(CrudInput crudInput) {
		CrudProperties crudProperties = getCrudProperties(crudInput.getManager(), crudInput.getName());
		// The filter, order, field, exclude and load strings are converted by CrudHelperString
		// before the PAGE action runs, with the page input choosing the slice.
		CrudRequest crudRequest = CrudRequest.of(crudProperties)
			.setPage(crudInput.getPage())
			.setFilters(CrudHelperString.stringToFilters(crudInput.getFilters()))
			.setOrders(CrudHelperString.stringToSet(crudInput.getOrders()))
			.setFields(CrudHelperString.stringToSet(crudInput.getFields()))
			.setExcludes(CrudHelperString.stringToSet(crudInput.getExcludes()))
			.setLoads(CrudHelperString.stringToSet(crudInput.getLoads()));
		return execute(CrudAction.PAGE, crudRequest);
	}
	
	protected Result create(CrudInput crudInput) {
		CrudProperties crudProperties = getCrudProperties(crudInput.getManager(), crudInput.getName());
		byte[] data = crudInput.getData();
		// A non-empty body takes precedence over the value parameter; a null or zero-length body
		// falls back to parsing the value string into a map.
		MapStringObject mvalue = ObjectHelper.<MapStringObject>callOrElse(
			data != null && data.length != 0,
			() -> CrudHelper0.byteArrayToMap(data),
			() -> CrudHelperString.stringToMap(crudInput.getValue())
		);
		CrudRequest crudRequest = CrudRequest.of(crudProperties)
			.setValues(Arrays.asList(mvalue));
		return execute(CrudAction.CREATE, crudRequest);
	}
	
	protected Result update(CrudInput crudInput) {
		CrudProperties crudProperties = getCrudProperties(crudInput.getManager(), crudInput.getName());
		Object id = CrudHelperId.idFromString(crudProperties.getEntityInfo(), crudInput.getId());
		
		byte[] data = crudInput.getData();
		MapStringObject mvalue = ObjectHelper.<MapStringObject>callOrElse(
			data != null && data.length != 0,
			() -> CrudHelper0.byteArrayToMap(data),
			() -> CrudHelperString.stringToMap(crudInput.getValue())
		);
		// Update carries both the parsed id and the single value map, so the target is chosen by
		// the id input, not by the id inside the value.
		CrudRequest crudRequest = CrudRequest.of(crudProperties)
			.setIds(Arrays.asList(id))
			.setValues(Arrays.asList(mvalue));
		return execute(CrudAction.UPDATE, crudRequest);
	}
	
	protected Result delete(CrudInput crudInput) {
		CrudProperties crudProperties = getCrudProperties(crudInput.getManager(), crudInput.getName());
		Object id = CrudHelperId.idFromString(crudProperties.getEntityInfo(), crudInput.getId());
		CrudRequest crudRequest = CrudRequest.of(crudProperties)
			.setIds(Arrays.asList(id));
		return execute(CrudAction.DELETE, crudRequest);
	}
	
	protected Result execute(CrudAction crudAction, CrudRequest crudRequest) {
		// Without a permission every action is allowed. With one, a refused action throws with the
		// action name before the handler is reached.
		if (crudPermission() != null) {
			boolean allowed = crudPermission().isCrudAllowed(crudAction, crudRequest);
			ErrorMessage.throwIf(!allowed, ErrorMessage.Crud.ACTION_NOT_ALLOWED, crudAction.name());
		}
		return crudHandler().execute(crudAction, crudRequest);
	}
	
	// --------------------------------------------------------------------------------------------------------------------
	
	protected abstract CrudHandler crudHandler();
	
	/**
	 * Returning null disables the permission check in execute.
	 */
	protected abstract CrudPermission crudPermission();
	
	protected abstract TaskHandler taskHandler();
	
	// --------------------------------------------------------------------------------------------------------------------
	
	private CrudProperties getCrudProperties(String manager, String name) {
		// Each lookup step fails with its own error: a missing resource, no properties for the
		// manager and name, or properties without entity info. Callers therefore only get
		// properties that carry entity info.
		CrudResource resource = crudHandler().getCrudResource();
		ErrorMessage.throwIf(null == resource, ErrorMessage.Crud.CRUD_RESOURCE_NULL);
		CrudProperties properties = resource.getCrudProperties(manager, name);
		ErrorMessage.throwIf(null == properties, ErrorMessage.Crud.PROPERTIES_NOT_FOUND, "{}-{}", name, manager);
		EntityInfo entityInfo = properties.getEntityInfo();
		ErrorMessage.throwIf(null == entityInfo, ErrorMessage.Crud.ENTITY_INFO_NOT_FOUND, "{}-{}", name, manager);
		return properties;
	}
	
}
