/*
 * Abstract base for CRUD controllers: a subclass supplies the handler, the permission and the task
 * handler, and each endpoint method turns its input into a CrudRequest for one CrudAction.
 * Single-entity and collection requests first resolve CrudProperties by manager and name, which
 * fails early on missing configuration. Every request then goes through execute, which checks the
 * action against the controller's permission before the handler runs it. Bulk calls work only when
 * the handler also implements CrudBulk.
 */
package net.alsazo.springboot.crud;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.task.TaskHandler;

abstract class CrudControllerBase {

	protected abstract CrudHandler crudHandler();
	
	protected abstract CrudPermission crudPermission();
	
	protected abstract TaskHandler taskHandler();
	
	/**
	 * Returns the values of the id, logical, condition, match and action enums under fixed keys,
	 * so a client can learn the accepted tokens without executing anything.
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
	
	/**
	 * The instance check comes before the cast, so an unsupported handler raises
	 * BULK_NOT_SUPPORTED instead of a ClassCastException.
	 */
	protected List<Result> bulkList(byte[] data) {
		ErrorMessage.throwIf(
			!ObjectHelper.isInstance(CrudBulk.class, crudHandler()), 
			() -> ErrorMessage.Crud.BULK_NOT_SUPPORTED
		);
		return ((CrudBulk)crudHandler()).bulkList(taskHandler(), crudPermission(), data);
	}
	
	protected Map<String, Result> bulkMap(byte[] data) {
		ErrorMessage.throwIf(
			!ObjectHelper.isInstance(CrudBulk.class, crudHandler()), 
			() -> ErrorMessage.Crud.BULK_NOT_SUPPORTED
		);
		return ((CrudBulk)crudHandler()).bulkMap(taskHandler(), crudPermission(), data);
	}

	/**
	 * The handler parses the whole request from the raw body, including manager and name, so no
	 * properties lookup happens here; when info is enabled the result is tagged with the action,
	 * manager, name and replica read back from the parsed request.
	 */
	protected Result body(CrudAction action, byte[] data) {
		CrudRequest crudRequest = crudHandler().getRequest(data);
		Result result = execute(action, crudRequest);
		return ObjectHelper.callOrElse(
			crudHandler().isInfoEnabled(),
			() -> result.setInfo("action", action.name())
						.setInfo("manager", crudRequest.getManager())
						.setInfo("name", crudRequest.getName())
						.setInfo("replica", crudRequest.getReplica()),
			() -> result
		);
	}
	
	/**
	 * The string id is converted using the entity's id type and wrapped in a one-element id list,
	 * which is the shape SINGLE, UPDATE and DELETE all use.
	 */
	protected Result object(CrudInput crudInput) {
		CrudProperties crudProperties = getCrudProperties(crudInput.getManager(), crudInput.getName());
		Object id = CrudHelperId.idFromString(crudProperties.getEntityInfo(), crudInput.getId());
		CrudRequest crudRequest = CrudRequest.of(crudProperties)
										     .setIds(Arrays.asList(id));
		return execute(CrudAction.SINGLE, crudRequest);
	}
	
	/**
	 * Every textual part of the query (filters, orders, fields, excludes, loads) is parsed into
	 * its structured form here, so the handler only ever sees parsed values.
	 */
	protected Result collection(CrudInput crudInput) {
		CrudProperties crudProperties = getCrudProperties(crudInput.getManager(), crudInput.getName());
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
		// A non-empty byte body takes precedence; a null or zero-length array falls back to
		// parsing the string value.
		MapStringObject mvalue = ObjectHelper.callOrElse(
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
		MapStringObject mvalue = ObjectHelper.callOrElse(
			data != null && data.length != 0,
			() -> CrudHelper0.byteArrayToMap(data), 
			() -> CrudHelperString.stringToMap(crudInput.getValue())
		);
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
	
	/**
	 * This is the controller-level permission check; the handler's own execute checks the action
	 * again with the permission configured on the handler.
	 */
	protected Result execute(CrudAction crudAction, CrudRequest crudRequest) {
		CrudHelper1.checkAction(crudPermission(), crudAction, crudRequest);
		return crudHandler().execute(crudAction, crudRequest);
	}
	
	/**
	 * Fails in order: no resource, no properties for the pair, then properties without entity
	 * info. The error detail is name then manager, so name "user" and manager "main" give
	 * "user-main".
	 */
	private CrudProperties getCrudProperties(String manager, String name) {
		CrudResource resource = crudHandler().getCrudResource();
		ErrorMessage.throwIf(null == resource, () -> ErrorMessage.Crud.CRUD_RESOURCE_NULL);
		
		CrudProperties properties = resource.getCrudProperties(manager, name);
		ErrorMessage.throwIf(
			null == properties,
			() -> ErrorMessage.Crud.PROPERTIES_NOT_FOUND,
			() -> StringHelper.format("{}-{}", name, manager)
		);
		
		EntityInfo entityInfo = properties.getEntityInfo();
		ErrorMessage.throwIf(
			null == entityInfo,
			() -> ErrorMessage.Crud.ENTITY_INFO_NOT_FOUND,
			() -> StringHelper.format("{}-{}", name, manager)
		);
		
		return properties;
	}
	
}
