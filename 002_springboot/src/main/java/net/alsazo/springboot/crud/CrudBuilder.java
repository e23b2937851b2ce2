package net.alsazo.springboot.crud;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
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

	private final CrudHandler handler;
	private final CrudRequest request;

	/**
	 * Instances come only from the of factories, which validate handler and entity first.
	 */
	private CrudBuilder(CrudHandler handler, CrudRequest request) {
		this.handler = handler;
		this.request = request;
	}

	/* setter/adder */

	public CrudBuilder setReplica(Integer replica) {
		// Null leaves the current replica unchanged; values below 1, such as 0, are rejected.
		if (replica != null) {
			ErrorHelper.throwIf(replica < 1, (Callable<CharSequence>) () -> StringHelper.format("Invalid replica: {}", replica));
			request.setReplica(replica);
		}
		return this;
	}

	/**
	 * Null leaves the existing ids untouched. Otherwise the list is replaced before validation, so
	 * an invalid id leaves a partly filled list behind.
	 */
	public CrudBuilder setIds(List<Object> ids) {
		if (ids != null) {
			request.setIds(new ArrayList<>());
			for (Object id : ids) {
				CrudBuilder0.checkId(request.getProperties().getEntityInfo(), id);
				request.getIds().add(id);
			}
		}
		return this;
	}

	public CrudBuilder setId(Object id) {
		CrudBuilder0.checkId(request.getProperties().getEntityInfo(), id);
		// setIds returns the request, so the single id replaces any earlier ids as a one-element
		// list.
		request.setIds(new ArrayList<>()).getIds().add(id);
		return this;
	}

	public CrudBuilder setMapKeys(StringSet keys) {
		// The map settings are created lazily, so setMapKeys and setMapFlat can be called in
		// either order.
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
		// Unlike setIds, a null list here clears the values. Each value is checked and then
		// normalized to a MapStringObject.
		if (values != null) {
			request.setValues(new ArrayList<>());
			for (Object value : values) {
				CrudBuilder0.checkValue(request.getProperties().getEntityInfo(), value);
				request.getValues().add(CrudBuilder0.convertValue(value));
			}
		}
		else {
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

	public CrudBuilder setJoins(List<Join> joins) {
		if (joins != null) {
			request.setJoins(new ArrayList<>());
			for (Join join : joins) {
				CrudBuilder0.checkJoin(request.getProperties().getEntityInfo(), join);
				request.getJoins().add(join);
			}
		}
		else {
			request.setJoins(null);
		}
		return this;
	}

	public CrudBuilder addJoin(Join join) {
		CrudBuilder0.checkJoin(request.getProperties().getEntityInfo(), join);
		request.addJoin(join);
		return this;
	}

	public CrudBuilder setStacks(List<Stack> stacks) {
		if (stacks != null) {
			request.setStacks(new ArrayList<>());
			for (Stack stack : stacks) {
				CrudBuilder0.checkStack(stack);
				request.getStacks().add(stack);
			}
		}
		else {
			request.setStacks(null);
		}
		return this;
	}

	public CrudBuilder addStack(Stack stack) {
		CrudBuilder0.checkStack(stack);
		request.addStack(stack);
		return this;
	}

	/* properties */

	public CrudBuilder setUseNative(Boolean useNative) {
		// TRUE pins native mode; false or null can still be switched to true by execute.
		request.getProperties().setUseNative(useNative);
		return this;
	}

	public CrudBuilder setMaxLimit(Integer maxLimit) {
		request.getProperties().setMaxLimit(maxLimit);
		return this;
	}

	/* execute */

	private void checkNativeJoins() {
		// Skipped when native is already on; the first join with a replica above 0 turns it on.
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

	/**
	 * The action is recorded first. An explicit TRUE for useNative is kept. Otherwise the flag is
	 * recomputed: it becomes true if the request, any join or any stack has a replica above 0 (for
	 * example, replica 2 on one join), and false otherwise.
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
	 * Unchecked cast: a type mismatch surfaces as a ClassCastException where the caller assigns
	 * the result.
	 */
	public <T> T valueOf(CrudAction action) {
		Result result = execute(action);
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
	 * The entity must be registered in the given trxManagerInfo; otherwise the error names both
	 * the entity and the transaction manager.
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

	public static DataMapper nuller() {
		return CrudHelper0.Mapper.nuller;
	}

	public static DataMapper nonull() {
		return CrudHelper0.Mapper.nonull;
	}

}
