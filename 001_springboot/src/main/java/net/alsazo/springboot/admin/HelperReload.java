/*
 * Collects the BeanReload beans into handler.reloadBeans in sorted name order, exposes their names
 * as an unmodifiable set, and offers a Reload menu entry only when such beans exist.
 */
package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.object.StringSet;

@Slf4j
final class HelperReload {
	
	private HelperReload() {}
	
	static void populate(final AdminHandlerImpl handler) {
		handler.reloadBeans = new LinkedHashMap<>();
		final AdminProperties.Module module = handler.getProperties().getModules().getReload();
		// The module counts as enabled unless its enable flag is explicitly FALSE, so a missing
		// module or null flag still loads beans; when disabled, reloadBeans and reloadKeys stay
		// empty.
		if (module == null || !Boolean.FALSE.equals(module.getEnable())) {
			try {
				final Map<String, BeanReload> beans = handler.applicationContext.getBeansOfType(BeanReload.class);
				final List<String> names = new ArrayList<>(beans.keySet());
				Collections.sort(names);
				// Sorting the names first and inserting into a LinkedHashMap keeps iteration in
				// alphabetical order.
				for (String name : names) {
					handler.reloadBeans.put(name, beans.get(name));
				}
				beans.clear();
			} catch (Exception e) {
				log.warn("BeanReloads: {}", e.getMessage());
			}
		}	
		handler.reloadKeys = StringSet.unmodifiable(new StringSet(handler.reloadBeans.keySet()));	
	}
	
	static AdminMenu menu(final AdminHandlerImpl handler) {
		if (!handler.reloadBeans.isEmpty()) {
			AdminMenu menu = new AdminMenu()
					.setId("reload")
					.setLink("/reload")
					.setTitle("Reload");
			if (HelperMenu.isMenuEnable(menu, handler.getProperties().getModules().getReload())) {
				return menu;
			}
		}
		return null;
	}
	
}
