/*
 * Serializable set of parameters for one CRUD call: the manager, the entity name or class, a
 * single id or an id list, and paging by Page or by start and limit. It also carries filters,
 * order, group, field, load and sizeof name lists, and one or many value maps. Setters other than
 * setManager return this for chaining, and the add methods create their list on first use. The id,
 * ids, value and values fields are transient, so Java serialization leaves them null on the
 * receiving side.
 */
package net.alsazo.springboot.crud;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.entity.EntityFilter;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.util.BeanUtil;

public class CrudRequest implements Serializable {
	
	private static final long serialVersionUID = 6659427410713041227L;
	
	private String manager;
	private String name;
	private transient Object id;
	private transient List<?> ids;
	private String mapkey;
	private Page page;	
	private Integer start;
	private Integer limit;
	private List<EntityFilter> filter;
	/**
	 * Entries are field paths with dots or double underscores, and a leading minus means
	 * descending, as read by CrudHelper2.builder.
	 */
	private List<String> order;
	private List<String> group;
	/**
	 * These are field paths to select; CrudHelper2.builder adds joins for paths with more than one
	 * segment.
	 */
	private List<String> field;
	private List<String> load;
	private List<String> sizeof;
	private transient Map<String, Object> value;
	private transient List<Map<String, Object>> values;
	private Class type;
	private boolean noarray;
	
	public CrudRequest() {}
	
	/**
	 * Leaves page null.
	 */
	public CrudRequest(Class type) {
		this(type, null);
	}	
	
	public CrudRequest(Class type, Page page) {		
		this.type = type;
		this.page = page;
	}
	
	public String getManager() {
		return manager;
	}
	/**
	 * Returns void, so unlike the other setters it cannot be chained.
	 */
	public void setManager(String manager) {
		this.manager = manager;
	}
	
	public String getName() {
		return name;
	}
	public CrudRequest setName(String name) {
		this.name = name;
		return this;
	}
	
	/**
	 * The cast is unchecked, so a wrong type argument fails with ClassCastException at the
	 * caller's assignment, not here.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getId() {
		return (T)id;
	}
	/**
	 * Rejects any Collection or array, so several ids must go through setIds. Null is accepted and
	 * clears the id.
	 */
	@SuppressWarnings("rawtypes")
	public <T> CrudRequest setId(T id) {
		if(id != null) {
			Class clazz = id.getClass();
			if(Collection.class.isAssignableFrom(clazz) || clazz.isArray()) {
				throw BeanUtil.exception("Collection or Array is not acceptable for id");
			}
		}
		this.id = id;
		return this;
	}
	
	@SuppressWarnings("unchecked")
	public <T> List<T> getIds() {
		return (List<T>)ids;
	}
	public <T> CrudRequest setIds(List<T> ids) {
		this.ids = ids;
		return this;
	}
	
	public String getMapkey() {
		return mapkey;
	}
	public CrudRequest setMapkey(String mapkey) {
		this.mapkey = mapkey;
		return this;
	}
	
	public Page getPage() {
		return page;
	}
	public CrudRequest setPage(Page<?> page) {
		this.page = page;
		return this;
	}

	public Integer getStart() {
		return start;
	}
	public CrudRequest setStart(Integer start) {
		this.start = start;
		return this;
	}
	
	public Integer getLimit() {
		return limit;
	}
	public CrudRequest setLimit(Integer limit) {
		this.limit = limit;
		return this;
	}
	
	public List<EntityFilter> getFilter() {
		return filter;
	}
	public CrudRequest setFilter(List<EntityFilter> filter) {
		this.filter = filter;
		return this;
	}
	public CrudRequest addFilter(EntityFilter filter) {
		// Because the list is created lazily, getFilter stays null until a filter is set or added.
		if(this.filter == null) {
			this.filter = new ArrayList<EntityFilter>();
		}
		this.filter.add(filter);
		return this;
	}
	
	public List<String> getOrder() {
		return order;
	}
	public CrudRequest setOrder(List<String> order) {
		this.order = order;
		return this;
	}
	public CrudRequest addOrder(String order) {
		// The order list is created on first use in the same way.
		if(this.order == null) {
			this.order = new ArrayList<String>();
		}
		this.order.add(order);
		return this;
	}
	
	public List<String> getGroup() {
		return group;
	}
	public CrudRequest setGroup(List<String> group) {
		this.group = group;
		return this;
	}
	public CrudRequest addGroup(String group) {
		if(this.group == null) {
			this.group = new ArrayList<String>();
		}
		this.group.add(group);
		return this;
	}
	
	public List<String> getField() {
		return field;
	}
	public CrudRequest setField(List<String> field) {
		this.field = field;
		return this;
	}
	
	public List<String> getLoad() {
		return load;
	}
	public CrudRequest setLoad(List<String> load) {
		this.load = load;
		return this;
	}
	
	public List<String> getSizeof() {
		return sizeof;
	}
	public CrudRequest setSizeof(List<String> sizeof) {
		this.sizeof = sizeof;
		return this;
	}
	
	public Map<String, Object> getValue() {
		return value;
	}
	public CrudRequest setValue(Map<String, Object> value) {
		this.value = value;
		return this;
	}
	
	public List<Map<String, Object>> getValues() {
		return values;
	}
	public CrudRequest setValues(List<Map<String, Object>> values) {
		this.values = values;
		return this;
	}
	
	public Class getType() {
		return type;
	}
	public CrudRequest setType(Class type) {
		this.type = type;
		return this;
	}
	
	public boolean isNoarray() {
		return noarray;
	}
	public CrudRequest setNoarray(boolean noarray) {
		this.noarray = noarray;
		return this;
	}
	
}
