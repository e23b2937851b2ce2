/*
 * Turns a JSON request body into a CrudRequest and, separately, checks whether a CRUD action is
 * permitted. getRequest first requires the handler, its resource and its transaction manager. It
 * then picks the transaction manager named by "manager", or the default one, and looks up the
 * CrudProperties and EntityInfo for "name". The private steps then copy each optional JSON section
 * into the request in a fixed order. The replica, join and stack steps can switch the request's
 * properties to native use, and the load and stack steps are skipped when the properties
 * explicitly disable them.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.Page;

final class CrudHelper1 {
	
	private CrudHelper1() {}
	
	/**
	 * A null permission means no check at all. The failure message is built lazily, only when the
	 * action is refused, and it tolerates a null action or request by printing null for the
	 * missing parts.
	 */
	static void checkAction(CrudPermission permission, CrudAction action, CrudRequest request) {
		if (permission != null) {
			boolean allowed = permission.isCrudAllowed(action, request);
			ErrorMessage.throwIf(!allowed, () -> ErrorMessage.Crud.ACTION_NOT_ALLOWED, () -> {
				String caction = action != null ? action.name() : null;
				String cname = null;
				String cmanager = null;
				if (request != null) {
					cname = request.getName();
					cmanager = request.getManager();
				}
				return StringHelper.format("Action: {}, Name: {}, Manager: {}", caction, cname, cmanager);
			});	
		}
	}
	
	@SuppressWarnings("unchecked")
	static CrudRequest getRequest(CrudHandler handler, byte[] data) {
		ErrorHelper.throwNull(handler, () -> "CrudHandler required");
		CrudResource resource = handler.getCrudResource();
		ErrorHelper.throwNull(resource, () -> "CrudResource required");
		EntityTrxManager entityTrxManager = handler.getEntityTrxManager();
		ErrorHelper.throwNull(entityTrxManager, () -> "EntityTrxManager required");
		
		// An absent or empty "manager" keeps the default manager. A non-empty name that matches no
		// manager fails immediately instead of falling back to the default.
		JsonNode root = CrudHelper0.readValue(data);
		String manager = CrudHelper0.getStringValue(root, "manager", "");
		TrxManagerInfo trxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
		if (!manager.isEmpty()) {
			trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
			ErrorHelper.throwNull(trxManagerInfo, () -> StringHelper.format("Manager not found, name: {}", manager));
		}
		
		String name = CrudHelper0.getStringValue(root, "name", "");
		// Properties are keyed by the resolved manager's name rather than the raw JSON value, so a
		// request without "manager" still finds properties registered under the default manager's
		// name.
		CrudProperties properties = resource.getCrudProperties(trxManagerInfo.getName(), name);
		ErrorHelper.throwNull(properties, () -> StringHelper.format("CrudProperties not found, name: {}", name));
		
		EntityInfo entityInfo = properties.getEntityInfo();
		ErrorHelper.throwNull(entityInfo, () -> StringHelper.format("EntityInfo not found, name: {}", name));
		
		CrudRequest request = CrudRequest.of(properties);
		request.setManager(trxManagerInfo.getName());
		request.setName(name);
		
		// Each step reads only its own keys from the root node, and absent keys leave the
		// request's defaults untouched. Id parsing, joins and stacks need the entity metadata
		// resolved above.
		replica(request, root);
		ids(request, root, entityInfo);
		map(request, root);
		page(request, root);
		filters(request, root);
		orders(request, root);
		fields(request, root);
		excludes(request, root);
		loads(request, root);
		values(request, root);
		joins(request, root, entityInfo, resource);
		stacks(request, root, entityInfo, resource);
		return request;
	}
	
	private static void replica(CrudRequest request, JsonNode root) {
		// A non-numeric value makes Integer.valueOf throw. A value of zero or below is ignored, so
		// "2" sets replica 2 and forces native use, while "0" changes nothing.
		String sreplica = CrudHelper0.getStringValue(root, "replica", "").trim();
		if (!sreplica.isEmpty()) {
			Integer replica = Integer.valueOf(sreplica);
			if (replica.intValue() > 0) {
				request.setReplica(replica);
				request.getProperties().setUseNative(Boolean.TRUE);
			}
		}
	}
	
	private static void ids(CrudRequest request, JsonNode root, EntityInfo entityInfo) {
		// A single "id" takes priority, and "ids" is read only when "id" is absent. A non-array
		// "ids" is ignored, leaving the ids unset rather than empty.
		JsonNode jid = CrudHelper0.getNodeValue(root, "id");
		if (jid != null) {
			Object id = CrudHelperId.idFromNode(entityInfo, jid);
			request.setIds(new ArrayList<>());
			request.getIds().add(id);
		} else {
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
		// The map is always set on the request, and it is flat by default even when no "map"
		// object is sent.
		CrudMap cfgmap = new CrudMap();
		cfgmap.setFlat(Boolean.TRUE);
		JsonNode mapNode = CrudHelper0.getNodeValue(root, "map");
		if (mapNode != null && mapNode.isObject()) {
			// After trimming and lowercasing, only "0" and "false" turn flat off. For example
			// "False" gives false, while "no" or "1" give true.
			String flat = CrudHelper0.getStringValue(mapNode, "flat", "").trim().toLowerCase();
			ObjectHelper.runIf(!flat.isEmpty(), () -> cfgmap.setFlat(!"0".equals(flat) && !"false".equals(flat)));
			
			String key = CrudHelper0.getStringValue(mapNode, "key", "");
			// A non-empty "key" wins, and "keys" is consulted only when "key" is missing or empty.
			ObjectHelper.runOrElse(!key.isEmpty(), () -> cfgmap.addKey(key), () -> {
				JsonNode keys = CrudHelper0.getNodeValue(mapNode, "keys");
				ObjectHelper.runIf((keys != null && keys.isArray()), () -> {
					for (JsonNode jkey : keys) {
						cfgmap.addKey(jkey.asText());
					}
				});
			});
		}
		request.setMap(cfgmap);
	}
	
	private static void page(CrudRequest request, JsonNode root) {
		// A "page" object takes precedence. In that case "start" and "limit" are ignored entirely,
		// and a non-numeric start or limit throws.
		JsonNode page = CrudHelper0.getNodeValue(root, "page");
		if (page != null && page.isObject()) {
			request.setPage(CrudHelperNode.nodeToObject(page, Page.class));
		} else {
			String start = CrudHelper0.getStringValue(root, "start", "").trim();
			if (!start.isEmpty()) {
				request.setStart(Integer.valueOf(start));
			}
			String limit = CrudHelper0.getStringValue(root, "limit", "").trim();
			if (!limit.isEmpty()) {
				request.setLimit(Integer.valueOf(limit));
			}	
		}
	}
	
	private static void filters(CrudRequest request, JsonNode root) {
		JsonNode filters = CrudHelper0.getNodeValue(root, "filters");
		// A missing or non-array value here, and in the following set-valued sections, leaves the
		// request field as it was.
		if (filters != null && filters.isArray()) {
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
		// Only an explicit FALSE disables loads, so a null setting counts as enabled.
		if (!Boolean.FALSE.equals(request.getProperties().getEnableLoad())) {
			JsonNode loads = CrudHelper0.getNodeValue(root, "loads");
			if (loads != null && loads.isArray()) {
				request.setLoads(CrudHelperNode.nodeToStringSet(loads));
			}	
		}
	}
	
	private static void values(CrudRequest request, JsonNode root) {
		// A single "value" object takes precedence over the "values" array. Non-object items
		// inside the array are still passed to the converter.
		JsonNode value = CrudHelper0.getNodeValue(root, "value");
		if (value != null && value.isObject()) {
			request.setValues(new ArrayList<>());
			request.getValues().add(CrudHelperNode.nodeToValue(value));
		} else {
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
				Join join = CrudHelper0.getJoin(resource, entityInfo, item);
				request.getJoins().add(join);
				// Any one join with a positive replica is enough to force native use for the whole
				// request. A null replica is skipped.
				if (join.getReplica() != null && join.getReplica().intValue() > 0) {
					request.getProperties().setUseNative(Boolean.TRUE);
				}
			}
		}
	}
	
	private static void stacks(CrudRequest request, JsonNode root, EntityInfo entityInfo, CrudResource resource) {
		// As with loads, stacks are read unless the property is explicitly FALSE. A stack with a
		// positive replica forces native use just as a join does.
		if (!Boolean.FALSE.equals(request.getProperties().getEnableStack())) {
			JsonNode stacks = CrudHelper0.getNodeValue(root, "stacks");
			if (stacks != null && stacks.isArray()) {
				request.setStacks(new ArrayList<>());
				for (JsonNode item : stacks) {
					Stack stack = CrudHelper0.getStack(resource, entityInfo, item);
					request.getStacks().add(stack);
					if (stack.getReplica() != null && stack.getReplica().intValue() > 0) {
						request.getProperties().setUseNative(Boolean.TRUE);
					}
				}
			}	
		}	
	}
	
}
