/*
 * Builds the handler's registry of BeanReload beans, ordered by bean name, and the admin menu
 * entry for them. populate must run before menu, which reads handler.reloadBeans.
 */
package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.object.StringSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HelperReload {
	
	private static final Logger log = LoggerFactory.getLogger(HelperReload.class);
	
	private HelperReload() {}
	
	static void populate(AdminHandlerImpl handler) {
		// Reset first, so the map is empty rather than stale when the module is disabled or the
		// lookup fails.
		handler.reloadBeans = new LinkedHashMap<String, BeanReload>();
		AdminProperties.Module module = handler.getProperties().getModules().getReload();
		// Runs when the module is absent or enable is anything but FALSE; null counts as enabled.
		if (module == null || !Boolean.FALSE.equals(module.getEnable())) {
			try {
				Map<String, BeanReload> beans = handler.applicationContext.getBeansOfType(BeanReload.class);
				// Names are sorted, so the LinkedHashMap iterates alphabetically.
				List<String> names = new ArrayList<String>(beans.keySet()); 
				Collections.sort(names);
				for (String name : names) {
					handler.reloadBeans.put(name, beans.get(name));
				}
				beans.clear();
			} catch (Exception e) {
				log.warn("BeanReloads: {}", e.getMessage()); 
			}
		}
		// Read-only key set, empty when nothing was loaded.
		handler.reloadKeys = StringSet.unmodifiable(new StringSet(handler.reloadBeans.keySet()));
	}
	
	static AdminMenu menu(AdminHandlerImpl handler) {
		// No menu without reload beans; otherwise isMenuEnable decides.
		if (!handler.reloadBeans.isEmpty()) {
			AdminMenu menu = new AdminMenu().setId("reload").setLink("/reload").setTitle("Reload");
			if (HelperMenu.isMenuEnable(menu, handler.getProperties().getModules().getReload())) {
				return menu;
			}
		}
		return null;
	}
 	
}
