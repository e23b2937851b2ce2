/*
 * Fluent builder that fills one CrudRequest bound to an entity's EntityInfo and validates ids,
 * values, joins and stacks as they are set. When execute runs, it adds the action to the request
 * properties and decides whether native mode is needed. Native mode is switched on if the request
 * or any join or stack has a replica above zero. The request is then handed to the CrudHandler.
 * The convenience methods run a fixed action and cast the result data to whatever type the caller
 * expects.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringSet;

/**
 * <b>CrudBuilder</b>:
 * CRUD builder.
 *
 */
@SuppressWarnings("unchecked")
public class CrudBuilder {

	/**
	 * Both fields are fixed for the builder's life. Every setter mutates this same request, so a
	 * builder reused after execute still carries earlier settings.
	 */
	private final CrudHandler handler;
	private final CrudRequest request;

	private CrudBuilder(CrudHandler handler, CrudRequest request) {
		this.handler = handler;
		this.request = request;
	}

	/* setter/adder */

	public CrudBuilder setReplica(Integer replica) {
		// A null replica leaves the current one untouched. For example, 0 throws, while 2 is
		// stored.
		if (replica != null) {
			ErrorHelper.throwIf(replica < 1, () -> StringHelper.format("Invalid replica: {}", replica));
			request.setReplica(replica);
		}
		return this;
	}

	public CrudBuilder setIds(List<Object> ids) {
		// A non-null list replaces the earlier ids with a fresh list. Each id is checked before it
		// is added, so a failing id leaves the earlier ids of this call in place. A null list
		// leaves existing ids unchanged.
		if (ids != null) {
			request.setIds(new ArrayList<>());
			for (Object id : ids) {
				checkId(request.getProperties().getEntityInfo(), id);
				request.getIds().add(id);
			}
		}
		return this;
	}

	public CrudBuilder setId(Object id) {
		checkId(request.getProperties().getEntityInfo(), id);
		// This replaces any earlier ids with a one-element list. Chaining relies on setIds
		// returning the request.
		request.setIds(new ArrayList<>()).getIds().add(id);
		return this;
	}

	public CrudBuilder setMapKeys(StringSet keys) {
		// The map settings object is created on first use, so keys and flat can be set in either
		// order.
		if (request.getMap() == null) {
			request.setMap(new CrudMap());
		}
		request.getMap().setKeys(keys);
		return this;
	}

	public CrudBuilder setMapFlat(Boolean flat) {
		if (request.getMap() == null) {
			request.setMap(new CrudMap());
		}
		request.getMap().setFlat(flat);
		return this;
	}

	public CrudBuilder setPage(Page page) {
		request.setPage(page);
		return this;
	}

	public CrudBuilder setStart(Integer start) {
		request.setStart(start);
		return this;
	}

	public CrudBuilder setLimit(Integer limit) {
		request.setLimit(limit);
		return this;
	}

	public CrudBuilder setFilters(List<Filter> filters) {
		request.setFilters(filters);
		return this;
	}

	public CrudBuilder addFilter(Filter filter) {
		request.addFilter(filter);
		return this;
	}

	public CrudBuilder setOrders(StringSet orders) {
		request.setOrders(orders);
		return this;
	}

	public CrudBuilder addOrder(String order) {
		request.addOrder(order);
		return this;
	}

	public CrudBuilder setFields(StringSet fields) {
		request.setFields(fields);
		return this;
	}

	public CrudBuilder addField(String field) {
		request.addField(field);
		return this;
	}

	public CrudBuilder setExcludes(StringSet excludes) {
		request.setExcludes(excludes);
		return this;
	}

	public CrudBuilder addExclude(String exclude) {
		request.addExclude(exclude);
		return this;
	}

	public CrudBuilder setLoads(StringSet loads) {
		request.setLoads(loads);
		return this;
	}

	public CrudBuilder addLoad(String load) {
		request.addLoad(load);
		return this;
	}

	public CrudBuilder setValues(List<Object> values) {
		// Null clears the values. Otherwise each value must be the entity class or a
		// MapStringObject, and it is stored in its map form.
		if (values != null) {
			request.setValues(new ArrayList<>());
			for (Object value : values) {
				checkValue(request.getProperties().getEntityInfo(), value);
				request.getValues().add(convertValue(value));
			}
		}
		else {
			request.setValues(null);
		}
		return this;
	}

	public CrudBuilder setValue(Object value) {
		checkValue(request.getProperties().getEntityInfo(), value);
		request.setValues(new ArrayList<>());
		request.getValues().add(convertValue(value));
		return this;
	}

	public CrudBuilder addValue(Object value) {
		checkValue(request.getProperties().getEntityInfo(), value);
		request.addValue(convertValue(value));
		return this;
	}

	public CrudBuilder setJoins(List<Join> joins) {
		// Each join is checked against this builder's entity before it is stored; null clears the
		// joins.
		if (joins != null) {
			request.setJoins(new ArrayList<>());
			for (Join join : joins) {
				checkJoin(request.getProperties().getEntityInfo(), join);
				request.getJoins().add(join);
			}
		}
		else {
			request.setJoins(null);
		}
		return this;
	}

	public CrudBuilder addJoin(Join join) {
		checkJoin(request.getProperties().getEntityInfo(), join);
		request.addJoin(join);
		return this;
	}

	public CrudBuilder setStacks(List<Stack> stacks) {
		if (stacks != null) {
			request.setStacks(new ArrayList<>());
			for (Stack stack : stacks) {
				checkStack(stack);
				request.getStacks().add(stack);
			}
		}
		else {
			request.setStacks(null);
		}
		return this;
	}

	public CrudBuilder addStack(Stack stack) {
		checkStack(stack);
		request.addStack(stack);
		return this;
	}

	/* properties */

	public CrudBuilder setUseNative(Boolean useNative) {
		// Setting TRUE here is final, because execute only recomputes the flag when it is not
		// TRUE. A FALSE set here is overwritten by execute.
		request.getProperties().setUseNative(useNative);
		return this;
	}

	public CrudBuilder setMaxLimit(Integer maxLimit) {
		request.getProperties().setMaxLimit(maxLimit);
		return this;
	}

	/* execute */

	private void checkNativeJoins() {
		// The scan is skipped once native mode is already on. The first join with a replica above
		// zero turns it on, and the loop stops there.
		if (!Boolean.TRUE.equals(request.getProperties().getUseNative()) &&
			request.getJoins() != null) {
			for (Join join : request.getJoins()) {
				if (join.getReplica() != null && join.getReplica() > 0) {
					request.getProperties().setUseNative(Boolean.TRUE);
					break;
				}
			}
		}
	}

	private void checkNativeStacks() {
		if (!Boolean.TRUE.equals(request.getProperties().getUseNative()) &&
			request.getStacks() != null) {
			for (Stack stack: request.getStacks()) {
				if (stack.getReplica() != null && stack.getReplica() > 0) {
					request.getProperties().setUseNative(Boolean.TRUE);
					break;
				}
			}
		}
	}

	public Result execute(CrudAction action) {
		request.getProperties().addAction(action);
		// For example, replica null gives false and replica 2 gives true. After that, the joins
		// and stacks can still turn the flag on.
		if (!Boolean.TRUE.equals(request.getProperties().getUseNative())) {
			request.getProperties().setUseNative(request.getReplica() != null && request.getReplica() > 0);
			checkNativeJoins();
			checkNativeStacks();
		}
		return handler.execute(action, request);
	}

	public <T> T valueOf(CrudAction action) {
		Result result = execute(action);
		// The cast is unchecked, so a mismatched type surfaces as a ClassCastException where the
		// caller assigns the result.
		return (T) result.getData();
	}

	/* convenience */

	public <T> T unique() {
		return valueOf(CrudAction.UNIQUE);
	}

	public <T> T single() {
		return valueOf(CrudAction.SINGLE);
	}

	public Page page() {
		return valueOf(CrudAction.PAGE);
	}

	public <T> List<T> list() {
		return valueOf(CrudAction.LIST);
	}

	public <K, V> Map<K, V> map() {
		return valueOf(CrudAction.MAP);
	}

	public <T> T create() {
		return valueOf(CrudAction.CREATE);
	}

	public <T> T update() {
		return valueOf(CrudAction.UPDATE);
	}

	public <T> T save() {
		return valueOf(CrudAction.SAVE);
	}

	public <T> T delete() {
		return valueOf(CrudAction.DELETE);
	}

	public <T> List<T> deletes() {
		return valueOf(CrudAction.DELETES);
	}

	/**
	 * The entity must be registered with the given transaction manager; otherwise the error names
	 * both the entity and the manager.
	 */
	public static CrudBuilder of(CrudHandler handler, TrxManagerInfo trxManagerInfo, Class<?> entityType) {
		ErrorHelper.throwNull(handler, () -> "CrudHandler required");
		ErrorHelper.throwNull(trxManagerInfo, () -> "TrxManagerInfo required");
		ErrorHelper.throwNull(entityType, () -> "Entity type required");
		EntityInfo entityInfo = trxManagerInfo.getEntityInfo(entityType);
		ErrorHelper.throwNull(entityInfo, () -> StringHelper.format(
			"EntityInfo not found, entity: {}, trxManager: {}", entityType.getName(), trxManagerInfo.getName()
		));
		CrudRequest request = CrudRequest.of(entityInfo);
		return new CrudBuilder(handler, request);
	}

	public static CrudBuilder of(CrudHandler handler, EntityInfo entityInfo) {
		ErrorHelper.throwNull(handler, () -> "CrudHandler required");
		ErrorHelper.throwNull(entityInfo, () -> "EntityInfo required");
		CrudRequest request = CrudRequest.of(entityInfo);
		return new CrudBuilder(handler, request);
	}

	public static MapStringObject nodeToMap(JsonNode node) {
		return CrudHelperNode.nodeToMap(node);
	}

	/**
	 * These return the shared mappers held by CrudHelper0, not new instances.
	 */
	public static DataMapper nuller() {
		return CrudHelper0.Mapper.nuller;
	}

	public static DataMapper nonull() {
		return CrudHelper0.Mapper.nonull;
	}
	
	private static class Strings {
		private static final String INVALID_ID_CLASS = "Invalid id class, required: {}, expected: {}";
	}


	/**
	 * The expected id class depends on the id type. COMPOSITE ids must be instances of the entity
	 * class itself, and EMBEDDED ids of the embedded entity class. STANDARD ids must match the
	 * type of the first id field, and any other id type passes unchecked.
	 */
	static void checkId(EntityInfo entityInfo, Object id) {
		IdInfo idInfo = entityInfo.getIdInfo();
		switch (idInfo.getIdType()) {
			case COMPOSITE:
				ErrorHelper.throwIf(
					!ObjectHelper.isInstance(entityInfo.getEntityClass(), id),
					() -> StringHelper.format(
						Strings.INVALID_ID_CLASS, entityInfo.getEntityClass().getName(), id
					)
				);
				break;
			case EMBEDDED:
				ErrorHelper.throwIf(
					!ObjectHelper.isInstance(idInfo.getEmbeddedEntityInfo().getEntityClass(), id),
					() -> StringHelper.format(
						Strings.INVALID_ID_CLASS, idInfo.getEmbeddedEntityInfo().getEntityClass().getName(), id
					)
				);
				break;
			case STANDARD:
				// Only the first id field is used, so STANDARD assumes the id field set is not
				// empty.
				FieldInfo fieldInfo = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
				ErrorHelper.throwIf(
					!ObjectHelper.isInstance(fieldInfo.getType(), id),
					() -> StringHelper.format(
						Strings.INVALID_ID_CLASS, fieldInfo.getType().getName(), id
					)
				);
				break;
			default:
				break;
		}
	}

	static void checkValue(EntityInfo entityInfo, Object value) {
		ErrorHelper.throwNull(value, () -> "Value cannot be null");
		// With no EntityInfo, only the null check applies. Otherwise an instance assignable to the
		// entity class, or a MapStringObject, is accepted.
		if (entityInfo != null) {
			ErrorHelper.throwIf(
				!ObjectHelper.isAssignable(entityInfo.getEntityClass(), value) &&
				!ObjectHelper.isInstance(MapStringObject.class, value),
				() -> StringHelper.format(
					"Invalid value class, required: {} or {}, expected: {}",
					entityInfo.getEntityClass().getName(), MapStringObject.class.getName(), value
				)
			);
		}
	}

	static void checkJoin(EntityInfo entityInfo, Join join) {
		ErrorHelper.throwNull(join, () -> "Join cannot be null");
		ErrorHelper.throwNull(join.getEntityInfo(), () -> "Join EntityInfo required");
		ErrorHelper.throwNull(join.getRelations(), () -> "Join relations required");
		for (Relation relation : join.getRelations()) {
			ErrorHelper.throwNull(relation, () -> "Join relation cannot be null");
		}
		if (join.getStore() != null) {
			// The store name is looked up first as a regular field and then as a transient field;
			// if both are missing, it throws.
			FieldInfo store = ObjectHelper.useOrDefault(
				entityInfo.getFieldInfo(join.getStore()),
				() -> entityInfo.getFieldTransient(join.getStore())
			);
			ErrorHelper.throwNull(store, () -> StringHelper.format(
				"Invalid join store: {}", join.getStore()
			));
		}
	}

	/**
	 * This overload checks only that the join exists and has a non-blank name, without looking at
	 * any entity.
	 */
	static void checkJoin(Join join) {
		ErrorHelper.throwNull(join, () -> "Join cannot be null");
		ErrorHelper.throwBlank(join.getName(), () -> "Join name required");
	}

	static void checkStack(Stack stack) {
		ErrorHelper.throwNull(stack, () -> "Stack cannot be null");
		ErrorHelper.throwNull(stack.getEntityInfo(), () -> "Stack EntityInfo required");
		ErrorHelper.throwNull(stack.getRelations(), () -> "Stack relations required");
		// Every relation in the list must be non-null; an empty list passes.
		for (Relation relation : stack.getRelations()) {
			ErrorHelper.throwNull(relation, () -> "Stack relation cannot be null");
		}
	}

	static void checkStackName(Stack stack) {
		ErrorHelper.throwNull(stack, () -> "Stack cannot be null");
		ErrorHelper.throwBlank(stack.getName(), () -> "Stack name required");
	}

	static MapStringObject convertValue(Object value) {
		// A MapStringObject is returned as the same instance. Any other object is turned into a
		// JsonNode by the non-null mapper and then rebuilt as a map.
		if (ObjectHelper.isInstance(MapStringObject.class, value)) {
			return (MapStringObject) value;
		}
		else {
			return CrudHelperNode.nodeToValue(CrudHelper0.Mapper.nonull.convert(value, JsonNode.class));
		}
	}

}
