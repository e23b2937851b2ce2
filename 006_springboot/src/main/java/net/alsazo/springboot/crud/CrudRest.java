/*
 * Builds a CrudRequest through a fluent API and renders it as a JSON tree, JSON or XML text, or
 * bytes. A CrudRest is created by of(name) and wraps one request for its life; each set method
 * replaces a request field, while each add method creates an ArrayList on first use and appends to
 * it. Replica, joins and stacks are checked through CrudBuilder0 before they are stored, and every
 * value passes through CrudBuilder0.convertValue into a MapStringObject. All output methods go
 * through toJsonNode, which serialises the request and then re-renders the value maps with a
 * second mapper.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;

import org.springframework.util.Assert;

public class CrudRest {

	private final CrudRequest request;
	/**
	 * Null and false both give compact output; only Boolean.TRUE turns on pretty printing.
	 */
	private Boolean prettyPrint;
	
	private CrudRest() {
		this(null);
	}
	
	private CrudRest(CrudRequest request) {
		this.request = request;
	}
	
	public CrudRest setReplica(Integer replica) {
		CrudBuilder0.checkReplica(replica);
		request.setReplica(replica);
		return this;
	}
	
	/**
	 * Copies the elements into a fresh list, so the caller's list is not shared; a null argument
	 * leaves the current ids untouched, unlike setValues, setJoins and setStacks, which clear
	 * their field on null.
	 */
	public CrudRest setIds(List<Object> ids) {
		if (ids != null) {
			request.setIds(new ArrayList<>());
			for (Object id : ids) {
				request.getIds().add(id);
			}
		}
		return this;
	}
	
	/**
	 * Replaces all ids with a fixed-size one-element list.
	 */
	public CrudRest setId(Object id) {
		request.setIds(Arrays.asList(id));
		return this;
	}
	
	/**
	 * Both map setters share one MapConfig, created on the first call, so setting keys keeps an
	 * earlier flat setting and the reverse.
	 */
	public CrudRest setMapKeys(List<String> keys) {
		if (request.getMap() == null) request.setMap(new CrudRequest.MapConfig());
		request.getMap().setKeys(keys);
		return this;
	}
	
	public CrudRest setMapFlat(Boolean flat) {
		if (request.getMap() == null) request.setMap(new CrudRequest.MapConfig());
		request.getMap().setFlat(flat);
		return this;
	}
	
	public CrudRest setPage(Page page) {
		request.setPage(page);
		return this;
	}
	
	public CrudRest setStart(Integer start) {
		request.setStart(start);
		return this;
	}
	
	public CrudRest setLimit(Integer limit) {
		request.setLimit(limit);
		return this;
	}
	
	/**
	 * The given list is stored as is, so a later addFilter appends to the caller's list; the same
	 * holds for orders, fields and loads.
	 */
	public CrudRest setFilters(List<Filter> filters) {
		request.setFilters(filters);
		return this;
	}
	
	public CrudRest addFilter(Filter filter) {
		if (request.getFilters() == null) {
			request.setFilters(new ArrayList<>());
		}
		request.getFilters().add(filter);
		return this;
	}
	
	public CrudRest setOrders(List<String> orders) {
		request.setOrders(orders);
		return this;
	}
	
	public CrudRest addOrder(String order) {
		if (request.getOrders() == null) {
			request.setOrders(new ArrayList<>());
		}
		request.getOrders().add(order);
		return this;
	}
	
	public CrudRest setFields(List<String> fields) {
		request.setFields(fields);
		return this;
	}
	
	public CrudRest addField(String field) {
		if (request.getFields() == null) {
			request.setFields(new ArrayList<>());
		}
		request.getFields().add(field);
		return this;
	}
	
	public CrudRest setLoads(List<String> loads) {
		request.setLoads(loads);
		return this;
	}
	
	public CrudRest addLoad(String load) {
		if (request.getLoads() == null) {
			request.setLoads(new ArrayList<>());
		}
		request.getLoads().add(load);
		return this;
	}
	
	public CrudRest setValues(List<Object> values) {
		if (values != null) {
			request.setValues(new ArrayList<>());
			for (Object value : values) {
				request.getValues().add(CrudBuilder0.convertValue(value));
			}
		} else {
			request.setValues(null);
		}
		return this;
	}
	
	/**
	 * Replaces any earlier values with exactly one converted value, whereas addValue appends to
	 * the existing list.
	 */
	public CrudRest setValue(Object value) {
		request.setValues(new ArrayList<>());
		request.getValues().add(CrudBuilder0.convertValue(value));		
		return this;
	}
	
	public CrudRest addValue(Object value) {
		if (request.getValues() == null) {
			request.setValues(new ArrayList<>());
		}
		request.getValues().add(CrudBuilder0.convertValue(value));		
		return this;
	}
	
	/**
	 * Each join is checked before it is added; if a check throws partway, the request keeps a new
	 * list holding only the joins added before that point.
	 */
	public CrudRest setJoins(List<Join> joins) {
		if (joins != null) {
			request.setJoins(new ArrayList<>());
			for (Join join : joins) {
				CrudBuilder0.checkJoin(join);
				request.getJoins().add(join);
			}
		} else {
			request.setJoins(null);
		}
		return this;
	}
	
	public CrudRest addJoin(Join join) {
		CrudBuilder0.checkJoin(join);
		if (request.getJoins() == null) {
			request.setJoins(new ArrayList<>());
		}
		request.getJoins().add(join);
		return this;
	}
	
	public CrudRest setStacks(List<Stack> stacks) {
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
	
	public CrudRest addStack(Stack stack) {
		CrudBuilder0.checkStack(stack);
		if (request.getStacks() == null) {
			request.setStacks(new ArrayList<>());
		}
		request.getStacks().add(stack);
		return this;
	}
	
	public CrudRest setPrettyPrint(Boolean prettyPrint) {
		this.prettyPrint = prettyPrint;
		return this;
	}
	
	public CrudRequest getRequest() {
		return request;
	}
	
	// format 1: JSON
	public String toJsonString() {
		return CrudHelper0.Mapper.nuller.writeAsString(toJsonNode(), 1, Boolean.TRUE.equals(prettyPrint));
	}
	
	public byte[] toJsonBytes() {
		return CrudHelper0.Mapper.nuller.writeAsBytes(toJsonNode(), 1, Boolean.TRUE.equals(prettyPrint));
	}
	
	// format 2: XML
	public String toXmlString() {
		return CrudHelper0.Mapper.nuller.writeAsString(toJsonNode(), 2, Boolean.TRUE.equals(prettyPrint));
	}
	
	public byte[] toXmlBytes() {
		return CrudHelper0.Mapper.nuller.writeAsBytes(toJsonNode(), 2, Boolean.TRUE.equals(prettyPrint));
	}
	
	/**
	 * The request is first converted with the nonull mapper; each entry of values, and of every
	 * stack's values, is then replaced in place by the same map converted with the nuller mapper.
	 * This relies on the tree holding values and stacks as arrays in the same order as the request
	 * lists, e.g. values.get(2) overwrites element 2 of the values array.
	 */
	public JsonNode toJsonNode() {		
		ObjectNode node = CrudHelper0.Mapper.nonull.convert(request, ObjectNode.class);
		List<MapStringObject> values = request.getValues();
		if (values != null) {
			ArrayNode jvalues = (ArrayNode)node.get("values");
			for (int i = 0; i < values.size(); i++) {				
				jvalues.set(i, CrudHelper0.Mapper.nuller.convert(values.get(i), JsonNode.class));				
			}
		}
		List<Stack> stacks = request.getStacks();
		if (stacks != null) {
			ArrayNode jstacks = (ArrayNode)node.get("stacks");
			for (int i = 0; i < stacks.size(); i++) {
				Stack stack = stacks.get(i);				
				List<MapStringObject> svals = stack.getValues();
				if (svals != null) {
					ArrayNode jvals = (ArrayNode)jstacks.get(i).get("values");
					for (int j = 0; j < svals.size(); j++) {
						jvals.set(j, CrudHelper0.Mapper.nuller.convert(svals.get(j), JsonNode.class));
					}
				}
			}
		}
		return node;
	}
	
	/**
	 * Rejects a null or empty name through Assert.hasLength before the request is built.
	 */
	public static CrudRest of(String name) {
		Assert.hasLength(name, "Name is required");
		CrudRequest request = CrudRequest.of(name);
		return new CrudRest(request);
	}
	
}
