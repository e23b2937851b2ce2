/*
 * Builds a CrudRequest from the parameters of a servlet HttpServletRequest, in the same order as
 * the reactive helper. getRequest checks the handler, its CrudResource and its EntityTrxManager,
 * then resolves the manager and the name and fetches the CrudProperties. The static helpers then
 * fill replica, ids, map and paging, and CrudHelperString parses the rest. Validation failures
 * surface as IllegalArgumentException from Assert.
 */
package net.alsazo.springboot.crud;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.object.MapStringObject;

import org.springframework.util.Assert;

final class CrudHelperWebMvc {
	
	private CrudHelperWebMvc() {}
	
	/**
	 * getParameter follows servlet rules, so it sees both query parameters and form-encoded body
	 * parameters, and returns the first value or null.
	 */
	static CrudRequest getRequest(final CrudHandler handler, final HttpServletRequest request) {
		Assert.notNull(handler, "CrudHandler is required");
		
		final CrudResource resource = handler.getCrudResource();
		Assert.notNull(resource, "CrudHandler.Resource is required");
		
		final EntityTrxManager entityTrxManager = handler.getEntityTrxManager();
		Assert.notNull(entityTrxManager, "EntityTrxManager is required");

		// An empty or absent manager keeps the default TrxManagerInfo, and a named manager that is
		// not found fails the Assert. The stored manager is always the resolved name.
		String manager = request.getParameter("manager");
		TrxManagerInfo trxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
		if (manager != null && !manager.isEmpty()) {
			trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
			Assert.notNull(trxManagerInfo, "Manager is not found: " + manager);
		}
		
		String name = request.getParameter("name");
		Assert.hasLength(name, "Name is required");

		CrudProperties properties = resource.getCrudProperties(trxManagerInfo.getName(), name);
		// Unlike the reactive helper, these messages give only the name and not the manager.
		Assert.notNull(properties, "CrudProperties is not found, name: " + name);

		EntityInfo entityInfo = properties.getEntityInfo();
		Assert.notNull(entityInfo, "EntityInfo is not found, name: " + name);
		
		CrudRequest crudRequest = CrudRequest.of(properties);
		crudRequest.setManager(trxManagerInfo.getName());
		crudRequest.setName(name);
		
		// The order matters because replica may set useNative on the properties that
		// CrudRequest.of just bound.
		replica(crudRequest, request);
		ids(crudRequest, request, entityInfo);
		
		map(crudRequest, request);
		page(crudRequest, request);
		
		crudRequest.setFilters(CrudHelperString.stringToFilters(request.getParameter("filters")));
		crudRequest.setOrders(CrudHelperString.stringToSet(request.getParameter("orders")));
		crudRequest.setFields(CrudHelperString.stringToSet(request.getParameter("fields")));
		crudRequest.setExcludes(CrudHelperString.stringToSet(request.getParameter("excludes")));
		// Only an explicit FALSE enableLoad suppresses loads, and a null setting still reads them.
		if (!Boolean.FALSE.equals(crudRequest.getProperties().getEnableLoad())) {
			crudRequest.setLoads(CrudHelperString.stringToSet(request.getParameter("loads")));
		}
		
		// The request always carries exactly one values entry built from the value parameter, even
		// when that parameter is missing.
		MapStringObject value = CrudHelperString.stringToMap(request.getParameter("value"));
		crudRequest.setValues(new ArrayList<>());
		crudRequest.getValues().add(value);

		return crudRequest;		
	}

	/**
	 * A trimmed blank value is ignored, and a non-number throws NumberFormatException. Only a
	 * positive replica is kept, and it also forces useNative true. For example, replica=0 changes
	 * nothing.
	 */
	private static void replica(final CrudRequest crudRequest, final HttpServletRequest request) {	
		String sreplica = (request.getParameter("replica") != null ? request.getParameter("replica").trim() : "");
		if (!sreplica.isEmpty()) {
			Integer replica = Integer.valueOf(sreplica);
			if (replica > 0) {
				crudRequest.setReplica(replica);
				crudRequest.getProperties().setUseNative(true);
			}
		}		
	}
	
	/**
	 * id takes precedence over ids. Multiple ids come from getParameterValues, and entries that
	 * idFromString maps to null are dropped. The list is created as soon as ids is present, so it
	 * may stay empty.
	 */
	private static void ids(final CrudRequest crudRequest, final HttpServletRequest request, final EntityInfo entityInfo) {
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
	 * Parses segments separated by ~~ as name:value at the first colon, and ignores segments
	 * without a colon and unknown names. For example, keys:a,b~~flat:1 hands "a,b" to stringToSet
	 * and sets flat true, since only 0 or false turn flat off.
	 */
	private static void map(final CrudRequest crudRequest, final HttpServletRequest request) {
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
	 * If page is present, start and limit are ignored. Otherwise each is trimmed, a blank one is
	 * skipped, and Integer.valueOf throws on text that is not numeric.
	 */
	private static void page(final CrudRequest crudRequest, final HttpServletRequest request) {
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
