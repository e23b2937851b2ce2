/*
 * Describes one CRUD call: the target manager and entity name, the replica, ids, map, paging,
 * filters, field selections, values, joins and stacks. Instances come only from the of factories,
 * which bind a CrudProperties object. The web helpers then fill the fields through the chaining
 * setters. Each add method ignores null and keeps the list or set that ObjectHelper.useOrDefault
 * returns.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringSet;

import org.springframework.util.Assert;

@Getter
public class CrudRequest {

	/**
	 * The helpers set manager to the resolved transaction manager name, which is not necessarily
	 * the raw parameter.
	 */
	private String manager;
	private String name;
	
	private Integer replica;
	private List<Object> ids;
	private CrudMap map;

	/**
	 * The helpers fill either page or start and limit, never both. Nothing here enforces that, so
	 * direct callers may set all three.
	 */
	private Page page;
	private Integer start;
	private Integer limit;
	
	private List<Filter> filters;
	private StringSet orders;
	private StringSet fields;
	private StringSet excludes;
	private StringSet loads;
	
	/**
	 * The helpers always put exactly one map into values, taken from the value parameter.
	 */
	private List<MapStringObject> values;
	private List<Join> joins;
	private List<Stack> stacks;

	/**
	 * Left out of JSON. It is the instance given to of(CrudProperties), so writes through it, such
	 * as setUseNative, change that object.
	 */
	@JsonIgnore
	private CrudProperties properties;
	
	/**
	 * Not filled by the web helpers and left out of JSON. It is set only through setSpesifics or
	 * addSpesific.
	 */
	@JsonIgnore
	private List<Filter> spesifics;
	
	/**
	 * The private constructor forces use of the of factories and rules out subclasses declared
	 * outside this class.
	 */
	private CrudRequest() {
		
	}
	
	public CrudRequest setManager(String manager) {
		this.manager = manager;
		return this;
	}
	
	public CrudRequest setName(String name) {
		this.name = name;
		return this;
	}
	
	public CrudRequest setReplica(Integer replica) {
		this.replica = replica;
		return this;
	}
	
	public CrudRequest setIds(List<Object> ids) {
		this.ids = ids;
		return this;
	}
	
	/**
	 * A null id is ignored. Otherwise the list comes from useOrDefault and is stored before the
	 * add.
	 */
	public CrudRequest addId(Object id) {
		if (id != null) {
			ids = ObjectHelper.useOrDefault(ids, ArrayList::new);
			ids.add(id);
		}
		return this;		
	}
	
	/**
	 * Protected together with the private constructor means only code in this package can call it,
	 * as the web helpers do when parsing map.
	 */
	protected CrudRequest setMap(CrudMap map) {
		this.map = map;
		return this;
	}
	
	public CrudRequest setPage(Page page) {
		this.page = page;
		return this;
	}
	
	public CrudRequest setStart(Integer start) {
		this.start = start;
		return this;
	}
	
	public CrudRequest setLimit(Integer limit) {
		this.limit = limit;
		return this;
	}
	
	public CrudRequest setFilters(List<Filter> filters) {
		this.filters = filters;
		return this;
	}
	
	public CrudRequest addFilter(Filter filter) {
		if (filter != null) {
			filters = ObjectHelper.useOrDefault(filters, ArrayList::new);
			filters.add(filter);
		}
		return this;
	}
	
	public CrudRequest setOrders(StringSet orders) {
		this.orders = orders;
		return this;
	}
	
	public CrudRequest addOrder(String order) {
		if (order != null) {
			orders = ObjectHelper.useOrDefault(orders, StringSet::new);
			orders.add(order);
		}
		return this;		
	}
	
	public CrudRequest setFields(StringSet fields) {
		this.fields = fields;
		return this;
	}

	public CrudRequest addField(String field) {
		if (field != null) {
			fields = ObjectHelper.useOrDefault(fields, StringSet::new);
			fields.add(field);
		}
		return this;		
	}

	public CrudRequest setExcludes(StringSet excludes) {
		this.excludes = excludes;
		return this;
	}
	
	public CrudRequest addExclude(String exclude) {
		if (exclude != null) {
			excludes = ObjectHelper.useOrDefault(excludes, StringSet::new);
			excludes.add(exclude);
		}
		return this;		
	}
	
	public CrudRequest setLoads(StringSet loads) {
		this.loads = loads;
		return this;
	}
	
	public CrudRequest addLoad(String load) {
		if (load != null) {
			loads = ObjectHelper.useOrDefault(loads, StringSet::new);
			loads.add(load);
		}
		return this;		
	}
	
	public CrudRequest setValues(List<MapStringObject> values) {
		this.values = values;
		return this;
	}
	
	public CrudRequest addValue(MapStringObject value) {
		if (value != null) {
			values = ObjectHelper.useOrDefault(values, ArrayList::new);
			values.add(value);
		}
		return this;		
	}
	
	public CrudRequest setJoins(List<Join> joins) {
		this.joins = joins;
		return this;
	}
	
	public CrudRequest addJoin(Join join) {
		if (join != null) {
			joins = ObjectHelper.useOrDefault(joins, ArrayList::new);
			joins.add(join);
		}
		return this;		
	}
	
	public CrudRequest setStacks(List<Stack> stacks) {
		this.stacks = stacks;
		return this;
	}
	
	public CrudRequest addStack(Stack stack) {
		if (stack != null) {
			stacks = ObjectHelper.useOrDefault(stacks, ArrayList::new);
			stacks.add(stack);
		}
		return this;		
	}
	
	public CrudRequest setSpesifics(List<Filter> spesifics) {
		this.spesifics = spesifics;
		return this;
	}
	
	public CrudRequest addSpesific(Filter spesific) {
		if (spesific != null) {
			spesifics = ObjectHelper.useOrDefault(spesifics, ArrayList::new);
			spesifics.add(spesific);
		}
		return this;		
	}
	
	/**
	 * Callable only within this package. Each of factory calls it exactly once.
	 */
	protected CrudRequest setProperties(CrudProperties properties) {
		this.properties = properties;
		return this;
	}
	
	/**
	 * Builds fresh properties from the EntityInfo, taking className from its entity class and
	 * managerName from its TrxManagerInfo. All flags and lists start null, so enableLoad is null
	 * and loads count as enabled.
	 */
	public static CrudRequest of(EntityInfo entityInfo) {
		Assert.notNull(entityInfo, "EntityInfo is required");
		CrudProperties properties = new CrudProperties();
		properties.setEntityInfo(entityInfo);
		properties.setClassName(entityInfo.getEntityClass().getName());
		properties.setManagerName(entityInfo.getTrxManagerInfo().getName());
		return new CrudRequest().setProperties(properties);		
	}
	
	/**
	 * Keeps the given properties object as is, without copying it.
	 */
	public static CrudRequest of(CrudProperties properties) {
		Assert.notNull(properties, "CrudProperties is required");
		return new CrudRequest().setProperties(properties);
	}
	
	/**
	 * Package-private. The properties start empty with no EntityInfo, so
	 * getProperties().getEntityInfo() returns null for such a request.
	 */
	static CrudRequest of(String name) {
		Assert.hasLength(name, "Name is required");
		return new CrudRequest().setName(name).setProperties(new CrudProperties());
	}

}
