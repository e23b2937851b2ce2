/*
 * Turns the query parameters of a servlet request into a CrudRequest for a given CrudHandler. It
 * resolves the transaction manager (named or default), looks up the CrudProperties for that
 * manager and the entity name, then copies replica, ids, map settings, paging, filters, orders,
 * fields, loads and the value map onto the request. Any missing handler, resource, manager, name,
 * properties or entity info fails through Spring's Assert, which throws IllegalArgumentException
 * before the request is built.
 */
package net.alsazo.springboot.crud;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.object.MapStringObject;

import org.springframework.util.Assert;

final class CrudHelperWebMvc {

	private CrudHelperWebMvc() {}
	
	static CrudRequest getRequest(CrudHandler handler, HttpServletRequest request) {
		
		Assert.notNull(handler, "CrudHandler is required");

		CrudResource resource = handler.getCrudResource();
		Assert.notNull(resource, "CrudHandler.Resource is required");
		
		EntityTrxManager entityTrxManager = handler.getEntityTrxManager();
		Assert.notNull(entityTrxManager, "EntityTrxManager is required");
		
		String manager = request.getParameter("manager");
		TrxManagerInfo trxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
		// A null or empty "manager" keeps the default manager, while a non-empty unknown name
		// fails the assert below.
		if (manager != null && !manager.isEmpty()) {
			trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
			Assert.notNull(trxManagerInfo, "Manager is not found: " + manager);
		}
		
		String name = request.getParameter("name");
		Assert.hasLength(name, "Name is required");
		
		// Lookup uses the resolved manager's name, so an omitted "manager" parameter still finds
		// properties under the default manager's name.
		CrudProperties properties = resource.getCrudProperties(trxManagerInfo.getName(), name);
		Assert.notNull(properties, "CrudProperties is not found, name: " + name);

		EntityInfo entityInfo = properties.getEntityInfo();
		Assert.notNull(entityInfo, "EntityInfo is not found, name: " + name);
		
		CrudRequest crudRequest = CrudRequest.of(properties);
		crudRequest.setManager(trxManagerInfo.getName());
		crudRequest.setName(name);
		
		String sreplica = request.getParameter("replica") != null ?  request.getParameter("replica").trim() : "";
		if (!sreplica.isEmpty()) {
			// Integer.valueOf throws NumberFormatException on non-numeric text, and zero or
			// negative values are ignored.
			Integer replica = Integer.valueOf(sreplica);
			if (replica > 0) {
				crudRequest.setReplica(replica);
				// Requesting a replica also forces useNative on the request's properties.
				crudRequest.getProperties().setUseNative(Boolean.TRUE);
			}
		}
		
		String sid = request.getParameter("id");
		// A single "id" takes precedence, and "ids" is read only when "id" is absent, so an
		// unconvertible "id" leaves ids unset.
		if (sid != null) {
			Object id = CrudHelper0.idFromString(entityInfo, sid);
			if (id != null) {
				crudRequest.setIds(new ArrayList<Object>());
				crudRequest.getIds().add(id);
			}
		} else {
			String[] sids = request.getParameterValues("ids");
			if (sids != null) {
				crudRequest.setIds(new ArrayList<Object>());
				for (String cid : sids) {
					Object id = CrudHelper0.idFromString(entityInfo, cid);
					if (id != null) {
						crudRequest.getIds().add(id);
					}
				}
			}
		}
		
		// map parameter: "name:value" entries separated by "~~"
		String smap = request.getParameter("map");
		if (smap != null) {
			CrudRequest.MapConfig map = new CrudRequest.MapConfig();
			String[] ss = smap.split("~~");
			for (String s : ss) {
				// Entries without a colon are skipped, and only "key", "keys" and "flat" are
				// recognised, with later entries overwriting earlier ones. For example,
				// "key:code~~flat:false" gives keys ["code"] and flat false.
				int idx = s.indexOf(":");
				if (idx != -1) {
					String key = s.substring(0, idx).trim();
					String str = s.substring(idx + 1);
					if ("key".equals(key)) {
						map.setKeys(new ArrayList<String>());
						map.getKeys().add(str);
					} else if ("keys".equals(key)) {
						map.setKeys(CrudHelper0.stringToList(str));
					} else if ("flat".equals(key)) {
						// Any flat value other than "0" or "false", in any case and including an
						// empty one, counts as true.
						String lcase = str.trim().toLowerCase();
						map.setFlat(!"0".equals(lcase) && !"false".equals(lcase));
					}
				}
			}
			crudRequest.setMap(map);
		}
		
		String page = request.getParameter("page");
		// "page" wins over "start" and "limit", which are read only when "page" is absent.
		if (page != null) {
			crudRequest.setPage(CrudHelper0.stringToPage(page));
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
		
		
		crudRequest.setFilters(CrudHelper0.stringToFilters(request.getParameter("filters")));
		crudRequest.setOrders(CrudHelper0.stringToList(request.getParameter("orders")));
		crudRequest.setFields(CrudHelper0.stringToList(request.getParameter("fields")));
		
		// Loads are skipped only when enableLoad is explicitly FALSE, so null counts as enabled.
		if (!Boolean.FALSE.equals(crudRequest.getProperties().getEnableLoad())) {
			crudRequest.setLoads(CrudHelper0.stringToList(request.getParameter("loads")));
		}
	    
		MapStringObject value = CrudHelper0.stringToMap(request.getParameter("value"));
		// Values always holds exactly one entry, whatever stringToMap returns, even when "value"
		// is absent.
		crudRequest.setValues(new ArrayList<MapStringObject>());
		crudRequest.getValues().add(value);
		
		return crudRequest;
	}
	
}
