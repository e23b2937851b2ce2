/*
 * Carries the parameters of one CRUD operation: the target manager and name, ids, paging, filters,
 * field selections, values, joins and stacks, plus the CrudProperties describing the entity.
 * Instances come only from the of factories, each of which attaches a CrudProperties. The web
 * helpers then fill fields through fluent setters that return this for chaining. The add methods
 * ignore null and create their collection on first use, while the set methods replace the
 * collection outright, null included. Lombok's @Getter supplies the getters, and properties and
 * spesifics are left out of Jackson serialization.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringSet;

/**
 * Request object.
 * 
 */
@Getter
public class CrudRequest {

	private String manager;
	
	private String name;
	
	/**
	 * The web helpers set this only to positive values, and at the same moment they switch the
	 * properties to native mode.
	 */
	private Integer replica;
	
	/**
	 * Null when no id was supplied. It may be an empty list when ids were given but none
	 * converted.
	 */
	private List<Object> ids;
	
	private CrudMap map;
	
	/**
	 * Page and start/limit are alternatives: the web helpers set either page or start and limit,
	 * never both.
	 */
	private Page page;
	
	private Integer start;
	
	private Integer limit;
	
	private List<Filter> filters;
	
	private StringSet orders;
	
	private StringSet fields;
	
	private StringSet excludes;
	
	private StringSet loads;
	
	private List<MapStringObject> values;
	
	private List<Join> joins;
	
	private List<Stack> stacks;
	
	/**
	 * Set by every of factory, and replaceable only within the package or by subclasses.
	 */
	@JsonIgnore
	private CrudProperties properties;
	
	/**
	 * Hidden from JSON and filled only through setSpesifics or addSpesific.
	 */
	@JsonIgnore
	private List<Filter> spesifics;
	
	/**
	 * Private so that every instance passes through an of factory and has properties set.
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
	 * Null ids are dropped. The first non-null id obtains a list through ObjectHelper.useOrDefault
	 * with ArrayList::new as the fallback, and later ids append to it.
	 */
	public CrudRequest addId(Object id) {
		if (id != null) {
			this.ids = ObjectHelper.useOrDefault(this.ids, ArrayList::new);
			this.ids.add(id);
		}
		return this;
	}
			
	/**
	 * Protected because the map is built by the package's web helpers from the map parameter.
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
			this.filters = ObjectHelper.useOrDefault(this.filters, ArrayList::new);
			this.filters.add(filter);
		}
		return this;
	}
	
	public CrudRequest setOrders(StringSet orders) {
		this.orders = orders;
		return this;
	}

	/**
	 * Orders, fields, excludes and loads are StringSet collections, so their add methods fall back
	 * to StringSet::new instead of ArrayList::new.
	 */
	public CrudRequest addOrder(String order) {
		if (order != null) {
			this.orders = ObjectHelper.useOrDefault(this.orders, StringSet::new);
			this.orders.add(order);
		}
		return this;
	}

	public CrudRequest setFields(StringSet fields) {
		this.fields = fields;
		return this;
	}
	
	public CrudRequest addField(String field) {
		if (field != null) {
			this.fields = ObjectHelper.useOrDefault(this.fields, StringSet::new);
			this.fields.add(field);
		}
		return this;
	}
	
	public CrudRequest setExcludes(StringSet excludes) {
		this.excludes = excludes;
		return this;
	}
	
	public CrudRequest addExclude(String exclude) {
		if (exclude != null) {
			this.excludes = ObjectHelper.useOrDefault(this.excludes, StringSet::new);
			this.excludes.add(exclude);
		}
		return this;
	}
	
	public CrudRequest setLoads(StringSet loads) {
		this.loads = loads;
		return this;
	}
	
	public CrudRequest addLoad(String load) {
		if (load != null) {
			this.loads = ObjectHelper.useOrDefault(this.loads, StringSet::new);
			this.loads.add(load);
		}
		return this;
	}
	
	public CrudRequest setValues(List<MapStringObject> values) {
		this.values = values;
		return this;
	}
	
	public CrudRequest addValue(MapStringObject value) {
		if (value != null) {
			this.values = ObjectHelper.useOrDefault(this.values, ArrayList::new);
			this.values.add(value);
		}
		return this;
	}
	
	public CrudRequest setJoins(List<Join> joins) {
		this.joins = joins;
		return this;
	}
		
	public CrudRequest addJoin(Join join) {
		if (join != null) {
			this.joins = ObjectHelper.useOrDefault(this.joins, ArrayList::new);
			this.joins.add(join);
		}
		return this;
	}
		
	public CrudRequest setStacks(List<Stack> stacks) {
		this.stacks = stacks;
		return this;
	}
	
	public CrudRequest addStack(Stack stack) {
		if (stack != null) {
			this.stacks = ObjectHelper.useOrDefault(this.stacks, ArrayList::new);
			this.stacks.add(stack);
		}
		return this;
	}
	
	public CrudRequest setSpesifics(List<Filter> spesifics) {
		this.spesifics = spesifics;
		return this;
	}
	
	public CrudRequest addSpesific(Filter spesific) {
		if (spesific != null) {
			this.spesifics = ObjectHelper.useOrDefault(this.spesifics, ArrayList::new);
			this.spesifics.add(spesific);
		}
		return this;
	}
	
	protected CrudRequest setProperties(CrudProperties properties) {
		this.properties = properties;
		return this;
	}
	
	/**
	 * Builds new CrudProperties from the entity itself, taking the class name from getEntityClass
	 * and the manager name from its TrxManagerInfo. entityInfo must be non-null, and so must its
	 * TrxManagerInfo, or getName throws NullPointerException.
	 */
	public static CrudRequest of(EntityInfo entityInfo) {		
		ErrorHelper.throwNull(entityInfo, () -> "EntityInfo required");
		CrudProperties properties = new CrudProperties();
		properties.setEntityInfo(entityInfo);
		properties.setClassName(entityInfo.getEntityClass().getName());
		properties.setManagerName(entityInfo.getTrxManagerInfo().getName());
		return new CrudRequest().setProperties(properties);
	}
	
	/**
	 * Uses the given properties object as it is, so later changes made through the request, such
	 * as useNative, affect that same object.
	 */
	public static CrudRequest of(CrudProperties properties) {
		ErrorHelper.throwNull(properties, () -> "CrudProperties required");
		return new CrudRequest().setProperties(properties);
	}
	
	/**
	 * Package-private. It rejects blank names and sets only the name with an empty CrudProperties
	 * that carries no entity info.
	 */
	static CrudRequest of(String name) {
		ErrorHelper.throwBlank(name, () -> "Name required");
		return new CrudRequest().setName(name).setProperties(new CrudProperties());
	}
	
	
}
