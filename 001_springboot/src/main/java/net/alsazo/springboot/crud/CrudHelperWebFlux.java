/*
 * Builds a CrudRequest from the query string of a reactive ServerHttpRequest. getRequest first
 * checks that the handler has a CrudResource and an EntityTrxManager, then resolves the
 * transaction manager and the entity name, and looks up the CrudProperties for that pair. The
 * private helpers then fill in replica, ids, map and paging from their parameters. Filters,
 * orders, fields, excludes, loads and value are parsed by CrudHelperString. Any missing piece
 * makes Spring's Assert throw IllegalArgumentException, and malformed numbers make Integer.valueOf
 * throw NumberFormatException.
 */
package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.List;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.object.MapStringObject;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.Assert;
import org.springframework.util.MultiValueMap;

final class CrudHelperWebFlux {
	
	private CrudHelperWebFlux() {}
	
	static CrudRequest getRequest(final CrudHandler handler, final ServerHttpRequest request) {
		Assert.notNull(handler, "CrudHandler required");
		
		final CrudResource resource = handler.getCrudResource();
		Assert.notNull(resource, "CrudHandler.Resource required");
		
		final EntityTrxManager entityTrxManager = handler.getEntityTrxManager();
		Assert.notNull(entityTrxManager, "EntityTrxManager required");
		
		// getQueryParams covers only the URL query string, and getFirst returns null for a name
		// that is absent.
		MultiValueMap<String, String> params = request.getQueryParams();
		
		// An absent or empty manager falls back to the default TrxManagerInfo, while a named one
		// must exist. The request stores the resolved name, so it records the default's name even
		// when no manager was sent.
		String manager = params.getFirst("manager");
		TrxManagerInfo trxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
		if (manager != null && !manager.isEmpty()) {
			trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
			Assert.notNull(trxManagerInfo, "Manager not found: " + manager);
		}
		
		String name = params.getFirst("name");
		Assert.hasLength(name, "Name required"); 
		
		// The lookup uses the resolved manager name. The error text shows the raw parameter
		// instead, which is null when the default was used.
		CrudProperties properties = resource.getCrudProperties(trxManagerInfo.getName(), name);
		Assert.notNull(properties, "CrudProperties not found, name: " + name + ", manager: " + manager);
		
		EntityInfo entityInfo = properties.getEntityInfo();
		Assert.notNull(entityInfo, "EntityInfo not found, name: " + name + ", manager: " + manager);
		
		CrudRequest crudRequest = CrudRequest.of(properties);
		crudRequest.setManager(trxManagerInfo.getName());
		crudRequest.setName(name);
		
		// replica has to run after the properties are bound, because it can switch useNative on
		// that same properties object.
		replica(crudRequest, params);
		ids(crudRequest, params, entityInfo);
		
		map(crudRequest, params);
		page(crudRequest, params);
		
		crudRequest.setFilters(CrudHelperString.stringToFilters(params.getFirst("filters")));
		crudRequest.setOrders(CrudHelperString.stringToSet(params.getFirst("orders")));
		crudRequest.setFields(CrudHelperString.stringToSet(params.getFirst("fields")));
		crudRequest.setExcludes(CrudHelperString.stringToSet(params.getFirst("excludes")));
		// Loads are read unless enableLoad is exactly FALSE, so a null setting counts as enabled.
		if (!Boolean.FALSE.equals(crudRequest.getProperties().getEnableLoad())) {
			crudRequest.setLoads(CrudHelperString.stringToSet(params.getFirst("loads")));
		}

		// values always ends up as a new list with exactly one entry, whatever stringToMap yields,
		// even when the value parameter is absent.
		MapStringObject value = CrudHelperString.stringToMap(params.getFirst("value"));
		crudRequest.setValues(new ArrayList<>());
		crudRequest.getValues().add(value);

		return crudRequest;		
	}

	/**
	 * A missing or blank replica is skipped, and zero or a negative number is ignored. For
	 * example, replica=2 sets replica to 2 and useNative to true on the request's properties.
	 */
	private static void replica(final CrudRequest crudRequest, final MultiValueMap<String, String> params) {
		String sreplica = params.getFirst("replica");
		sreplica = (sreplica != null ? sreplica.trim() : "");
		if (!sreplica.isEmpty()) {
			Integer replica = Integer.valueOf(sreplica);
			if (replica > 0) {
				crudRequest.setReplica(replica);
				crudRequest.getProperties().setUseNative(true);
			}
		}		
	}
	
	/**
	 * A single id parameter takes precedence over ids. If it does not convert, ids stays null.
	 * With ids=5&ids=x, the list is created and keeps only the values idFromString turns into
	 * non-null ids, so it can end up empty.
	 */
	private static void ids(final CrudRequest crudRequest, final MultiValueMap<String, String> params, final EntityInfo entityInfo) {
		String sid = params.getFirst("id");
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

	/**
	 * Splits map on ~~ into name:value segments, cutting each at its first colon, so a value may
	 * itself contain colons. Segments without a colon and unknown names are skipped, and only
	 * names are trimmed. For example, key:dept~~flat: FALSE gives addKey("dept") and flat false,
	 * because flat is false only for 0 or false in any case.
	 */
	private static void map(final CrudRequest crudRequest, final MultiValueMap<String, String> params) {
		String smap = params.getFirst("map");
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
	 * A page parameter wins and then start and limit are never read. Otherwise each is trimmed,
	 * skipped when blank, and parsed, so start=%2010 gives start 10.
	 */
	private static void page(final CrudRequest crudRequest, final MultiValueMap<String, String> params) {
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
