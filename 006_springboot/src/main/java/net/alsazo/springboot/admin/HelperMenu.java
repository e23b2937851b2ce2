/*
 * Builds the admin menu by asking each module helper for its item in a fixed sequence, keeping the
 * non-null ones and sorting them by order. Helpers call isMenuEnable to apply the module's
 * configured title, link, order and enable flag to their default item.
 */
package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class HelperMenu {

	private HelperMenu() {}
	
	static final class Sort {
		
		private Sort() {}
		
		static final Comparator<AdminMenu> TITLE = (o1, o2) -> o1.getTitle().compareTo(o2.getTitle());
		static final Comparator<AdminMenu> ORDER = (o1, o2) -> o1.getOrder().compareTo(o2.getOrder());

	}
	
	static List<AdminMenu> getMenus(AdminHandlerImpl handler) {
		List<AdminMenu> menus = new ArrayList<>();
		AdminMenu mitem;
		mitem = HelperReload.menu(handler);
		if (mitem != null) {
			menus.add(mitem);
		}
		mitem = HelperRequest.menu(handler);
		if (mitem != null) {
			menus.add(mitem);
		}
		mitem = HelperTask.menu(handler);
		if (mitem != null) {
			menus.add(mitem);
		}
		mitem = HelperRedis.menu(handler);
		if (mitem != null) {
			menus.add(mitem);
		}
		mitem = HelperCache.menu(handler);
		if (mitem != null) {
			menus.add(mitem);
		}
		mitem = HelperGrid.menu(handler);
		if (mitem != null) {
			menus.add(mitem);
		}
		mitem = HelperAudit.menu(handler);
		if (mitem != null) {
			menus.add(mitem);
		}
		mitem = HelperKafka.menu(handler);
		if (mitem != null) {
			menus.add(mitem);
		}
		mitem = HelperEntity.menu(handler);
		if (mitem != null) {
			menus.add(mitem);
		}
		mitem = HelperScheduler.menu(handler);
		if (mitem != null) {
			menus.add(mitem);
		}
		
		// Collections.sort is stable, so items with equal order, such as the Integer.MAX_VALUE
		// default, keep the call sequence above, from reload first to scheduler last.
		Collections.sort(menus, Sort.ORDER);
		return menus;
	}
	
	/**
	 * Mutates the menu as well as answering: order is reset to Integer.MAX_VALUE first so
	 * unconfigured items sort last, a blank title or a path not starting with "/" (such as
	 * "redis") is ignored, and a null module or null enable flag counts as enabled.
	 */
	static boolean isMenuEnable(AdminMenu menu, AdminProperties.Module module) {
		menu.setOrder(Integer.MAX_VALUE);
		if (module != null) {
			String title = module.getTitle() != null ? module.getTitle() : "";
			if (!title.trim().isEmpty()) {
				menu.setTitle(title);
			}
			String path = module.getPath() != null ? module.getPath().trim() : "";
			if (!path.isEmpty() && path.startsWith("/")) {
				menu.setLink(path);
			}
			if (module.getOrder() != null) {
				menu.setOrder(module.getOrder());
			}
			return !Boolean.FALSE.equals(module.getEnable());
		}
		return true;
	}
	
}
