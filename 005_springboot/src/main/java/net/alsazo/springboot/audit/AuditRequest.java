/*
 * Describes a query for audit data: manager and entity names, a type, paging, filters, ordering
 * strings and the entity class. Setters replace whole values and return this for chaining, while
 * addFilter and addOrder append to collections only after their input passes a null check.
 */
package net.alsazo.springboot.audit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.alsazo.springboot.crud.Filter;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringSet;

public class AuditRequest implements Serializable {
	
	private static final long serialVersionUID = -4152581222821630496L;
	
	@Getter private String manager;
	@Getter private String entity;
	@Getter private String type;
	@Getter private Page page;
	@Getter private List<Filter> filters;
	@Getter private StringSet orders;
	/**
	 * Stored apart from the entity name string; the two are set independently and nothing here
	 * keeps them consistent.
	 */
	@Getter private Class<?> classOfEntity;
	
	public AuditRequest setManager(String manager) {
		this.manager = manager;
		return this;
	}
	
	public AuditRequest setEntity(String entity) {
		this.entity = entity;
		return this;
	}
	
	public AuditRequest setType(String type) {
		this.type = type;
		return this;
	}
	
	public AuditRequest setPage(Page page) {
		this.page = page;
		return this;
	}
	
	public AuditRequest setFilters(List<Filter> filters) {
		this.filters = filters;
		return this;
	}
	
	public AuditRequest addFilter(Filter filter) {
		// A null filter is ignored and does not create the list.
		if (filter != null) {
			this.filters = ObjectHelper.useOrDefault(this.filters, ArrayList::new);
			this.filters.add(filter);
		}
		return this;
	}
	
	public AuditRequest setOrders(StringSet orders) {
		this.orders = orders;
		return this;
	}
	
	public AuditRequest addOrder(String order) {
		// Null and empty order strings are skipped, so they never cause the orders collection to
		// be created.
		if (order != null && !order.isEmpty()) {
			this.orders = ObjectHelper.useOrDefault(this.orders, StringSet::new);
			this.orders.add(order);
		}
		return this;
	}
	
	public AuditRequest setClassOfEntity(Class<?> classOfEntity) {
		this.classOfEntity = classOfEntity;
		return this;
	}

}
