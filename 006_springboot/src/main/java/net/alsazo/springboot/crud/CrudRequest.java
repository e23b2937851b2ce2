/*
 * Holds the parameters of one CRUD call (target entity, ids, paging, filters, orders, field
 * selection, values, joins and stacks), each set through chained setters that return the same
 * instance. Instances come from the static of factories, which always attach a CrudProperties
 * object, or from copy, which clones a request, restores the entity metadata and converts the ids
 * to the entity's id types. CrudRest in this package fills one through these setters, including
 * the protected setMap, and serialises it; the two JsonIgnore fields stay out of that form.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;

import org.springframework.util.Assert;

public class CrudRequest {

	private String 				manager;
	private String 				name;
	private Integer 			replica;
	    	
	private List<Object>   		ids;
	private MapConfig			map;
	private Page				page;
	private Integer				start;
	private Integer				limit;		
	private List<Filter>		filters;  		
	private List<String>		orders;	
	private List<String>		fields;
	private List<String>		loads;
	private List<MapStringObject> values;
	
	private List<Join>			joins;
	private List<Stack>			stacks;
	
	/**
	 * Entity metadata for the call; Jackson skips it, so it is neither written to nor read from
	 * the JSON form.
	 */
	@JsonIgnore
	private CrudProperties		properties;
	/**
	 * Extra filters kept beside the filters list and, like properties, left out of the JSON form.
	 */
	@JsonIgnore
	private List<Filter>		spesifics;

	/**
	 * Private, so callers outside the class get instances through of or copy.
	 */
	private CrudRequest() {}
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
	protected CrudRequest setMap(MapConfig map) {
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
	public CrudRequest setOrders(List<String> orders) {
		this.orders = orders;
		return this;
	}
	public CrudRequest setFields(List<String> fields) {
		this.fields = fields;
		return this;
	}
	public CrudRequest setLoads(List<String> loads) {
		this.loads = loads;
		return this;
	}
	public CrudRequest setValues(List<MapStringObject> values) {
		this.values = values;
		return this;
	}
	public CrudRequest setJoins(List<Join> joins) {
		this.joins = joins;
		return this;
	}
	public CrudRequest setStacks(List<Stack> stacks) {
		this.stacks = stacks;
		return this;
	}
	public CrudRequest setSpesifics(List<Filter> spesifics) {
		this.spesifics = spesifics;
		return this;
	}
	protected CrudRequest setProperties(CrudProperties properties) {
		this.properties = properties;
		return this;
	}
	
	/**
	 * Builds a request bound to an entity, storing in new properties the entity info itself, the
	 * entity class name and the name of the entity's transaction manager info.
	 */
	public static CrudRequest of(EntityInfo entityInfo) {
		Assert.notNull(entityInfo, "EntityInfo is required");
		CrudProperties properties = new CrudProperties();
		properties.setEntityInfo(entityInfo);
		properties.setClassName(entityInfo.getEntityClass().getName());
		properties.setManagerName(entityInfo.getTrxManagerInfo().getName());
		return new CrudRequest().setProperties(properties);
	}
	
	public static CrudRequest of(CrudProperties properties) {
		Assert.notNull(properties, "CrudProperties is required");
		return new CrudRequest().setProperties(properties);
	}
	
	/**
	 * Package-private; only the name is set, with empty properties, and this is how CrudRest.of
	 * starts its request.
	 */
	static CrudRequest of(String name) {
		Assert.hasLength(name, "Name is required");
		return new CrudRequest().setName(name).setProperties(new CrudProperties());
	}
	
	/**
	 * After CrudHelper0.copy, the entity info of the input's properties, joins and stacks is set
	 * again on their copies, matched by index, so the copied lists must have the same length and
	 * order as the input's.
	 */
	public static CrudRequest copy(CrudRequest input) {
		CrudRequest request = CrudHelper0.copy(input, CrudRequest.class);
		EntityInfo entityInfo = null;
		if (input.getProperties() != null) {
			entityInfo = input.getProperties().getEntityInfo();
			CrudProperties properties = CrudHelper0.copy(input.getProperties(), CrudProperties.class);
			properties.setEntityInfo(entityInfo);
			request.setProperties(properties);
		}
		if (request.getJoins() != null) {			
			for (int i = 0; i < request.getJoins().size(); i++) {
				request.getJoins().get(i).setEntityInfo(input.getJoins().get(i).getEntityInfo());
			}
		}
		if (request.getStacks() != null) {
			for (int i = 0; i < request.getStacks().size(); i++) {
				Stack stack = request.getStacks().get(i);
				stack.setEntityInfo(input.getStacks().get(i).getEntityInfo());
			}
		}
		// Ids are converted only when entity info is known; without properties the ids stay as
		// copied.
		if (request.getIds() != null && entityInfo != null) {
			IdInfo idInfo = entityInfo.getIdInfo();						
			// With a composite id each id is converted to the entity class itself; otherwise each
			// id gets the type of the first id field, e.g. for a single Long id field every
			// element of ids is passed to CrudHelper0.convert with Long as the target.
			if (EntityIdType.COMPOSITE.equals(idInfo.getIdType())) {
				for (int i = 0; i < request.getIds().size(); i++) {
					final Object entityId = request.getIds().get(i);
					request.getIds().set(i, CrudHelper0.convert(entityId, entityInfo.getEntityClass()));
				}
			} else {
				final FieldInfo fieldInfo = entityInfo.getFieldInfo(idInfo.getFields().iterator().next()); 
				for (int i = 0; i < request.getIds().size(); i++) {
					request.getIds().set(i, CrudHelper0.convert(request.getIds().get(i), fieldInfo.getType()));
				}
			}
		}
		return request;
	}
	
	public String getManager() {
		return manager;
	}
	public String getName() {
		return name;
	}
	public Integer getReplica() {
		return replica;
	}
	public List<Object> getIds() {
		return ids;
	}
	public MapConfig getMap() {
		return map;
	}
	public Page getPage() {
		return page;
	}
	public Integer getStart() {
		return start;
	}
	public Integer getLimit() {
		return limit;
	}	
	public List<Filter> getFilters() {			
		return filters;
	}   		
	public List<String> getOrders() {
		return orders;
	}	
	public List<String> getFields() {
		return fields;
	}
	public List<String> getLoads() {
		return loads;
	}
	public List<MapStringObject> getValues() {
		return values;
	}
	public List<Join> getJoins() {
		return joins;
	}
	public List<Stack> getStacks() {
		return stacks;
	}
	public CrudProperties getProperties() {
		return properties;
	}
	public List<Filter> getSpesifics() {
		return spesifics;
	}
	
	/**
	 * Options for shaping results as maps, a key list and a flat switch; CrudRest creates it when
	 * either is first set.
	 */
	public static final class MapConfig {
		private List<String> keys;
		private Boolean flat;		
		public void setKeys(List<String> keys) {
			this.keys = keys;
		}
		public void setFlat(Boolean flat) {
			this.flat = flat;
		}
		public List<String> getKeys() {
			return keys;
		}
		public Boolean getFlat() {
			return flat;
		}		
	}
	
}
