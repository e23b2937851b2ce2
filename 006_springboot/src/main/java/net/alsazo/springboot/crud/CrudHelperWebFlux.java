/*
 * Builds a CrudRequest from a WebFlux request's query parameters, using the handler's CrudResource
 * and EntityTrxManager. getRequest first resolves the transaction manager (the default unless
 * "manager" names another), then the CrudProperties and EntityInfo for "name", throwing early when
 * any of these is missing. It then fills replica, ids, map, page, filters, orders, fields,
 * excludes, loads and a single value map by passing each parameter to the CrudHelperString and
 * CrudHelperId parsers. Only the first value of each parameter is read, except "ids", which uses
 * every value.
 */
package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.List;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.object.MapStringObject;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.MultiValueMap;

final class CrudHelperWebFlux {

	private CrudHelperWebFlux() {}
	
	static CrudRequest getRequest(CrudHandler handler, ServerHttpRequest request) {
		// crud handler
		//    |-- crud resource
		//    |-- entity trx manager
		ErrorHelper.throwNull(handler, () -> ErrorHelper.exception("CrudHandler required"));
		CrudResource resource = handler.getCrudResource();
		ErrorHelper.throwNull(resource, () -> ErrorHelper.exception("CrudHandler.Resource required"));
		EntityTrxManager entityTrxManager = handler.getEntityTrxManager();
		ErrorHelper.throwNull(entityTrxManager, () -> ErrorHelper.exception("CrudHandler.EntityTrxManager required"));
		// params
		MultiValueMap<String, String> params = request.getQueryParams();
		// trx manager info
		String manager = params.getFirst("manager");
		// An absent or empty manager keeps the default; an unknown manager name throws instead of
		// falling back.
		TrxManagerInfo trxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
		if (manager != null && !manager.isEmpty()) {
			trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
			ErrorHelper.throwNull(trxManagerInfo, () -> ErrorHelper.exception("TrxManagerInfo not found: {}", manager)); 
		}
		// entity name
		String name = params.getFirst("name");
		ErrorHelper.throwBlank(name, () -> ErrorHelper.exception("Name required"));
		// crud properties
		CrudProperties properties = resource.getCrudProperties(trxManagerInfo.getName(), name);
		// The message shows the raw manager parameter, which is null when the default manager was
		// used.
		ErrorHelper.throwNull(properties, () -> ErrorHelper.exception("CrudProperties not found, name: {}, manager: {}", name, manager));
		// entity info
		EntityInfo entityInfo = properties.getEntityInfo();
		ErrorHelper.throwNull(entityInfo, () -> ErrorHelper.exception("EntityInfo not found, name: {}, manager: {}", name, manager));
		// crud request
		CrudRequest crudRequest = CrudRequest.of(properties);
		// manager
		crudRequest.setManager(trxManagerInfo.getName());
		// entity name
		crudRequest.setName(name);
		// replica
		replica(crudRequest, params);
		// id(s)
		ids(crudRequest, params, entityInfo);
		// map
		map(crudRequest, params);
		// page
		page(crudRequest, params);
		// filters
		crudRequest.setFilters(CrudHelperString.stringToFilters(params.getFirst("filters")));
		// orders
		crudRequest.setOrders(CrudHelperString.stringToSet(params.getFirst("orders")));
		// fields
		crudRequest.setFields(CrudHelperString.stringToSet(params.getFirst("fields")));
		// excludes
		crudRequest.setExcludes(CrudHelperString.stringToSet(params.getFirst("excludes")));
		// loads
		if (!Boolean.FALSE.equals(crudRequest.getProperties().getEnableLoad())) {
			// Loads are parsed unless the properties explicitly disable them; a null enableLoad
			// counts as enabled.
			crudRequest.setLoads(CrudHelperString.stringToSet(params.getFirst("loads")));
		}
		// value
		MapStringObject value = CrudHelperString.stringToMap(params.getFirst("value"));
		// The value parameter yields exactly one map in values, which is empty when the parameter
		// is missing.
		crudRequest.setValues(new ArrayList<>());
		crudRequest.getValues().add(value);
		return crudRequest;
	}
	
	private static void replica(CrudRequest crudRequest, MultiValueMap<String, String> params) {
		String sreplica = params.getFirst("replica");
		sreplica = sreplica != null ? sreplica.trim() : "";
		if (!sreplica.isEmpty()) {
			// A replica above zero also sets useNative on the request's properties object. Zero or
			// a negative number is ignored, and non-numeric text throws NumberFormatException.
			Integer replica = Integer.valueOf(sreplica);
			if (replica > 0) {
				crudRequest.setReplica(replica);
				crudRequest.getProperties().setUseNative(Boolean.TRUE);
			}
		}
	}
	
	private static void ids(CrudRequest crudRequest, MultiValueMap<String, String> params, EntityInfo entityInfo) {
		String sid = params.getFirst("id");
		// "id" takes precedence over "ids". An id that converts to null is dropped, so ids can end
		// up as an empty list.
		if (sid != null) {
			Object id = CrudHelperId.idFromString(entityInfo, sid);
			if (id != null) {
				crudRequest.setIds(new ArrayList<>());
				crudRequest.getIds().add(id);
			}
		} else {
			List<String> sids = params.get("ids");
			if (sids != null) {
				crudRequest.setIds(new ArrayList<>());
				for (String cid : sids) {
					Object id = CrudHelperId.idFromString(entityInfo, cid);
					if (id != null) {
						crudRequest.getIds().add(id);
					}
				}
			}
		}
	}
	
	private static void map(CrudRequest crudRequest, MultiValueMap<String, String> params) {
		String smap = params.getFirst("map");
		if (smap != null) {
			CrudMap map = new CrudMap();
			// Pairs are key:value joined by ~~: "key:a~~key:b~~flat:1" adds keys a and b and turns
			// flat on. A later "keys" pair replaces every key added before it, and unknown keys or
			// items without a colon are ignored.
			String[] ss = smap.split("~~");
			for (String s : ss) {
				int idx = s.indexOf(":");
				if (idx != -1) {
					String key = s.substring(0, idx).trim();
					String str = s.substring(idx + 1);
					if ("key".equals(key)) {
						map.addKey(str);
					} else if ("keys".equals(key)) {
						map.setKeys(CrudHelperString.stringToSet(str));
					} else if ("flat".equals(key)) {
						String lcase = str.trim().toLowerCase();
						map.setFlat(!"0".equals(lcase) && !"false".equals(lcase));
					}
				}
			}
			crudRequest.setMap(map);
		}
	}
	
	private static void page(CrudRequest crudRequest, MultiValueMap<String, String> params) {
		String page = params.getFirst("page");
		// "page" takes precedence; start and limit are read only when page is absent, and blank
		// values are skipped.
		if (page != null) {
			crudRequest.setPage(CrudHelperString.stringToPage(page));
		} else {
			String start = params.getFirst("start");
			if (start != null) {
				start = start.trim();
				if (!start.isEmpty()) {
					crudRequest.setStart(Integer.valueOf(start));
				}
			}
			String limit = params.getFirst("limit");
			if (limit != null) {
				limit = limit.trim();
				if (!limit.isEmpty()) {
					crudRequest.setLimit(Integer.valueOf(limit));
				}
			}
		}
	}
	
}
