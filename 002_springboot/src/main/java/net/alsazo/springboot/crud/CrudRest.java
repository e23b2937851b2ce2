/*
 * Fluent builder for a CRUD request that is serialized to JSON or XML text. An instance exists
 * only through of(name), which creates the CrudRequest that every setter then mutates in place
 * before returning this, so calls can be chained in any order. Values pass through
 * CrudBuilder.convertValue, and each join or stack is checked by CrudBuilder before it is stored.
 * The toJson/toXml methods all build the same tree in toJsonNode and differ only in output format
 * and in whether the result is a String or bytes.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringSet;

@SuppressWarnings("unchecked")
public class CrudRest {
	
	/**
	 * Final and set once by the constructor, so the single request is shared by every chained call
	 * on this builder.
	 */
	private final CrudRequest request;
	
	/**
	 * Left null unless set, and null counts as false, so output is compact by default.
	 */
	private Boolean prettyPrint;

	private CrudRest() {
		this(null);
	}
	
	private CrudRest(CrudRequest request) {
		this.request = request;
	}
	
	public CrudRest setReplica(Integer replica) {
		if (replica != null) {
			// Null leaves the current replica untouched, while zero or a negative value such as -1
			// throws before anything is stored.
			ErrorHelper.throwIf(replica <= 0, () -> StringHelper.format("Invalid replica value: {}", replica));
			request.setReplica(replica);
		}
		return this;
	}
	
	public CrudRest setIds(List<Object> ids) {
		request.setIds(ids);
		return this;
	}
	
	public CrudRest setId(Object id) {
		// Replaces any earlier ids with a one-element list.
		request.setIds(Arrays.asList(id));
		return this;
	}
	
	public CrudRest setMapKeys(StringSet keys) {
		// The map section is created on first use by any of the three map setters, so they can be
		// called in any order.
		if (request.getMap() == null) {
			request.setMap(new CrudMap());
		}
		request.getMap().setKeys(keys);
		return this;
	}
	
	public CrudRest addMapKey(String key) {
		if (request.getMap() == null) {
			request.setMap(new CrudMap());
		}
		request.getMap().addKey(key);
		return this;
	}
	
	public CrudRest setMapFlat(Boolean flat) {
		if (request.getMap() == null) {
			request.setMap(new CrudMap());
		}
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
	
	public CrudRest setFilters(List<Filter> filters) {
		request.setFilters(filters);
		return this;
	}
	
	public CrudRest addFilter(Filter filter) {
		request.addFilter(filter);
		return this;
	}
	
	public CrudRest setOrders(StringSet orders) {
		request.setOrders(orders);
		return this;
	}
	
	public CrudRest addOrder(String order) {
		request.addOrder(order);
		return this;
	}
	
	public CrudRest setFields(StringSet fields) {
		request.setFields(fields);
		return this;
	}
	
	public CrudRest addField(String field) {
		request.addField(field);
		return this;
	}
	
	public CrudRest setExcludes(StringSet excludes) {
		request.setExcludes(excludes);
		return this;
	}
	
	public CrudRest addExclude(String exclude) {
		request.addExclude(exclude);
		return this;
	}
	
	public CrudRest setLoads(StringSet loads) {
		request.setLoads(loads);
		return this;
	}
	
	public CrudRest addLoad(String load) {
		request.addLoad(load);
		return this;
	}
	
	public CrudRest setValues(List<Object> values) {
		if (values != null) {
			// A fresh list is built so that every element goes through convertValue, and null
			// clears the values entirely.
			request.setValues(new ArrayList<>());
			for (Object value : values) {
				request.getValues().add(CrudBuilder.convertValue(value));
			}
		} else {
			request.setValues(null);
		}
		return this;
	}
	
	public CrudRest setValue(Object value) {
		// Unlike setValues, a null argument leaves any existing values in place rather than
		// clearing them.
		if (value != null) {
			request.setValues(new ArrayList<>());
			request.getValues().add(CrudBuilder.convertValue(value));
		}
		return this;
	}
	
	public CrudRest addValue(Object value) {
		if (value != null) {
			request.addValue(CrudBuilder.convertValue(value));
		}
		return this;
	}
	
	public CrudRest setJoins(List<Join> joins) {
		if (joins != null) {
			// The new list is installed before the checks run, so a join that fails its check
			// leaves the request holding only the joins accepted before it.
			request.setJoins(new ArrayList<>());
			for (Join join : joins) {
				CrudBuilder.checkJoin(join);
				request.getJoins().add(join);
			}
		} else {
			request.setJoins(null);
		}
		return this;
	}
	
	public CrudRest addJoin(Join join) {
		CrudBuilder.checkJoin(join);
		// The list is created lazily, so a join can be added without calling setJoins first.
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
				CrudBuilder.checkStackName(stack);
				request.getStacks().add(stack);
			}
		} else {
			request.setStacks(null);
		}
		return this;
	}
	
	public CrudRest addStack(Stack stack) {
		CrudBuilder.checkStackName(stack);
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
	
	// output format: 0 = JSON, 1 = XML
	public String toJsonString() {
		return CrudHelper0.Mapper.nuller.writeAsString(toJsonNode(), DataMapper.JSON, Boolean.TRUE.equals(prettyPrint));
	}
	
	public byte[] toJsonBytes() {
		return CrudHelper0.Mapper.nuller.writeAsBytes(toJsonNode(), DataMapper.JSON, Boolean.TRUE.equals(prettyPrint));
	}
	
	public String toXmlString() {
		return CrudHelper0.Mapper.nuller.writeAsString(toJsonNode(), DataMapper.XML, Boolean.TRUE.equals(prettyPrint));
	}
	
	public byte[] toXmlBytes() {
		return CrudHelper0.Mapper.nuller.writeAsBytes(toJsonNode(), DataMapper.XML, Boolean.TRUE.equals(prettyPrint));
	}
	
	public JsonNode toJsonNode() {
		// The whole request is converted with the nonull mapper first, and then the values entries
		// are overwritten by position with conversions from the nuller mapper. This works because
		// the converted array keeps the list order.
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
				// Stacks are matched to their JSON nodes by index i, and each stack's values are
				// replaced element by element, just as for the top-level values.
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
	
	public static CrudRest of(String name) {
		// A blank name throws here, before any request is created.
		ErrorHelper.throwBlank(name, () -> "name required");
		CrudRequest request = CrudRequest.of(name);
		return new CrudRest(request);
	}

}
