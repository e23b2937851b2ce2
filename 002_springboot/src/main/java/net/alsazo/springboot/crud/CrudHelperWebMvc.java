/*
 * Builds a CrudRequest from a servlet HttpServletRequest, following the same steps as the reactive
 * helper. getRequest validates the handler, picks the transaction manager, finds the
 * CrudProperties for the name, and then has replica, ids, map and page fill their parts before the
 * generic string fields are parsed. getParameter returns the first value of a parameter and, under
 * the servlet API, also sees form-encoded body parameters, not only the query string. A missing
 * handler part, manager, name, properties or entity info ends the build with an error from
 * ErrorHelper.
 */
package net.alsazo.springboot.crud;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.MapStringObject;

final class CrudHelperWebMvc {
	
	/**
	 * Private so that only the static entry point is used.
	 */
	private CrudHelperWebMvc() {		
	}
	
	static CrudRequest getRequest(
			CrudHandler handler,
			HttpServletRequest request
		) {
		ErrorHelper.throwNull(handler, () -> "CrudHandler required");
		CrudResource resource = handler.getCrudResource();
		ErrorHelper.throwNull(resource, () -> "CrudHandler.Resource required");
		EntityTrxManager entityTrxManager = handler.getEntityTrxManager();
		ErrorHelper.throwNull(entityTrxManager, () -> "CrudHandler.EntityTrxManager required");
		
		String manager = request.getParameter("manager");
		TrxManagerInfo trxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
		// An empty manager parameter is treated like an absent one and falls back to the default.
		if (manager != null && !manager.isEmpty()) {
			trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
			ErrorHelper.throwNull(trxManagerInfo, () -> StringHelper.format("TrxManagerInfo not found: {}", manager));
		}
		
		String name = request.getParameter("name");
		// The name must not be blank. Together with the manager's name, it selects the
		// CrudProperties from the resource.
		ErrorHelper.throwBlank(name, () -> "Name required");
		
		CrudProperties properties = resource.getCrudProperties(trxManagerInfo.getName(), name);
		ErrorHelper.throwNull(properties, () -> StringHelper.format("CrudProperties not found, name: {}, manager: {}", name, manager));
		EntityInfo entityInfo = properties.getEntityInfo(); 
		ErrorHelper.throwNull(entityInfo, () -> StringHelper.format("EntityInfo not found, name: {}, manager: {}", name, manager));
		
		// The request shares the properties object returned by the resource, so the replica step's
		// useNative change is made on that object.
		CrudRequest crudRequest = CrudRequest.of(properties);
		
		crudRequest.setManager(trxManagerInfo.getName());
		crudRequest.setName(name);
		
		replica(crudRequest, request);
		ids(crudRequest, request, entityInfo);
		map(crudRequest, request);
		page(crudRequest, request);
		
		// These parameters are passed straight to CrudHelperString, including when they are absent
		// and getParameter yields null.
		crudRequest.setFilters(CrudHelperString.stringToFilters(request.getParameter("filters")));
		crudRequest.setOrders(CrudHelperString.stringToSet(request.getParameter("orders")));
		crudRequest.setFields(CrudHelperString.stringToSet(request.getParameter("fields")));
		crudRequest.setExcludes(CrudHelperString.stringToSet(request.getParameter("excludes")));
		// Only an explicit FALSE for enableLoad skips the loads parameter.
		if (!Boolean.FALSE.equals(crudRequest.getProperties().getEnableLoad())) {
			crudRequest.setLoads(CrudHelperString.stringToSet(request.getParameter("loads")));
		}
		
		MapStringObject value = CrudHelperString.stringToMap(request.getParameter("value"));
		// Values is always reset to a one-element list holding the parsed value map.
		crudRequest.setValues(new ArrayList<>());
		crudRequest.getValues().add(value);
		
		return crudRequest;
	}
	
	private static void replica(
			CrudRequest crudRequest,
			HttpServletRequest request
		) {
		// A missing replica becomes an empty string, so only a non-blank value is parsed.
		// Non-integers throw NumberFormatException, and values of zero or below are ignored.
		String sreplica = request.getParameter("replica") != null ? request.getParameter("replica").trim() : "";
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
			HttpServletRequest request,
			EntityInfo entityInfo
		) {
		// The single id takes precedence. When it converts to null, ids is left unset.
		String sid = request.getParameter("id");
		if (sid != null) {
			Object id = CrudHelperId.idFromString(entityInfo, sid);
			if (id != null) {
				crudRequest.setIds(new ArrayList<>());
				crudRequest.getIds().add(id);
			}
		} else {
			// getParameterValues returns every ids occurrence. The list is created before
			// conversion, so it can end up empty but not null.
			String sids[] = request.getParameterValues("ids");		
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
			HttpServletRequest request
		) {
		// The map parameter is split on "~~" into name:value segments at the first colon. For
		// example, keys:a,b~~flat:0 hands "a,b" to stringToSet and sets flat to false. Segments
		// with no colon or an unknown name are dropped.
		String smap = request.getParameter("map");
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
						String lcase = str.trim().toLowerCase();
						// Anything other than 0 or false, after trimming and lowercasing, gives
						// true, including an empty value.
						map.setFlat(!"0".equals(lcase) && !"false".equals(lcase));
					} 
				}				
			}
			crudRequest.setMap(map);
		}
	}
	
	private static void page(
			CrudRequest crudRequest, 
			HttpServletRequest request
		) {
		// The page parameter wins. Start and limit are read only without it, and each is skipped
		// when blank.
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
