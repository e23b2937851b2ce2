/*
 * Turns the parameters of a servlet request into a CrudRequest for one CrudHandler. It first picks
 * the transaction manager, which is the "manager" parameter or the default, then looks up
 * CrudProperties by that manager's name and the required "name" parameter. It then copies replica,
 * ids, map settings, paging, filters, orders, fields, loads and one value map onto the request,
 * using CrudHelper0 to parse each string. A failed Assert throws IllegalArgumentException.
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
	
	static CrudRequest getRequest(CrudHandler handler, HttpServletRequest request) {
		Assert.notNull(handler, "CrudHandler is required");
		CrudResource resource = handler.getCrudResource();
		Assert.notNull(resource, "CrudHandler.Resource is required");
		EntityTrxManager entityTrxManager = handler.getEntityTrxManager();
		Assert.notNull(entityTrxManager, "EntityTrxManager is required");
		
		String manager = request.getParameter("manager");
		TrxManagerInfo trxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
		// An empty "manager" counts as absent, so the default manager is kept.
		if (manager != null && !manager.isEmpty()) {
			trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
			Assert.notNull(trxManagerInfo, "Manager is not found: " + manager);
		}
		
		String name = request.getParameter("name");		
		Assert.hasLength(name, "Name is required");
		
		CrudProperties properties = resource.getCrudProperties(trxManagerInfo.getName(), name);
		Assert.notNull(properties, "CrudProperties is not found, name: " + name);
		EntityInfo entityInfo = properties.getEntityInfo();
		Assert.notNull(entityInfo, "EntityInfo is not found, name: " + name);
		
		CrudRequest crudRequest = CrudRequest.of(properties);
		crudRequest.setManager(trxManagerInfo.getName());
		crudRequest.setName(name);
		
		// The value is trimmed, and only a positive number sets the replica and turns on native
		// use in the request's properties. For example " 2 " sets replica 2, "0" changes nothing,
		// and "x" throws NumberFormatException.
		String sreplica = request.getParameter("replica") != null ? request.getParameter("replica").trim() : "";
		if (!sreplica.isEmpty()) {
			Integer replica = Integer.valueOf(sreplica);
			if (replica > 0) {
				crudRequest.setReplica(replica);
				crudRequest.getProperties().setUseNative(Boolean.TRUE);
			}
		}
		
		// "id" wins over "ids". A single id that converts to null leaves ids unset, while "ids"
		// always creates the list, which stays empty when every value converts to null.
		String sid = request.getParameter("id");
		if (sid != null) {
			Object id = CrudHelper0.idFromString(entityInfo, sid);
			if (id != null) {
				crudRequest.setIds(new ArrayList<Object>());
				crudRequest.getIds().add(id);
			}
		}
		else {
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
		
		// format: "key:value~~key:value"
		String smap = request.getParameter("map");
		// Each segment is split at its first colon only, so a value may itself contain colons.
		// Segments with no colon and unknown keys are skipped, and a later key or keys entry
		// replaces an earlier one. For example "keys:a,b~~flat:FALSE" gives keys from "a,b" and
		// flat false. Any flat value other than "0" or "false" (ignoring case), even an empty one,
		// gives true.
		if (smap != null) {
			CrudRequest.MapConfig map = new CrudRequest.MapConfig();
			String[] ss = smap.split("~~");
			for (String s : ss) {
				int idx = s.indexOf(":");
				if (idx != -1) {
					String key = s.substring(0, idx).trim();
					String str = s.substring(idx + 1);
					if ("key".equals(key)) {
						map.setKeys(new ArrayList<String>());
						map.getKeys().add(str);
					}
					else if ("keys".equals(key)) {
						map.setKeys(CrudHelper0.stringToList(str));
					}
					else if ("flat".equals(key)) {
						String lcase = str.trim().toLowerCase();
						map.setFlat(!"0".equals(lcase) && !"false".equals(lcase)); 
					}
				}
			}
			crudRequest.setMap(map);
		}
		
		// "page" wins over start and limit. Blank start or limit values are ignored, and
		// non-numeric ones throw NumberFormatException.
		String page = request.getParameter("page");
		if (page != null) {
			crudRequest.setPage(CrudHelper0.stringToPage(page));
		}
		else {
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
		// A null enableLoad counts as enabled, so loads are skipped only when it is explicitly
		// FALSE.
		if (!Boolean.FALSE.equals(crudRequest.getProperties().getEnableLoad())) {
			crudRequest.setLoads(CrudHelper0.stringToList(request.getParameter("loads")));
		}
		
		// Values always holds exactly one element, whatever stringToMap returns, even when "value"
		// is absent.
		MapStringObject value = CrudHelper0.stringToMap(request.getParameter("value"));
		crudRequest.setValues(new ArrayList<MapStringObject>());
		crudRequest.getValues().add(value);
		
		return crudRequest;
	}
	
}
