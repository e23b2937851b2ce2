/*
 * Turns a JSON request body into a CrudRequest for a CrudHandler. getRequest checks the handler's
 * CrudResource and EntityTrxManager, resolves the transaction manager and the CrudProperties, and
 * then runs a fixed series of private helpers. Each helper reads one or two top-level keys and
 * sets the matching request field. The helpers share the request's properties: replica, joins and
 * stacks can switch them to native mode, while loads and stacks read their enable flags.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.Page;

/**
 * Holds only static methods; the private constructor below keeps it from being instantiated.
 */
final class CrudHelper1 {

	private CrudHelper1() {}
	
	static CrudRequest getRequest(CrudHandler handler, byte[] data) {
		// Check CrudHandler, CrudResource, and EntityTrxManager
		ErrorHelper.throwNull(handler, "CrudHandler required");
		CrudResource resource = handler.getCrudResource();
		ErrorHelper.throwNull(resource, "CrudResource required");
		EntityTrxManager entityTrxManager = handler.getEntityTrxManager();
		ErrorHelper.throwNull(entityTrxManager, "EntityTrxManager required");
		
		// Convert to JsonNode
		JsonNode root = CrudHelper0.readValue(data);
		
		// Get manager
		String manager = CrudHelper0.getStringValue(root, "manager", "");
		// A missing or empty "manager" key selects the default manager. A name that the
		// EntityTrxManager cannot resolve throws instead of falling back to the default.
		TrxManagerInfo trxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
		if (!manager.isEmpty()) {
			trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
			ErrorHelper.throwNull(trxManagerInfo, "Manager not found, name: {}", manager);
		} 		
		
		// Get properties
		String name = CrudHelper0.getStringValue(root, "name", "");
		// The lookup uses the resolved manager's name rather than the raw input, so an empty
		// "manager" still finds properties under the default manager's name.
		CrudProperties properties = resource.getCrudProperties(trxManagerInfo.getName(), name);
		ErrorHelper.throwNull(properties, "CrudProperties not found, name: {}", name);
		
		// Get entity info
		EntityInfo entityInfo = properties.getEntityInfo();
		ErrorHelper.throwNull(entityInfo, "EntityInfo not found, name: {}", name);
		
		// The helpers below write into request.getProperties(), so their order matters. replica,
		// joins and stacks may set useNative to TRUE, and nothing here sets it back, so any single
		// replica above zero leaves native mode on.
		CrudRequest request = CrudRequest.of(properties);
		request.setManager(trxManagerInfo.getName());
		request.setName(name);
		
		// Set replica
		replica(request, root);
		
		// Set ID or IDs
		ids(request, root, entityInfo);
		
		// Set collection map
		map(request, root);
				
		// Set page
		page(request, root);
		
		// Set filters
		filters(request, root);
		
		// Set orders
		orders(request, root);
		
		// Set fields
		fields(request, root);
		
		// Set excludes fields
		excludes(request, root);
		
		// Set load
		loads(request, root);
		
		// Set value or values
		values(request, root);
		
		// Set joins
		joins(request, root, entityInfo, resource);
		
		// Set stacks
		stacks(request, root, entityInfo, resource);
		
		return request;		
	}
	
	// Helpers
	
	private static void replica(CrudRequest request, JsonNode root) {
		String sreplica = CrudHelper0.getStringValue(root, "replica", "").trim();
		if (!sreplica.isEmpty()) {
			// A value that is not an integer makes Integer.valueOf throw NumberFormatException.
			// Zero and negative values are parsed but ignored. For example, "2" sets replica 2 and
			// native mode, while "0" changes nothing.
			Integer replica = Integer.valueOf(sreplica);
			if (replica.intValue() > 0) {
				request.setReplica(replica);
				request.getProperties().setUseNative(Boolean.TRUE);
			}
		}		
	}
	
	private static void ids(CrudRequest request, JsonNode root, EntityInfo entityInfo) {
		// Singular: id
		JsonNode jid = CrudHelper0.getNodeValue(root, "id");
		// "id" takes precedence: when it is present, "ids" is not read at all. A non-array "ids"
		// is ignored and leaves the IDs unset.
		if (jid != null) {
			Object id = CrudHelperId.idFromNode(entityInfo, jid);
			request.setIds(new ArrayList<>()); 
			request.getIds().add(id);
		}
		// Plural: ids
		else {
			JsonNode jids = CrudHelper0.getNodeValue(root, "ids");
			if (jids != null && jids.isArray()) {
				request.setIds(new ArrayList<>());
				for (JsonNode item : jids) {
					request.getIds().add(CrudHelperId.idFromNode(entityInfo, item));
				}
			}
		}		
	}
	
	private static void map(CrudRequest request, JsonNode root) {
		// The map is always set, even when the body has no "map" object, and flat starts as TRUE.
		CrudMap cfgmap = new CrudMap();
		cfgmap.setFlat(Boolean.TRUE);
		
		JsonNode map = CrudHelper0.getNodeValue(root, "map");
		if (map != null && map.isObject()) {
			String flat = CrudHelper0.getStringValue(map, "flat", "").trim().toLowerCase();
			// After trimming and lowercasing, only "0" or "false" turns flat off. "FALSE" gives
			// false, while "no" or "1" keep it true.
			ObjectHelper.runIf(!flat.isEmpty(), () -> cfgmap.setFlat(!"0".equals(flat) && !"false".equals(flat)));
			
			String key = CrudHelper0.getStringValue(map, "key", "");
			// A non-empty "key" is used on its own and "keys" is skipped. Otherwise each element
			// of a "keys" array is added as text.
			ObjectHelper.runOrElse(
				!key.isEmpty(), 
				() -> cfgmap.addKey(key), 
				() -> {
					JsonNode keys = CrudHelper0.getNodeValue(map, "keys");
					ObjectHelper.runIf(
						keys != null && keys.isArray(),
						() -> {
							for (JsonNode jkey : keys) {
								cfgmap.addKey(jkey.asText());
							}
						}
					);
				}
			);
		}
		
		request.setMap(cfgmap);		
	}
	
	private static void page(CrudRequest request, JsonNode root) {
		JsonNode page = CrudHelper0.getNodeValue(root, "page");
		// A "page" object takes precedence over "start" and "limit", which are read only when it
		// is absent or not an object. A non-numeric start or limit throws NumberFormatException.
		if (page != null && page.isObject()) {
			request.setPage(CrudHelperNode.nodeToObject(page, Page.class));
		} else {
			String start = CrudHelper0.getStringValue(root, "start", "").trim();
			if (!start.isEmpty()) request.setStart(Integer.valueOf(start));
			
			String limit = CrudHelper0.getStringValue(root, "limit", "").trim();
			if (!limit.isEmpty()) request.setLimit(Integer.valueOf(limit));
		}		
	}
	
	private static void filters(CrudRequest request, JsonNode root) {
		JsonNode filters = CrudHelper0.getNodeValue(root, "filters");
		if (filters != null && filters.isArray()) {
			// A "filters" value that is not an array is ignored, leaving the filters unset.
			request.setFilters(CrudHelperNode.nodeToFilter(filters));
		}	
	}
	
	private static void orders(CrudRequest request, JsonNode root) {
		JsonNode orders = CrudHelper0.getNodeValue(root, "orders");
		if (orders != null && orders.isArray()) {
			request.setOrders(CrudHelperNode.nodeToStringSet(orders));
		}
	}

	
	private static void fields(CrudRequest request, JsonNode root) {
		JsonNode fields = CrudHelper0.getNodeValue(root, "fields");
		if (fields != null && fields.isArray()) {
			request.setFields(CrudHelperNode.nodeToStringSet(fields));
		}
	}
	
	private static void excludes(CrudRequest request, JsonNode root) {
		JsonNode excludes = CrudHelper0.getNodeValue(root, "excludes");
		if (excludes != null && excludes.isArray()) {
			request.setExcludes(CrudHelperNode.nodeToStringSet(excludes));
		}
	}
	
	private static void loads(CrudRequest request, JsonNode root) {
		// Loads are skipped only when enableLoad is explicitly FALSE; a null flag counts as
		// enabled.
		if (!Boolean.FALSE.equals(request.getProperties().getEnableLoad())) {
			JsonNode loads = CrudHelper0.getNodeValue(root, "loads");
			if (loads != null && loads.isArray()) {
				request.setLoads(CrudHelperNode.nodeToStringSet(loads));
			}
		}
	}
	
	private static void values(CrudRequest request, JsonNode root) {
		// single: value
		JsonNode value = CrudHelper0.getNodeValue(root, "value");
		// A "value" that is not an object does not stop the fallback: "values" is then read, and
		// each array element becomes one value.
		if (value != null && value.isObject()) {
			request.setValues(new ArrayList<>());
			request.getValues().add(CrudHelperNode.nodeToValue(value));
		} 
		// plural: values
		else {
			JsonNode values = CrudHelper0.getNodeValue(root, "values");
			if (values != null && values.isArray()) {
				request.setValues(new ArrayList<>());
				for (JsonNode item : values) {
					request.getValues().add(CrudHelperNode.nodeToValue(item));
				}
			}			
		}
	}
	
	private static void joins(CrudRequest request, JsonNode root, EntityInfo entityInfo, CrudResource resource) {
		JsonNode joins = CrudHelper0.getNodeValue(root, "joins");		
		if (joins != null && joins.isArray()) {
			request.setJoins(new ArrayList<>());
			for (JsonNode item : joins) {
				// getJoin receives the resource and the root entity, so each join is built against
				// this request's entity.
				Join join = CrudHelper0.getJoin(resource, entityInfo, item);
				request.getJoins().add(join);
				// a replica join switches the properties to native mode
				if (join.getReplica() != null && join.getReplica().intValue() > 0) {
					request.getProperties().setUseNative(Boolean.TRUE);
				}
			}
		}
	}
	
	private static void stacks(CrudRequest request, JsonNode root, EntityInfo entityInfo, CrudResource resource) {
		// Like loads, stacks are read unless enableStack is explicitly FALSE.
		if (!Boolean.FALSE.equals(request.getProperties().getEnableStack())) {
			JsonNode stacks = CrudHelper0.getNodeValue(root, "stacks");		
			if (stacks != null && stacks.isArray()) {
				request.setStacks(new ArrayList<>());
				for (JsonNode item : stacks) {
					Stack stack = CrudHelper0.getStack(resource, entityInfo, item);
					request.getStacks().add(stack);
					// a replica stack switches the properties to native mode
					if (stack.getReplica() != null && stack.getReplica().intValue() > 0) {
						request.getProperties().setUseNative(Boolean.TRUE);
					}
				}
			}
		}
	}
	
}
