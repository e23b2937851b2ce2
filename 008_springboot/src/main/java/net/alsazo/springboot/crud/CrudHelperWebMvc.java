/*
 * Builds a CrudRequest from the parameters of an HTTP servlet request on behalf of a CrudHandler.
 * getRequest first checks, through ErrorHelper, that the handler, its resource and its transaction
 * manager exist. It then resolves the transaction manager info and the CrudProperties for the
 * "name" parameter. Next it creates the CrudRequest and passes it with the servlet request to
 * private helpers that fill in replica, ids, map and paging. Finally it sets filters, orders,
 * field lists, loads and a single value map.
 */
package net.alsazo.springboot.crud;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.object.MapStringObject;

final class CrudHelperWebMvc {

	private CrudHelperWebMvc() {}

	static CrudRequest getRequest(CrudHandler handler, HttpServletRequest request) {
		ErrorHelper.throwNull(handler, () -> ErrorHelper.exception("CrudHandler required"));
		
		CrudResource resource = handler.getCrudResource();
		ErrorHelper.throwNull(resource, () -> ErrorHelper.exception("CrudHandler.Resource required"));
		
		EntityTrxManager entityTrxManager = handler.getEntityTrxManager();
		ErrorHelper.throwNull(entityTrxManager, () -> ErrorHelper.exception("CrudHandler.EntityTrxManager required"));
	
		String manager = request.getParameter("manager");
		TrxManagerInfo trxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
		// A missing or empty "manager" keeps the default manager info; a non-empty name that is
		// not found fails instead of falling back.
		if (manager != null && !manager.isEmpty()) {
			trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
			ErrorHelper.throwNull(trxManagerInfo, () -> ErrorHelper.exception("TrxManagerInfo not found: {}", manager));
		}

		String name = request.getParameter("name");
		ErrorHelper.throwBlank(name, () -> ErrorHelper.exception("Name required"));

		// Properties are looked up by the resolved manager's name, so a request without "manager"
		// still uses the default manager's name here.
		CrudProperties properties = resource.getCrudProperties(trxManagerInfo.getName(), name);
		ErrorHelper.throwNull(properties, () -> ErrorHelper.exception("CrudProperties not found, name: {}, manager: {}", name, manager));

		EntityInfo entityInfo = properties.getEntityInfo();
		ErrorHelper.throwNull(entityInfo, () -> ErrorHelper.exception("EntityInfo not found, name: {}, manager: {}", name, manager));

		CrudRequest crudRequest = CrudRequest.of(properties);
		crudRequest.setManager(trxManagerInfo.getName());
		crudRequest.setName(name);
	
		replica(crudRequest, request);
		ids(crudRequest, request, entityInfo);
		map(crudRequest, request);

		page(crudRequest, request);
		crudRequest.setFilters(CrudHelperString.stringToFilters(request.getParameter("filters")));
		crudRequest.setOrders(CrudHelperString.stringToSet(request.getParameter("orders")));

		crudRequest.setFields(CrudHelperString.stringToSet(request.getParameter("fields")));
		crudRequest.setExcludes(CrudHelperString.stringToSet(request.getParameter("excludes")));
		// Loads are read when enableLoad is null or true; only an explicit false skips the "loads"
		// parameter.
		if (!Boolean.FALSE.equals(crudRequest.getProperties().getEnableLoad())) {
			crudRequest.setLoads(CrudHelperString.stringToSet(request.getParameter("loads")));
		}
		
		// The values list always holds exactly one entry, the map parsed from the "value"
		// parameter.
		MapStringObject value = CrudHelperString.stringToMap(request.getParameter("value"));
		crudRequest.setValues(new ArrayList<>());
		crudRequest.getValues().add(value);
		
		return crudRequest;
	}
	
	/**
	 * A missing or blank "replica" leaves the request unchanged. A positive number such as "2"
	 * sets replica 2 and turns on native use in the request's properties; zero or a negative
	 * number is ignored. A non-numeric value makes Integer.valueOf throw NumberFormatException.
	 */
	private static void replica(CrudRequest crudRequest, HttpServletRequest request) {
		String sreplica = request.getParameter("replica") != null ? request.getParameter("replica").trim() : "";
		if (!sreplica.isEmpty()) {
			Integer replica = Integer.valueOf(sreplica);
			if (replica > 0) {
				crudRequest.setReplica(replica);
				crudRequest.getProperties().setUseNative(true);
			}
		}
	}
	
	/**
	 * "id" takes precedence over "ids". Entries that idFromString turns into null are dropped, so
	 * "ids" with no convertible entry still leaves an empty list. A single unconvertible "id"
	 * leaves ids unset.
	 */
	private static void ids(CrudRequest crudRequest, HttpServletRequest request, EntityInfo entityInfo) {
		String sid = request.getParameter("id");
		if (sid != null) {
			Object id = CrudHelperId.idFromString(entityInfo, sid);
			if (id != null) {
				crudRequest.setIds(new ArrayList<>());
				crudRequest.getIds().add(id);
			}
		} else {
			String[] sids = request.getParameterValues("ids");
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
	
	/**
	 * Splits the parameter on "~~" into "key:value" pieces, trimming only the key and skipping
	 * pieces without a colon and unknown keys. For example, "key:a~~flat:0" adds key "a" and sets
	 * flat to false; any flat value other than "0" or "false" (case-insensitive) means true.
	 */
	private static void map(CrudRequest crudRequest, HttpServletRequest request) {
		String smap = request.getParameter("map");
		if (smap != null) {
			CrudMap map = new CrudMap();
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
						map.setFlat(!("0".equals(lcase) || "false".equals(lcase)));
					}
				}
			}
			crudRequest.setMap(map);
		}
	}
	
	/**
	 * A "page" parameter wins, and "start" and "limit" are read only without it; blank values are
	 * ignored, while non-numeric ones throw NumberFormatException.
	 */
	private static void page(CrudRequest crudRequest, HttpServletRequest request) {
		String page = request.getParameter("page");
		if (page != null) {
			crudRequest.setPage(CrudHelperString.stringToPage(page));
		} else {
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
		}
	}

}
