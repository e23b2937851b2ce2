/*
 * Supplies the admin Request page: populate fills handler.requestInfos from FrameworkHelper, menu
 * offers the page when that list is non-empty, and page turns a search and an order string into
 * one page of results. page copies and filters the shared list, sorts the copy with the column
 * comparators in SORT, then pages it, so the cached list itself is never reordered.
 */
package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.KeyValue;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.RequestInfo;

import org.springframework.web.bind.annotation.RequestMethod;

final class HelperRequest {
	
	/**
	 * Maps each sortable column name to a sorter that reorders the list in place; descending only
	 * swaps the operands, and for the boolean columns ascending puts false before true.
	 */
	private static final Map<String, HelperObject.Sort<RequestInfo>> SORT; 
	static {
		Map<String, HelperObject.Sort<RequestInfo>> sorts = new HashMap<>();
		sorts.put(
			"bean", 
			(datas, name, descending) -> 
				Collections.sort(
					datas, 
					(o1, o2) -> 
						(descending) 
						? o2.getHandler().getBean().compareTo(o1.getHandler().getBean()) 
						: o1.getHandler().getBean().compareTo(o2.getHandler().getBean())
				)
		);
		// Path and method order entries by the first element their collection's iterator returns,
		// so an entry with several patterns or methods is ranked by that one alone.
		sorts.put(
			"path", 
			(datas, name, descending) -> 
				Collections.sort(
					datas, 
					(o1, o2) -> 
						(descending) 
						? o2.getPatternValues().iterator().next().compareTo(o1.getPatternValues().iterator().next()) 
						: o1.getPatternValues().iterator().next().compareTo(o2.getPatternValues().iterator().next()) 
				)
		);
		sorts.put(
			"method", 
			(datas, name, descending) -> 
				Collections.sort(
					datas, 
					(o1, o2) -> 
						(descending) 
						? o2.getMethods().iterator().next().compareTo(o1.getMethods().iterator().next()) 
						: o1.getMethods().iterator().next().compareTo(o2.getMethods().iterator().next())
				)
		);
		sorts.put(
			"function", 
			(datas, name, descending) -> 
				Collections.sort(
					datas, 
					(o1, o2) -> 
						(descending) 
						? o2.getHandler().getMethod().getName().compareTo(o1.getHandler().getMethod().getName()) 
						: o1.getHandler().getMethod().getName().compareTo(o2.getHandler().getMethod().getName())
				)
		);
		sorts.put(
			"public", 
			(datas, name, descending) -> 
				Collections.sort(
					datas, 
					(o1, o2) -> 
						(descending) 
						? Boolean.compare(o2.isPublic(), o1.isPublic())
						: Boolean.compare(o1.isPublic(), o2.isPublic())
				)
		);
		sorts.put(
			"exclude", 
			(datas, name, descending) -> 
				Collections.sort(
					datas, 
					(o1, o2) -> 
						(descending) 
						? Boolean.compare(o2.isExclude(), o1.isExclude())
						: Boolean.compare(o1.isExclude(), o2.isExclude())
				)
		);
		SORT = sorts;
	}
	
	private HelperRequest() {}
	
	static void populate(final AdminHandlerImpl handler) {
		handler.requestInfos = new ArrayList<>();
		AdminProperties.Module module = handler.getProperties().getModules().getRequest();
		// As with the other modules, only an explicit FALSE disables loading, which leaves
		// requestInfos as an empty list and hides the menu.
		if (module == null || !Boolean.FALSE.equals(module.getEnable())) {
			handler.requestInfos = FrameworkHelper.getRequestInfos(handler.applicationContext, handler.requestMappingHandlerMappingBeanName, false);
		}
	}
	
	static AdminMenu menu(final AdminHandlerImpl handler) {
		if (!handler.requestInfos.isEmpty()) {
			AdminMenu requestMenu = new AdminMenu()
					.setId("request")
					.setLink("/request")
					.setTitle("Request");
			if (HelperMenu.isMenuEnable(requestMenu, handler.getProperties().getModules().getRequest())) {
				return requestMenu;
			}
		}
		return null;
	}
	
	static Page page(final AdminHandlerImpl handler, final Page inPage, final RequestInfo.Search search, final String order) {
		final Page page = Page.of(inPage);
		// With no request infos, the page comes back as Page.of made it, without sorting or
		// paging.
		if (!handler.requestInfos.isEmpty()) {
			List<RequestInfo> datas = filter(handler.requestInfos, search);
			HelperObject.sort(SORT, datas, order);
			HelperObject.pageOfList(page, datas);
		}
		return page;
	}
	
	private static List<RequestInfo> filter(final List<RequestInfo> inputs, final RequestInfo.Search search) {
		// The copy keeps the later sort away from handler.requestInfos, since with an empty search
		// this copy is the list that gets sorted.
		List<RequestInfo> datas = new ArrayList<>(inputs);
		if (search != null) {
			// Every text filter trims and lower-cases its input and skips itself when blank, and
			// the filters combine with AND; for example, path " USER " keeps an entry whose
			// patterns include "/api/users/{id}".
			final String path = ObjectHelper.useOrDefault(search.getPath(), "").trim().toLowerCase();
			if (!path.isEmpty()) {
				datas = ObjectHelper.filterList(datas, o -> {
					for (String patternValue : o.getPatternValues()) {
						if (patternValue.toLowerCase().contains(path)) {
							return true;
						}
					}
					return false;
				});
			}
			
			final String bean = ObjectHelper.useOrDefault(search.getBean(), "").trim().toLowerCase();
			if (!bean.isEmpty()) {
				datas = ObjectHelper.filterList(datas, o -> o.getHandler().getBean().toLowerCase().contains(bean));
			}
			// Function, annotation and the two flags are checked in filter0, then the HTTP method
			// in filter1.
			datas = filter0(datas, search);
			datas = filter1(datas, search);
		}
		return datas;
	}
	
	private static List<RequestInfo> filter0(final List<RequestInfo> datas, final RequestInfo.Search search) {
		List<RequestInfo> list = datas;
		
		final String function = ObjectHelper.useOrDefault(search.getFunction(), "").trim().toLowerCase();
		if (!function.isEmpty()) {
			list = ObjectHelper.filterList(list, o -> o.getHandler().getMethod().getName().toLowerCase().contains(function));
		}
		final String annotation = ObjectHelper.useOrDefault(search.getAnnotation(), "").trim().toLowerCase();
		if (!annotation.isEmpty()) {
			list = ObjectHelper.filterList(list, o -> {
				// Only each annotation pair's key is searched, as a case-insensitive substring;
				// its value is ignored.
				for (KeyValue<String, String> annot : o.getHandler().getMethod().getAnnotations()) {
					if (annot.getKey().toLowerCase().contains(annotation)) {
						return true;
					}
				}
				return false;
			});
		}
		
		// A null flag applies no filter; TRUE or FALSE keeps only the entries with exactly that
		// value.
		if (search.getIsPublic() != null) {
			list = ObjectHelper.filterList(list, o -> o.isPublic() == search.getIsPublic().booleanValue());	
		}
		if (search.getIsExclude() != null) {
			list = ObjectHelper.filterList(list, o -> o.isExclude() == search.getIsExclude().booleanValue());
		}
		
		return list;
	}
	
	private static List<RequestInfo> filter1(final List<RequestInfo> datas, final RequestInfo.Search search) {
		List<RequestInfo> list = datas;
		// The method is upper-cased and must equal an enum name exactly, so " get " matches GET
		// but "GE" matches nothing; an entry passes if any one of its methods matches.
		final String method = ObjectHelper.useOrDefault(search.getMethod(), "").trim().toUpperCase();
		if (!method.isEmpty()) {
			list = ObjectHelper.filterList(list, o -> {
				for (RequestMethod rmethod : o.getMethods()) {
					if (rmethod.name().equals(method)) {
						return true;
					}
				}
				return false;
			});
		}
		return list;
	}
	
}
