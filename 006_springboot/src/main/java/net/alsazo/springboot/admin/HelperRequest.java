/*
 * Lists the application's request mappings for an admin page, with filtering, sorting and paging.
 * populate loads the RequestInfo list into the handler. page runs every SEARCH filter in turn,
 * each on the list left by the one before, then orders by the SORT entry named by order and cuts
 * the requested page. menu offers an entry only when that list is not empty.
 */
package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.KeyValue;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.RequestInfo;

final class HelperRequest {

	private HelperRequest() {}
	
	/**
	 * Filters applied in this order, each taking the remaining list and the search input: path
	 * patterns, bean, method name, annotation, public flag, exclude flag and HTTP method.
	 */
	private static final List<HelperObject.Search<RequestInfo, RequestInfo.Search>> SEARCH = Arrays.asList(
		(datas, input) -> HelperObject.searchCollection(datas, input.getPath(), item -> {
			return item.getPatternValues();
		}),
		(datas, input) -> HelperObject.searchString(datas, input.getBean(), item -> {
			return item.getHandler().getBean();
		}),
		(datas, input) -> HelperObject.searchString(datas, input.getFunction(), item -> {
			return item.getHandler().getMethod().getName();
		}),
		(datas, input) -> {
			// Trimmed and lower-cased, so input "getmap" matches an annotation key "GetMapping";
			// when it is empty the list passes unchanged.
			String annotation = ObjectHelper.useOrDefault(input.getAnnotation(), "").trim().toLowerCase();
			if (!annotation.isEmpty()) {
				return ObjectHelper.filterList(datas, item -> {
					for (KeyValue<String, String> mannot : item.getHandler().getMethod().getAnnotations()) {
						if (mannot.getKey().toLowerCase().contains(annotation)) {
							return true;
						}
					}
					return false;
				});
			}
			return datas;
		},
		(datas, input) -> {
			return HelperObject.searchBoolean(datas, input.getIsPublic(), item -> item.getIsPublic());
		},
		(datas, input) -> {
			return HelperObject.searchBoolean(datas, input.getIsExclude(), item -> item.getIsExclude());
		},
		(datas, input) -> {
			return HelperObject.searchCollection(datas, input.getMethod(), item -> item.getMethods());
		}
	);
	
	/**
	 * Comparators keyed by the order field name, where desc swaps the operands. "path" and
	 * "method" compare only the first element each set's iterator returns, so a mapping with
	 * several patterns is placed by that one alone.
	 */
	private static final Map<String, HelperObject.Sort<RequestInfo>> SORT;
	static {
		SORT = new HashMap<String, HelperObject.Sort<RequestInfo>>();
		SORT.put("bean", (a, b, desc) -> {
			return desc ? b.getHandler().getBean().compareTo(a.getHandler().getBean()) : a.getHandler().getBean().compareTo(b.getHandler().getBean());
		});
		SORT.put("path", (a, b, desc) -> {
			return desc ? b.getPatternValues().iterator().next().compareTo(a.getPatternValues().iterator().next()) : a.getPatternValues().iterator().next().compareTo(b.getPatternValues().iterator().next());
		});
		SORT.put("method", (a, b, desc) -> {
			return desc ? b.getMethods().iterator().next().compareTo(a.getMethods().iterator().next()) : a.getMethods().iterator().next().compareTo(b.getMethods().iterator().next());
		});
		SORT.put("function", (a, b, desc) -> {
			return desc ? b.getHandler().getMethod().getName().compareTo(a.getHandler().getMethod().getName()) : a.getHandler().getMethod().getName().compareTo(b.getHandler().getMethod().getName());
		});
		SORT.put("isPublic", (a, b, desc) -> {
			return desc ? Boolean.compare(b.getIsPublic(), a.getIsPublic()) : Boolean.compare(a.getIsPublic(), b.getIsPublic());
		});
		SORT.put("isExclude", (a, b, desc) -> {
			return desc ? Boolean.compare(b.getIsExclude(), a.getIsExclude()) : Boolean.compare(a.getIsExclude(), b.getIsExclude());
		});
	}
	
	static void populate(AdminHandlerImpl handler) {
		// Reset first, so the list is empty when the module is disabled.
		handler.requestInfos = new ArrayList<RequestInfo>();
		AdminProperties.Module module = handler.getProperties().getModules().getRequest();
		// Loads only when the module is absent or enable is not FALSE.
		if (module == null || !Boolean.FALSE.equals(module.getEnable())) {
			handler.requestInfos = FrameworkHelper.getRequestInfos(handler.applicationContext, handler.requestMappingHandlerMappingBeanName, false);
		}
	}
	
	static AdminMenu menu(AdminHandlerImpl handler) {
		if (!handler.requestInfos.isEmpty()) {
			AdminMenu menu = new AdminMenu().setId("request").setLink("/request").setTitle("Request");
			if (HelperMenu.isMenuEnable(menu, handler.getProperties().getModules().getRequest())) {
				return menu;
			}
		}
		return null;
	}
	
	/**
	 * Works on a copy of inPage; when no mappings were loaded, that copy is returned without any
	 * items added.
	 */
	static Page page(AdminHandlerImpl handler, Page inPage, RequestInfo.Search search, String order) {
		Page page = Page.of(inPage);
		if (!handler.requestInfos.isEmpty()) {
			List<RequestInfo> datas = HelperObject.search(handler.requestInfos, search, SEARCH);
			HelperObject.sort(datas, order, SORT);
			HelperObject.pageOfList(page, datas);
		}
		return page;
	}
	
}
