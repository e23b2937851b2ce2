/*
 * Fluent builder that fills one CrudRequest bound to an entity and then hands it to a CrudHandler.
 * Ids, values, joins and stacks are checked against that entity's metadata as they are added.
 * Instances come only from the static of factories, which check the handler and entity info and
 * create the request; the setters mutate that request and return this. execute records the action,
 * decides from the replica settings whether native mode is needed, and delegates. The typed
 * shortcuts call valueOf, which casts the result data to whatever the caller expects without
 * checking it.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringSet;

/**
 * <code>CRUD Builder</code> to construct and execute <code>CRUD Request</code>.
 * 
 */
public class CrudBuilder {

	/**
	 * Both fields are set once by the private constructor, and every setter mutates this same
	 * request in place, so a builder reused after execute still carries its earlier settings.
	 */
	private final CrudHandler handler;
	private final CrudRequest request;
	
	// -------------------------------------------------------------------------------------------
	
	private CrudBuilder(CrudHandler handler, CrudRequest request) {
		this.handler = handler;
		this.request = request;
	}
	
	// -------------------------------------------------------------------------------------------
	
	// CrudRequest
	
	public CrudBuilder setReplica(Integer replica) {
		// Null leaves the current replica untouched; values below 1, such as 0 or -2, are rejected
		// through ErrorHelper.
		if (replica != null) {
			ErrorHelper.throwIf(replica < 1, "Invalid replica: {}", replica);
			request.setReplica(replica);
		}
		return this;
	}
	
	public CrudBuilder setIds(List<Object> ids) {
		// A fresh list replaces any previous ids, and each id is type-checked before it is added,
		// so a failure midway leaves the request holding only the ids accepted so far. A null list
		// leaves the existing ids unchanged.
		if (ids != null) {
			request.setIds(new ArrayList<>());
			for (Object id : ids) {
				CrudBuilder0.checkId(request.getProperties().getEntityInfo(), id);
				request.getIds().add(id);
			}
		}
		return this;
	}
	
	/**
	 * Replaces any existing ids with a one-element list; unlike setIds, a null id is not skipped
	 * but passed to checkId.
	 */
	public CrudBuilder setId(Object id) {
		CrudBuilder0.checkId(request.getProperties().getEntityInfo(), id);
		request.setIds(new ArrayList<>())
			.getIds().add(id);
		return this;
	}
	
	public CrudBuilder setMapKeys(StringSet keys) {
		// The CrudMap is created lazily on first use, so keys and flat can be set in either order
		// without one call discarding the other.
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
	
	/**
	 * Each value is checked against the entity class and converted to a MapStringObject before it
	 * is stored, so the request holds only maps. Unlike setIds, null clears the values instead of
	 * leaving them.
	 */
	public CrudBuilder setValues(List<Object> values) {
		if (values != null) {
			request.setValues(new ArrayList<>());
			for (Object value : values) {
				CrudBuilder0.checkValue(request.getProperties().getEntityInfo(), value);
				request.getValues().add(CrudBuilder0.convertValue(value));
			}
		} else {
			request.setValues(null);
		} 
		return this;
	}
	
	public CrudBuilder setValue(Object value) {
		CrudBuilder0.checkValue(request.getProperties().getEntityInfo(), value);
		request.setValues(new ArrayList<>());
		request.getValues().add(CrudBuilder0.convertValue(value));
		return this;
	}
	
	public CrudBuilder addValue(Object value) {
		CrudBuilder0.checkValue(request.getProperties().getEntityInfo(), value);
		request.addValue(CrudBuilder0.convertValue(value));
		return this;
	}
	
	/**
	 * Same replace-and-validate pattern as setValues, but joins are stored as given once checkJoin
	 * has verified their entity info, relations and optional store field.
	 */
	public CrudBuilder setJoins(List<Join> joins) {
		if (joins != null) {
			request.setJoins(new ArrayList<>());
			for (Join join : joins) {
				CrudBuilder0.checkJoin(request.getProperties().getEntityInfo(), join);
				request.getJoins().add(join);
			}
		} else {
			request.setJoins(null);
		} 
		return this;
	}
	
	public CrudBuilder addJoin(Join join) {
		CrudBuilder0.checkJoin(request.getProperties().getEntityInfo(), join);
		request.addJoin(join);
		return this;
	}
	
	/**
	 * Stacks are checked only for missing parts, not against this builder's entity.
	 */
	public CrudBuilder setStacks(List<Stack> stacks) {
		if (stacks != null) {
			request.setStacks(new ArrayList<>());
			for (Stack stack : stacks) {
				CrudBuilder0.checkStack(stack);
				request.getStacks().add(stack);
			}
		} else {
			request.setStacks(null);
		} 
		return this;
	}
	
	public CrudBuilder addStack(Stack stack) {
		CrudBuilder0.checkStack(stack);
		request.addStack(stack);
		return this;
	}
	
	// -------------------------------------------------------------------------------------------
	
	// CrudProperties
	
	public CrudBuilder setUseNative(Boolean useNative) {
		// Setting native mode explicitly to true makes execute skip its replica-based detection,
		// while false or null lets execute recompute it.
		request.getProperties().setUseNative(useNative);
		return this;
	}
	
	public CrudBuilder setMaxLimit(Integer maxLimit) {
		request.getProperties().setMaxLimit(maxLimit);
		return this;
	}
	
	// -------------------------------------------------------------------------------------------

	private void checkNativeJoins() {
		// Switches the request to native mode at the first join with a positive replica; for join
		// replicas null, 0, 2 the scan stops at the third join and returns.
		if (!Boolean.TRUE.equals(request.getProperties().getUseNative()) 
				&& request.getJoins() != null) {
			for (Join join : request.getJoins()) {
				if (join.getReplica() != null && join.getReplica() > 0) {
					request.getProperties().setUseNative(Boolean.TRUE);
					return;
				}
			}
		}
	}
	
	/**
	 * Same early-return scan as checkNativeJoins, applied to the stacks' replicas.
	 */
	private void checkNativeStacks() {
		if (!Boolean.TRUE.equals(request.getProperties().getUseNative()) 
				&& request.getStacks() != null) {
			for (Stack stack : request.getStacks()) {
				if (stack.getReplica() != null && stack.getReplica() > 0) {
					request.getProperties().setUseNative(Boolean.TRUE);
					return;
				}
			}
		}
	}
	
	/**
	 * The action is recorded before the native decision. If native mode is not already true, it
	 * becomes true when the request replica is positive, and the join and stack checks can only
	 * raise it to true. A request with replica null and one join of replica 1 therefore ends up
	 * native.
	 */
	public Result execute(CrudAction action) {
		request.getProperties().addAction(action);
		if (!Boolean.TRUE.equals(request.getProperties().getUseNative())) {
			request.getProperties().setUseNative(request.getReplica() != null && request.getReplica() > 0);
			checkNativeJoins();
			checkNativeStacks();
		}
		return handler.execute(action, request);
	}
	
	/**
	 * The cast is unchecked because of erasure, so a mismatched T surfaces as a ClassCastException
	 * at the caller's assignment, not here.
	 */
	@SuppressWarnings("unchecked")
	public <T> T valueOf(CrudAction action) {
		Result result = execute(action);
		return (T) result.getData();
	}
	
	// -------------------------------------------------------------------------------------------
	
	// CRUD
	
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
	
	public <K,V> Map<K,V> map() {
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
	
	// -------------------------------------------------------------------------------------------
	
	public static CrudBuilder of(CrudHandler handler, TrxManagerInfo trxManagerInfo, Class<?> entityType) {
		ErrorHelper.throwNull(handler, "CrudHandler required");
		ErrorHelper.throwNull(trxManagerInfo, "TrxManagerInfo required");
		ErrorHelper.throwNull(entityType, "Entity type required");
		EntityInfo entityInfo = trxManagerInfo.getEntityInfo(entityType);
		ErrorHelper.throwNull(entityInfo, "EntityInfo not found, entity: {}, trxManager: {}", entityType.getName(), trxManagerInfo.getName());
		CrudRequest request = CrudRequest.of(entityInfo);
		return new CrudBuilder(handler, request);
	}
	
	public static CrudBuilder of(CrudHandler handler, EntityInfo entityInfo) {
		ErrorHelper.throwNull(handler, "CrudHandler required");
		ErrorHelper.throwNull(entityInfo, "EntityInfo required");
		CrudRequest request = CrudRequest.of(entityInfo);
		return new CrudBuilder(handler, request);
	}
	
	// -------------------------------------------------------------------------------------------
	
	public static MapStringObject nodeToMap(JsonNode node) {
		return CrudHelperNode.nodeToMap(node);
	}
	
	/**
	 * Shared mapper instances; nonull is also the mapper convertValue uses to turn objects into
	 * JSON nodes.
	 */
	public static DataMapper nuller() {
		return CrudHelper0.Mapper.nuller;
	}
	
	public static DataMapper nonull() {
		return CrudHelper0.Mapper.nonull;
	}

}
