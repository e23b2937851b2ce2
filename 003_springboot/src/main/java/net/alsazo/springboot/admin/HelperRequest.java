/*
 * Serves the admin view of request mappings. getInfos reads the mapping list from the application
 * context, getMenu turns a non-empty list into one menu entry, and getPage filters, sorts and
 * slices a list into one page. getMenu and getPage take the list as an argument rather than
 * reading the context. filter copies the list and order sorts that copy, so the caller's list is
 * never reordered.
 */
package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.alsazo.springboot.object.KeyValue;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.RequestInfo;
import net.alsazo.springboot.util.FrameworkUtil;

import org.springframework.context.ApplicationContext;
import org.springframework.web.bind.annotation.RequestMethod;

final class HelperRequest {

	private HelperRequest() {}
	
	/**
	 * Only an explicit FALSE disables the module; a null module or a null flag still loads the
	 * mappings. When disabled, the result is an empty list rather than null, which makes getMenu
	 * return null.
	 */
	static List<RequestInfo> getInfos(ApplicationContext applicationContext, AdminProperties.Module module) {
		if (module != null && Boolean.FALSE.equals(module.getEnable())) {
			return new ArrayList<>();
		}
		return FrameworkUtil.getRequestInfos(applicationContext, false);
	}
	
	/**
	 * Returns null both when there is nothing to list and when HelperMenu.isMenuEnable rejects the
	 * entry, so null means no menu.
	 */
	static AdminMenu getMenu(List<RequestInfo> requestMapInfos, AdminProperties.Module module) {
		if (requestMapInfos == null || requestMapInfos.isEmpty()) {
			return null;
		}
		AdminMenu mroot = new AdminMenu();
		mroot.setId("request");
		mroot.setLink("/request");
		mroot.setTitle("Request");
		if (!HelperMenu.isMenuEnable(mroot, module)) {
			return null;
		}
		return mroot;
	}
	
	/**
	 * A null or non-positive index falls back to 1 and size to 10. An empty or null source returns
	 * the page from Page.of without setting records or data.
	 */
	static Page getPage(List<RequestInfo> requestInfos, RequestInfo.Search search, Integer index, Integer size, String order) {
		index = index != null && index > 0 ? index : 1;
		size = size != null && size > 0 ? size : 10;
		
		Page page = Page.of(index, size);
		
		if (requestInfos == null || requestInfos.isEmpty()) {
			return page;
		}
		List<RequestInfo> datas = filter(requestInfos, search);
		order(datas, order);
		
		int records = datas.size();
		int min = (index - 1) * size;
		// Example: 25 records, size 10, index 5 gives min 40 > 24, so index becomes 24 / 10 + 1 =
		// 3 and min 20. If filtering leaves 0 records, min 0 > -1 also holds, and index 1 yields
		// an empty slice.
		if (min > records - 1) {
			// requested page is past the end, fall back to the last page
			index = records > 0 ? (records - 1) / size + 1 : 1;
			min = (index - 1) * size;
			page.setIndex(index);
		}
		int max = min + size;
		// Clamping lets the last page be short: min 20 plus size 10 against 25 records gives max
		// 25.
		max = max > records ? records : max;
		
		page.setRecords(Long.valueOf(records));
		page.setData(datas.subList(min, max));
		return page;
	}
	
	/**
	 * Each non-blank text criterion and each non-null flag narrows the list in turn, so a row must
	 * pass all of them. The final copy into an ArrayList matters because Stream.toList returns an
	 * unmodifiable list, and order sorts in place.
	 */
	private static List<RequestInfo> filter(List<RequestInfo> requestInfos, RequestInfo.Search search) {
		List<RequestInfo> datas = new ArrayList<>(requestInfos);
		if (search != null) {
			String path = search.getPath() != null ? search.getPath().trim().toLowerCase() : "";
			if (!path.isEmpty()) {
				datas = datas
					.stream()
					.filter(o -> {
						for (String v : o.getPatternValues()) {
							if (v.toLowerCase().contains(path)) {
								return true;
							}
						}
						return false;
					})
					.toList();
			}
			
			String bean = search.getBean() != null ? search.getBean().trim().toLowerCase() : "";
			if (!bean.isEmpty()) {
				datas = datas
					.stream()
					.filter(o -> o.getHandler().getBean().toLowerCase().contains(bean))
					.toList();
			}
			
			// Unlike the other text criteria, this one is uppercased and must equal a
			// RequestMethod name exactly, so "get" matches GET but "ge" matches nothing.
			String method = search.getMethod() != null ? search.getMethod().trim().toUpperCase() : "";
			if (!method.isEmpty()) {
				datas = datas
					.stream()
					.filter(o -> {
						for (RequestMethod v : o.getMethods()) {
							if (v.name().equals(method)) {
								return true;
							}
						}
						return false;
					})
					.toList();
			}
			
			String function = search.getFunction() != null ? search.getFunction().trim().toLowerCase() : "";
			if (!function.isEmpty()) {
				datas = datas
					.stream()
					.filter(o -> o.getHandler().getMethod().getName().toLowerCase().contains(function))
					.toList();
			}
			
			String annotation = search.getAnnotation() != null ? search.getAnnotation().trim().toLowerCase() : "";
			if (!annotation.isEmpty()) {
				datas = datas
					.stream()
					.filter(o -> {
						// Only annotation keys are searched, by case-insensitive substring; the
						// values are ignored.
						for (KeyValue<String, String> entry : o.getHandler().getMethod().getAnnotations()) {
							if (entry.getKey().toLowerCase().contains(annotation)) {
								return true;
							}
						}
						return false;
					})
					.toList();
			}
			
			if (search.getIsPublic() != null) {
				datas = datas
					.stream()
					.filter(o -> o.isPublic() == search.getIsPublic().booleanValue())
					.toList();
			}
			
			if (search.getIsExclude() != null) {
				datas = datas
					.stream()
					.filter(o -> o.isExclude() == search.getIsExclude().booleanValue())
					.toList();
			}
		}
		return new ArrayList<>(datas);
	}
	
	/**
	 * A leading "-" reverses the order, so "-bean" sorts bean names in reverse natural order. An
	 * unknown key, or a list of fewer than two rows, leaves the order unchanged.
	 */
	private static void order(List<RequestInfo> datas, String order) {
		String sortby = order != null ? order.trim() : "";
		if (!sortby.isEmpty() && datas.size() > 1) {
			boolean descending = sortby.startsWith("-"); 
			if (descending) {
				sortby = sortby.substring(1);
			}
			if ("bean".equals(sortby)) {
				Collections.sort(datas, (o1, o2) -> descending ? o2.getHandler().getBean().compareTo(o1.getHandler().getBean()) : o1.getHandler().getBean().compareTo(o2.getHandler().getBean()));
			} else if ("path".equals(sortby)) {
				// path and method compare only the first element of each collection, so every row
				// needs at least one pattern and one method. Methods compare in RequestMethod
				// declaration order.
				Collections.sort(datas, (o1, o2) -> descending ? o2.getPatternValues().iterator().next().compareTo(o1.getPatternValues().iterator().next()) : o1.getPatternValues().iterator().next().compareTo(o2.getPatternValues().iterator().next()));				
			} else if ("method".equals(sortby)) {
				Collections.sort(datas, (o1, o2) -> descending ? o2.getMethods().iterator().next().compareTo(o1.getMethods().iterator().next()) : o1.getMethods().iterator().next().compareTo(o2.getMethods().iterator().next()));
			} else if ("function".equals(sortby)) {
				Collections.sort(datas, (o1, o2) -> descending ? o2.getHandler().getMethod().getName().compareTo(o1.getHandler().getMethod().getName()) : o1.getHandler().getMethod().getName().compareTo(o2.getHandler().getMethod().getName()));
			} else if ("public".equals(sortby)) {
				Collections.sort(datas, (o1, o2) -> descending ? Boolean.compare(o2.isPublic(), o1.isPublic()) : Boolean.compare(o1.isPublic(), o2.isPublic()));
			} else if ("exclude".equals(sortby)) {
				Collections.sort(datas, (o1, o2) -> descending ? Boolean.compare(o2.isExclude(), o1.isExclude()) : Boolean.compare(o1.isExclude(), o2.isExclude()));
			}
		}
	}
	
}
