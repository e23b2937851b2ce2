/*
 * Builds a CrudRequest either from a JSON body or from the query parameters of the current servlet
 * request. Both paths first resolve the transaction manager, falling back to the default when none
 * is named, then look up the crud entity under that manager by class or by name, since the
 * entity's info is needed to parse ids. The remaining keys are read into the request through the
 * CrudHelper0 converters, the JSON path using its tree readers and the parameter path its string
 * formats. A named manager or an entity that cannot be found fails through Spring's Assert with an
 * IllegalArgumentException.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.object.Page;

import org.springframework.util.Assert;

final class CrudHelper1 {

	private CrudHelper1() {}
	
	/**
	 * JSON form; keys absent from the body leave the matching request field unset, except noarray,
	 * which defaults to true.
	 */
	public static CrudRequest getCrudRequest(final CrudHandler crudHandler, final byte[] data, Class<?> entityClass) {
		EntityTrxManager entityTrxManager = crudHandler.getEntityTrxManager();
		CrudRequest crudRequest = new CrudRequest();
		
		JsonNode node = CrudHelper0.readValue(data);
		
		// A blank or missing manager keeps the default manager; a named one must exist.
		String manager = node.has("manager") ? node.get("manager").asText().trim() : ""; 
		TrxManagerInfo trxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
		if (!manager.isEmpty()) {
			trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
			Assert.notNull(trxManagerInfo, "Manager is not found: " + manager);
		}
		crudRequest.setManager(trxManagerInfo.getName());
		
		CrudEntity crudEntity;
		// A given entity class takes priority over the name key in the body.
		if (entityClass != null) {
			crudEntity = crudHandler.getCrudEntity(trxManagerInfo.getName(), entityClass);			
		} else {
			String crudName = node.has("name") ? node.get("name").asText().trim() : "";
			crudEntity = crudHandler.getCrudEntity(trxManagerInfo.getName(), crudName);
		}
		// The lookup uses the resolved manager name, so an entity known only under another manager
		// is not found here.
		Assert.notNull(crudEntity, "Entity is not found");
		
		EntityInfo entityInfo = crudEntity.getEntityInfo();
		
		crudRequest.setName(crudEntity.getCrudName());
		crudRequest.setType(entityInfo.getEntityClass());
		
		if (node.has("id")) {
			// The id is built according to the entity's id type, e.g. a converted plain value for
			// a standard id or a map for a composite one.
			Object id = CrudHelper0.getIdObject(entityInfo, node.get("id"));
			crudRequest.setId(id);
		}
		
		// A non-array ids value is ignored; each element is converted like a single id.
		if (node.has("ids")) {
			JsonNode items = node.get("ids");
			if (items.isArray()) {
				List<Object> ids = new ArrayList<>();
				Iterator<JsonNode> iter = items.iterator();
				while (iter.hasNext()) {
					JsonNode item = iter.next();
					ids.add(CrudHelper0.getIdObject(entityInfo, item));
				}
				crudRequest.setIds(ids);
			}
		}
		
		if (node.has("mapkey")) {
			crudRequest.setMapkey(node.get("mapkey").asText().trim());
		}
		
		if (node.has("page")) {
			Page<?> page = CrudHelper0.mapper.convert(node.get("page"), Page.class);
			crudRequest.setPage(page);
		}
		
		// The text is parsed with Integer.valueOf, so both 20 and "20" give 20, blank text is
		// skipped and non-numeric text throws NumberFormatException.
		if (node.has("start")) {
			String start = node.get("start").asText().trim();
			if (!start.isEmpty()) {
				crudRequest.setStart(Integer.valueOf(start));
			}
		}
		
		if (node.has("limit")) {
			String limit = node.get("limit").asText().trim();
			if (!limit.isEmpty()) {
				crudRequest.setLimit(Integer.valueOf(limit));
			}
		}
		
		if (node.has("filter")) {
			crudRequest.setFilter(CrudHelper0.nodeToFilter(node.get("filter")));
		}
		
		// These list keys are read by iterating the node, so a scalar gives an empty list and an
		// object gives its member values as text.
		if (node.has("order")) {
			List<String> order = new ArrayList<>();
			Iterator<JsonNode> iter = node.get("order").iterator();
			while (iter.hasNext()) {
				JsonNode item = iter.next();
				order.add(item.asText().trim());
			}
			crudRequest.setOrder(order);
		}
		
		if (node.has("group")) {
			List<String> group = new ArrayList<>();
			Iterator<JsonNode> iter = node.get("group").iterator();
			while (iter.hasNext()) {
				JsonNode item = iter.next();
				group.add(item.asText().trim());
			}
			crudRequest.setGroup(group);
		}
		
		if (node.has("field")) {
			List<String> field = new ArrayList<>();
			Iterator<JsonNode> iter = node.get("field").iterator();
			while (iter.hasNext()) {
				JsonNode item = iter.next();
				field.add(item.asText().trim());
			}
			crudRequest.setField(field);
		}
		
		if (node.has("load")) {
			List<String> load = new ArrayList<>();
			Iterator<JsonNode> iter = node.get("load").iterator();
			while (iter.hasNext()) {
				JsonNode item = iter.next();
				load.add(item.asText().trim());
			}
			crudRequest.setLoad(load);
		}
		
		if (node.has("sizeof")) {
			List<String> sizeof = new ArrayList<>();
			Iterator<JsonNode> iter = node.get("sizeof").iterator();
			while (iter.hasNext()) {
				JsonNode item = iter.next();
				sizeof.add(item.asText().trim());
			}
			crudRequest.setSizeof(sizeof);
		}
		
		// Only an object value is taken; dotted scalar names inside it are nested by nodeToValue.
		if (node.has("value")) {
			JsonNode item = node.get("value");
			if (item.isObject()) {
				crudRequest.setValue(CrudHelper0.nodeToValue(item));
			}
		}
		
		// Only an array is taken; an element that is not an object has no field names and becomes
		// an empty map.
		if (node.has("values")) {
			JsonNode items = node.get("values");
			if (items.isArray()) {
				List<Map<String, Object>> values = new ArrayList<>();
				Iterator<JsonNode> iter = items.iterator();
				while (iter.hasNext()) {
					JsonNode item = iter.next();
					values.add(CrudHelper0.nodeToValue(item));
				}
				crudRequest.setValues(values);
			}
		}
		
		// Only 0 or false, in any case, turn noarray off; any other text, such as no, leaves it
		// true.
		if (node.has("noarray")) {
			JsonNode noarray = node.get("noarray");
			String value = noarray.asText().trim().toLowerCase();
			boolean isfalse = "0".equals(value) || "false".equals(value);
			crudRequest.setNoarray(!isfalse);
		} else {
			crudRequest.setNoarray(true);
		}
		
		return crudRequest;
	}
	
	/**
	 * Query-parameter form; returns null when the current context has no servlet request.
	 */
	public static CrudRequest getCrudRequest(final CrudHandler crudHandler, Class<?> entityClass) {
		HttpServletRequest request = RequestContext.currentContext().getRequest();
    	if (request == null) {
    		return null;
    	}
		EntityTrxManager entityTrxManager = crudHandler.getEntityTrxManager();
		CrudRequest crudRequest = new CrudRequest();
		
		String manager = request.getParameter("manager");
		manager = manager != null ? manager.trim() : "";
		TrxManagerInfo trxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
		if (!manager.isEmpty()) {
			trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
			Assert.notNull(trxManagerInfo, "Manager is not found: " + manager);
		}
		crudRequest.setManager(trxManagerInfo.getName());
		
		CrudEntity crudEntity;
		if (entityClass != null) {
			crudEntity = crudHandler.getCrudEntity(trxManagerInfo.getName(), entityClass);			
		} else {
			String crudName = request.getParameter("name");
			crudName = crudName != null ? crudName.trim() : "";
			crudEntity = crudHandler.getCrudEntity(trxManagerInfo.getName(), crudName);
		}
		Assert.notNull(crudEntity, "Entity is not found");
		
		EntityInfo entityInfo = crudEntity.getEntityInfo();
		
		crudRequest.setName(crudEntity.getCrudName());
		crudRequest.setType(entityInfo.getEntityClass());
		
		String id = request.getParameter("id");
		if (id != null) {
			Object idval = CrudHelper0.getIdObject(entityInfo, id);
			crudRequest.setId(idval);
		}
		
		// Each repeated ids parameter gives one id, converted through the string form of
		// getIdObject.
		String[] ids = request.getParameterValues("ids");
		if (ids != null) {
			List<Object> cids = new ArrayList<>();
			for (String cid : ids) {
				cids.add(CrudHelper0.getIdObject(entityInfo, cid));  
			}
			crudRequest.setIds(cids);
		}
		
		String mapkey = request.getParameter("mapkey");
		if (mapkey != null) {
			crudRequest.setMapkey(mapkey.trim());
		}
		
		// The page parameter holds number, size and count separated by commas, e.g. 2,50,false
		// gives page 2 of size 50 with count off; only the number is required.
		List<String> lpage = CrudHelper0.stringToList(request.getParameter("page"));
		if (lpage != null && !lpage.isEmpty()) {
			Page<?> page = Page.of(Integer.valueOf(lpage.get(0)));
			if (lpage.size() > 1) {
				page.setSize(Integer.valueOf(lpage.get(1).trim()));
			}
			if (lpage.size() > 2) {
				String count = lpage.get(2).trim().toLowerCase();
				page.setCount(!("0".equals(count) || "false".equals(count)));
			}
			
			crudRequest.setPage(page);
		}
		
		String start = request.getParameter("start");
		if (start != null) {
			start = start.trim();
			if (!start.isEmpty()) {
				crudRequest.setStart(Integer.valueOf(start));
			}
		}
		
		String limit = request.getParameter("limit");
		if (limit != null) {
			limit = limit.trim();
			if (!limit.isEmpty()) {
				crudRequest.setLimit(Integer.valueOf(limit));
			}
		}
		
		// Unlike the JSON form, filter, order, group, field, load and value are always set, as
		// empty lists or an empty map when the parameter is absent; sizeof and noarray are not
		// read here.
		crudRequest.setFilter(CrudHelper0.stringToFilter(request.getParameter("filter")));
		crudRequest.setOrder(CrudHelper0.stringToList(request.getParameter("order")));
		crudRequest.setGroup(CrudHelper0.stringToList(request.getParameter("group")));
		crudRequest.setField(CrudHelper0.stringToList(request.getParameter("field")));
		crudRequest.setLoad(CrudHelper0.stringToList(request.getParameter("load")));
		crudRequest.setValue(CrudHelper0.stringToMap(request.getParameter("value"), null));
		return crudRequest;
	}
		
}
