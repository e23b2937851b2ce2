/*
 * Turns the query string of a reactive ServerHttpRequest into a CrudRequest for the CRUD layer.
 * getRequest first checks the handler, then resolves the transaction manager and the
 * CrudProperties for the requested name, and creates the request from those properties. The
 * replica, ids, map and page helpers each read their own parameters before the remaining string
 * fields are parsed. Only getQueryParams is consulted, and each single-valued parameter takes its
 * first value. A null lookup at any step stops the build through ErrorHelper.
 */
package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.List;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.MapStringObject;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.MultiValueMap;

final class CrudHelperWebFlux {
	
	/**
	 * Private so the class serves only as a holder of static helpers.
	 */
	private CrudHelperWebFlux() {		
	}
	
	static CrudRequest getRequest(
			CrudHandler handler,
			ServerHttpRequest request
		) {
		// The handler, resource and transaction manager are all checked before any parameter is
		// read, so a misconfigured handler fails whatever the request contains.
		ErrorHelper.throwNull(handler, () -> "CrudHandler required");
		CrudResource resource = handler.getCrudResource();
		ErrorHelper.throwNull(resource, () -> "CrudHandler.Resource required");
		EntityTrxManager entityTrxManager = handler.getEntityTrxManager();
		ErrorHelper.throwNull(entityTrxManager, () -> "CrudHandler.EntityTrxManager required");
		
		MultiValueMap<String, String> params = request.getQueryParams();
		
		// An absent or empty manager keeps the default transaction manager. A named manager must
		// exist, or the build stops here.
		String manager = params.getFirst("manager");
		TrxManagerInfo trxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
		if (manager != null && !manager.isEmpty()) {
			trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
			ErrorHelper.throwNull(trxManagerInfo, () -> StringHelper.format("TrxManagerInfo not found: {}", manager));
		}
		
		String name = params.getFirst("name");
		ErrorHelper.throwBlank(name, () -> "Name required");
		
		// The lookup uses the resolved manager's name, not the raw parameter, so the default
		// manager's name applies when no manager was given.
		CrudProperties properties = resource.getCrudProperties(trxManagerInfo.getName(), name);
		ErrorHelper.throwNull(properties, () -> StringHelper.format("CrudProperties not found, name: {}, manager: {}", name, manager));
		EntityInfo entityInfo = properties.getEntityInfo(); 
		ErrorHelper.throwNull(entityInfo, () -> StringHelper.format("EntityInfo not found, name: {}, manager: {}", name, manager));
		
		CrudRequest crudRequest = CrudRequest.of(properties);
		
		crudRequest.setManager(trxManagerInfo.getName());
		crudRequest.setName(name);
		
		replica(crudRequest, params);
		ids(crudRequest, params, entityInfo);
		map(crudRequest, params);
		page(crudRequest, params);
		
		crudRequest.setFilters(CrudHelperString.stringToFilters(params.getFirst("filters")));
		crudRequest.setOrders(CrudHelperString.stringToSet(params.getFirst("orders")));
		crudRequest.setFields(CrudHelperString.stringToSet(params.getFirst("fields")));
		crudRequest.setExcludes(CrudHelperString.stringToSet(params.getFirst("excludes")));
		// Loads are parsed unless the properties explicitly disable them. A null enableLoad counts
		// as enabled.
		if (!Boolean.FALSE.equals(crudRequest.getProperties().getEnableLoad())) {
			crudRequest.setLoads(CrudHelperString.stringToSet(params.getFirst("loads")));
		}
		
		// The query carries one value map, so values always becomes a new list holding exactly
		// this parsed map.
		MapStringObject value = CrudHelperString.stringToMap(params.getFirst("value"));
		crudRequest.setValues(new ArrayList<>());
		crudRequest.getValues().add(value);
		
		return crudRequest;
	}
	
	private static void replica(
			CrudRequest crudRequest,
			MultiValueMap<String, String> params		
		) {
		// A missing or blank replica is ignored, and a non-numeric one makes Integer.valueOf throw
		// NumberFormatException. For replica=2 the request gets 2 and its CrudProperties are
		// switched to native mode. Zero or negative values change nothing.
		String sreplica = params.getFirst("replica");
		sreplica = sreplica != null ? sreplica.trim() : "";
		if (!sreplica.isEmpty()) {
			Integer replica = Integer.valueOf(sreplica);
			if (replica > 0) {
				crudRequest.setReplica(replica);
				crudRequest.getProperties().setUseNative(Boolean.TRUE);
			}
		}
	}
	
	private static void ids(
			CrudRequest crudRequest, 
			MultiValueMap<String, String> params,
			EntityInfo entityInfo
		) {
		// A single id parameter wins over the ids list. If idFromString returns null for it, ids
		// stays null rather than becoming empty.
		String sid = params.getFirst("id");
		if (sid != null) {
			Object id = CrudHelperId.idFromString(entityInfo, sid);
			if (id != null) {
				crudRequest.setIds(new ArrayList<>());
				crudRequest.getIds().add(id);
			}
		} else {
			// Every repeated ids value is read. The list is created even when no entry converts,
			// so ids=a&ids=b with both unconvertible leaves an empty list, not null.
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
	
	private static void map(
			CrudRequest crudRequest, 
			MultiValueMap<String, String> params
		) {
		// The map parameter holds segments separated by "~~", each split at its first colon into a
		// name and a value. For example, key:code~~flat:false adds key "code" and sets flat to
		// false. Segments without a colon and unknown names are skipped, and key values are not
		// trimmed.
		String smap = params.getFirst("map");
		if (smap != null) {
			CrudMap map = new CrudMap();
			String ss[] = smap.split("~~");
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
						// Flat is true for anything except 0 or false, compared after trimming and
						// lowercasing, so flat:yes and an empty flat: both give true.
						String lcase = str.trim().toLowerCase();
						map.setFlat(!"0".equals(lcase) && !"false".equals(lcase));
					} 
				}				
			}
			crudRequest.setMap(map);
		}
	}
	
	private static void page(
			CrudRequest crudRequest, 
			MultiValueMap<String, String> params
		) {
		// A page parameter takes precedence, and start and limit are read only when page is
		// absent. Each of them is ignored when blank and throws NumberFormatException when it is
		// not an integer.
		String page = params.getFirst("page");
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
