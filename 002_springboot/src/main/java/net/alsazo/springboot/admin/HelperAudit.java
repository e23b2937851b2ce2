/*
 * Builds the admin console's audit support from the AuditHandler beans. populate stores every
 * handler bean in handler.auditInfos, keyed by bean name. menu turns that map into a menu tree,
 * and info and list answer the requests that its links produce. All methods share auditInfos, so
 * populate must run first; it always replaces the map, which stays empty when the module is
 * disabled. Menu links carry handler, type and manager query parameters, where type "_" stands for
 * the whole accessible rather than one member type.
 */
package net.alsazo.springboot.admin;

import static net.alsazo.springboot.admin.HelperMenu.isMenuEnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.admin.AdminProperties.Module;
import net.alsazo.springboot.admin.HelperMenu.Sort;
import net.alsazo.springboot.admin.HelperObject.AdminAuditInfo;
import net.alsazo.springboot.audit.AuditAccessible;
import net.alsazo.springboot.audit.AuditAccessible.AuditMember;
import net.alsazo.springboot.audit.AuditHandler;
import net.alsazo.springboot.audit.AuditRequest;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.Page;

@Slf4j
final class HelperAudit {
	
	private HelperAudit() {}

	/**
	 * Fills auditInfos with one AdminAuditInfo per AuditHandler bean, holding its accessibles, the
	 * handler itself and whether it equals the bean returned as the default.
	 */
	@SuppressWarnings("unchecked")
	static void populate(AdminHandlerImpl handler) {
		// Replaced before the enable check, so later calls see an empty map rather than null when
		// the module is off. LinkedHashMap keeps the bean iteration order, which fixes the ids
		// that menu assigns.
		handler.auditInfos = new LinkedHashMap<>();
		Module module = handler.getProperties().getModules().getAudit();
		// The module counts as enabled unless its flag is exactly Boolean.FALSE; a missing module
		// section or a null flag both leave it on.
		if (module == null || !Boolean.FALSE.equals(module.getEnable())) {
			try {
				AuditHandler defaultHandler = FrameworkHelper.getBean(handler.applicationContext, AuditHandler.class);
				Map<String, AuditHandler> handlers = FrameworkHelper.getMapBean(handler.applicationContext, AuditHandler.class);
				for (Entry<String, AuditHandler> entry : handlers.entrySet()) {
					AdminAuditInfo info = new AdminAuditInfo();
					info.setAuditAccessible(entry.getValue().getAccessibles());
					info.setIsDefault(entry.getValue().equals(defaultHandler));
					info.setHandler(entry.getValue());
					handler.auditInfos.put(entry.getKey(), info);
				}
			} catch (Exception e) {
				// A lookup failure is only logged as a warning, entries added before it stay in
				// the map, and startup goes on.
				log.warn("{}", StringHelper.lazy(() -> StringHelper.format("AuditInfos: {}", e + "")));
			}	
		}
	}
	
	/**
	 * Returns null when no handlers were collected or isMenuEnable rejects the root; otherwise
	 * returns a root with one child per handler/accessible pair, sorted by title.
	 */
	static AdminMenu menu(AdminHandlerImpl handler) {
		if (!handler.auditInfos.isEmpty()) {
			String prefix = "audit";
			AdminMenu mroot = new AdminMenu().setId(prefix).setLink("").setTitle("Audit");
			if (!isMenuEnable(mroot, handler.getProperties().getModules().getAudit())) {
				return null;
			}
			// The root link was set to empty just above, so a non-empty link here can only come
			// from isMenuEnable; otherwise the base path is /audit, and the root itself keeps no
			// link.
			String path = ObjectHelper.useOrElse(!mroot.getLink().isEmpty(), mroot.getLink(), "/audit");
			mroot.setLink("");
			
			// Copied before the children list is assigned, so each child's parent reference
			// carries the root's id and title without the child list.
			AdminMenu proot = FrameworkHelper.defaultDataMapper().copy(mroot, AdminMenu.class);
			mroot.setChildren(new ArrayList<>());
			
			// i runs across all handlers, so ids audit_0, audit_1 and so on stay unique over the
			// whole menu.
			int i = 0;
			for (Entry<String, AdminAuditInfo> entryInfo : handler.auditInfos.entrySet()) {
				// Capitalizes the first character of the key, so handler key orders with
				// accessible key main gives the title Main (Orders). An empty key would make
				// substring(0, 1) throw.
				String titleInfo = entryInfo.getKey().substring(0, 1).toUpperCase() + entryInfo.getKey().substring(1);
				AdminAuditInfo info = entryInfo.getValue();
				Map<String, AuditAccessible> accessible = info.getAuditAccessible();
				// LEVEL 1	->	MGR-1, MGR-2, MGR-3, dst
				for (Entry<String, AuditAccessible> entryAccessible : accessible.entrySet()) {
					String titleMenu = entryAccessible.getKey().substring(0, 1).toUpperCase() + entryAccessible.getKey().substring(1);
					titleMenu = titleMenu + " (" + titleInfo + ")";
					AdminMenu mmenu = new AdminMenu().setId(prefix + "_" + i)
														   .setLink("")
														   .setTitle(titleMenu)
														   .setBadge(info.getIsDefault())
														   .setParent(proot);
					// LEVEL 2	->	MGR-*:Type1, MGR-*:Type2, dst
					if (!createChild(mmenu, prefix, i, path, entryInfo, entryAccessible)) {
						// No typed children were built, so this menu links to the whole
						// accessible, e.g. /audit?handler=orders&type=_&manager=main.
						mmenu.setLink(createLink(path, entryInfo.getKey(), "_", entryAccessible.getKey()));
					}
					mroot.getChildren().add(mmenu);
					i++;
				}
			}
			
			// Sorting happens after ids are assigned, so the displayed order follows titles while
			// the ids follow insertion order.
			Collections.sort(mroot.getChildren(), Sort.TITLE);
			return mroot;
		}
		return null;
	} 
	
	/**
	 * Adds one child per member type under mmenu and returns true. It returns false, leaving mmenu
	 * untouched, when the accessible has no members, and the caller then gives mmenu its own link.
	 */
	private static boolean createChild(
		AdminMenu mmenu, 
		String prefix, int i, String path, 
		Entry<String, AdminAuditInfo> entryInfo, 
		Entry<String, AuditAccessible> entryAccessible
	) {
		Map<Class<?>, AuditMember> members = entryAccessible.getValue().getMembers();
		if (members == null || members.isEmpty()) {
			return false;
		}
		
		AdminMenu pmenu = FrameworkHelper.defaultDataMapper().copy(mmenu, AdminMenu.class);
		mmenu.setChildren(new ArrayList<>());
		List<AdminMenu> children = new ArrayList<>();
		// Typed children number from 1 because id suffix 0 is kept for the untyped entry below.
		int j = 1;
		boolean hasVoid = false;
		for (AuditMember member : members.values()) {
			// Void-typed members are not listed one by one; any number of them collapse into a
			// single untyped entry.
			if (!Void.class.equals(member.getType())) {
				AdminMenu mchild = new AdminMenu()
												.setId(prefix + "_" + i + "_" + j)
												.setLink(createLink(path, entryInfo.getKey(), member.getType().getName(), entryAccessible.getKey()))
												.setTitle(member.getType().getSimpleName())
												.setParent(pmenu);
				children.add(mchild);
				j++;
			} else {
				hasVoid = true;
			}
		}
		
		// Only typed children are sorted. The untyped entry is added first so that it stays at the
		// top.
		Collections.sort(children, Sort.TITLE);
		if (hasVoid) {
			// Titled with the accessible's identifier and linked with type _, the same link that
			// an accessible without members gets.
			AdminMenu mchild0 = new AdminMenu()
												.setId(prefix + "_" + i + "_0")
												.setLink(createLink(path, entryInfo.getKey(), "_", entryAccessible.getKey()))
												.setTitle(entryAccessible.getValue().getIdentifier())
												.setParent(pmenu);
			mmenu.getChildren().add(mchild0);
		}
		mmenu.getChildren().addAll(children);
		return true;
	}	
	
	/**
	 * Fills the placeholders in order, so (/audit, orders, com.example.Order, main) gives
	 * /audit?handler=orders&type=com.example.Order&manager=main.
	 */
	private static String createLink(String path, String handler, String type, String manager) {
		return StringHelper.format("{}?handler={}&type={}&manager={}", path, handler, type, manager);
	} 	
	
	/**
	 * Maps a menu link's parameters back to an AuditMember. The handler name must be in auditInfos
	 * and the manager among its accessibles, otherwise throwNull gets a message naming them.
	 */
	static AuditMember info(
		AdminHandlerImpl adminHandler,
		String handler, 
		String manager, 
		String type
	) { 
		// info
		AdminAuditInfo info = adminHandler.auditInfos.get(handler);
		ErrorHelper.throwNull(info, () -> StringHelper.format("AuditHandler not found, handler: {}", handler));
		AuditAccessible accessible = info.getAuditAccessible().get(manager);
		ErrorHelper.throwNull(accessible, () -> StringHelper.format("Audit Accessible not found, handler: {}, manager: {} ", handler, manager));
		// A null, empty or _ type means the link targets the whole accessible, so null is returned
		// instead of a member.
		if (type != null && !"_".equals(type) && !"".equals(type)) {
			Class<?> clazz = ObjectHelper.classOf(type);
			// The class is resolved from its full name and looked up only when the accessible has
			// a members map; a missing map or an unlisted class ends in the not-found error.
			AuditMember member = ObjectHelper.callIf(accessible.getMembers() != null, () -> accessible.getMembers().get(clazz));
			ErrorHelper.throwNull(member, () -> StringHelper.format("Audit Type not found, handler: {}, manager: {}, type: {}", handler, manager, type));
			return member;
		}
		return null;
	} 
	
	/**
	 * Decodes the raw bytes with the named handler's getRequest and returns that handler's page of
	 * audit records.
	 */
	static Page list(
		AdminHandlerImpl adminHandler, 
		String handler,
		byte[] data
	)  {
		// info
		AdminAuditInfo info = adminHandler.auditInfos.get(handler);
		ErrorHelper.throwNull(info, () -> StringHelper.format("AuditHandler not found: {}", handler));
		// request
		AuditRequest request = info.getHandler().getRequest(data);
		// A null entity counts as empty and is trimmed; a blank entity leaves classOfEntity unset.
		String entity = ObjectHelper.useOrDefault(request.getEntity(), "").trim();
		// entity
		if (!entity.isEmpty()) {
			request.setClassOfEntity(ObjectHelper.classOf(entity));
		}
		// list
		return info.getHandler().getList(request);
	}
	
}
