/*
 * Bundles request input as plain values: a manager and name, an id, a Page, and filters, orders,
 * fields, excludes and loads held as raw strings. It also has a free string value and a byte
 * array. The setters return this for chaining, and Lombok generates getters only.
 */
package net.alsazo.springboot.crud;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.object.Page;

@Getter
@Setter(AccessLevel.NONE)
public class CrudInput {
	
	private String 				manager;
	private String 				name;
	private String 				id;
	private Page   				page;
	private String 				filters;
	private String 				orders;
	private String 				fields;
	private String 				excludes;
	private String 				loads;
	// tambahan parameter untuk service method selain CRUD
	private String 				value; // string
	/**
	 * The array reference is stored as given and not copied, so later writes by the caller show
	 * through getData.
	 */
	private byte[] 				data; // byte array
	
	public CrudInput setManager(String manager) {
		this.manager = manager;
		return this;
	}

	public CrudInput setName(String name) {
		this.name = name;
		return this;
	}
	
	public CrudInput setId(String id) {
		this.id = id;
		return this;
	}
	
	public CrudInput setPage(Page page) {
		this.page = page;
		return this;
	}

	public CrudInput setFilters(String filters) {
		this.filters = filters;
		return this;
	}

	public CrudInput setOrders(String orders) {
		this.orders = orders;
		return this;
	}

	public CrudInput setFields(String fields) {
		this.fields = fields;
		return this;
	}
	
	public CrudInput setExcludes(String excludes) {
		this.excludes = excludes;
		return this;
	}

	public CrudInput setLoads(String loads) {
		this.loads = loads;
		return this;
	}

	public CrudInput setValue(String value) {
		this.value = value;
		return this;
	}
	
	public CrudInput setData(byte[] data) {
		this.data = data;
		return this;
	}

}
