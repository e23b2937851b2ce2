/*
 * Discovers the audit handler beans in the Spring application context, turns them into admin menu
 * entries, and resolves or lists audit data for a chosen handler. populate must run first, because
 * it fills the shared auditInfos map, keyed by bean name, that menu, info and list all read. menu
 * builds links carrying handler, type and manager query parameters, and info later reads those
 * same values back to find the matching AuditMember. list decodes a raw request through the named
 * handler and returns that handler's page.
 */
package net.alsazo.springboot.admin;

import static net.alsazo.springboot.helper.FrameworkHelper.defaultDataMapper;
import static net.alsazo.springboot.helper.ObjectHelper.classOf;
import static net.alsazo.springboot.helper.ObjectHelper.useOrDefault;
import static net.alsazo.springboot.helper.ObjectHelper.useOrElse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.admin.HelperObject.AdminAuditInfo;
import net.alsazo.springboot.audit.AuditAccessible;
import net.alsazo.springboot.audit.AuditAccessible.AuditMember;
import net.alsazo.springboot.audit.AuditHandler;
import net.alsazo.springboot.audit.AuditRequest;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.Page;

import org.springframework.util.Assert;

@Slf4j
final class HelperAudit {

	private HelperAudit() {
	}

	static void populate(AdminHandlerImpl handler) {
		// The map is replaced on every call, so auditInfos ends up empty rather than null when the
		// module is disabled or the lookup fails; LinkedHashMap keeps the order in which the beans
		// were returned.
		handler.auditInfos = new LinkedHashMap<>();
		AdminProperties.Module module = handler.getProperties().getModules().getAudit();
		// The module counts as enabled unless its flag is exactly FALSE, so a missing module or a
		// null flag both enable it.
		if (module == null || !Boolean.FALSE.equals(module.getEnable())) {
			AuditHandler defaultAuditHandler = null;
			try {
				// A lookup by type fails when there is no single resolvable candidate; that
				// failure only leaves the default null, in which case no entry gets isDefault
				// true.
				defaultAuditHandler = handler.applicationContext.getBean(AuditHandler.class);
			} catch (Exception e) {
				log.warn("DefaultAuditHandler: {}", e.getMessage());
			}
			try {
				Map<String, AuditHandler> handlers = handler.applicationContext.getBeansOfType(AuditHandler.class);
				for (Entry<String, AuditHandler> entry : handlers.entrySet()) {
					AdminAuditInfo info = new AdminAuditInfo();
					info.setAuditAccessible(entry.getValue().getAccessibles());
					info.setIsDefault(entry.getValue().equals(defaultAuditHandler));
					info.setHandler(entry.getValue());
					handler.auditInfos.put(entry.getKey(), info);
				}
			} catch (Exception e) {
				log.warn("AuditInfos: {}", e.getMessage());
			}
		}
	}

	static AdminMenu menu(AdminHandlerImpl handler) {
		if (!handler.auditInfos.isEmpty()) {
			String prefix = "audit";
			AdminMenu mroot = new AdminMenu()
				.setId(prefix)
				.setLink("")
				.setTitle("Audit");
			if (!HelperMenu.isMenuEnable(mroot, handler.getProperties().getModules().getAudit())) {
				return null;
			}
			// A non-empty root link at this point becomes the base path for child links, otherwise
			// "/audit" is used; the root's own link is then cleared.
			String path = useOrElse(!mroot.getLink().isEmpty(), mroot.getLink(), "/audit");
			mroot.setLink("");
			
			// The copy is taken before children are assigned, so the parent reference that
			// children hold carries no children list.
			AdminMenu proot = defaultDataMapper().copy(mroot, AdminMenu.class);
			mroot.setChildren(new ArrayList<>());
			for (Entry<String, AdminAuditInfo> entryInfo : handler.auditInfos.entrySet()) {
				// Capitalises the bean name for display, e.g. "jpaAudit" becomes "JpaAudit"; an
				// empty key would make substring throw.
				String titleInfo = entryInfo.getKey().substring(0, 1).toUpperCase() + entryInfo.getKey().substring(1);
				AdminAuditInfo info = entryInfo.getValue();
				Map<String, AuditAccessible> accessible = info.getAuditAccessible();
				// i counts accessibles within the current handler only and feeds the entry ids.
				int i = 0;
				for (Entry<String, AuditAccessible> entryAccessible : accessible.entrySet()) {
					String titleMenu = entryAccessible.getKey().substring(0, 1).toUpperCase() + entryAccessible.getKey().substring(1);
					// For an accessible "user" under handler "jpaAudit" the title becomes "User
					// (JpaAudit)".
					titleMenu += " (" + titleInfo + ")";
					AdminMenu mmenu = new AdminMenu()
						.setId(prefix + "_" + i)
						.setLink("")
						.setTitle(titleMenu)
						.setBadge(info.getIsDefault())
						.setParent(proot);
					// If the accessible has no members, the entry links straight to the accessible
					// with type "_" instead of getting sub-entries.
					if (!createChild(mmenu, prefix, i, path, entryInfo, entryAccessible)) {
						mmenu.setLink(createLink(path, entryInfo.getKey(), "_", entryAccessible.getKey()));
					}
					mroot.getChildren().add(mmenu);
					i++;
				}
			}
			// Sorting happens after all handlers are merged, so entries from different handlers
			// interleave by title.
			Collections.sort(mroot.getChildren(), HelperMenu.Sort.TITLE);
			return mroot;
		}
		return null;
	}
	
	/**
	 * Adds one sub-entry per member that has a real type, plus one extra entry for Void-typed
	 * members, and returns false without touching mmenu when there are no members.
	 */
	private static boolean createChild(
			AdminMenu mmenu, 
			String prefix, 
			int i, 
			String path, 
			Entry<String, AdminAuditInfo> entryInfo, 
			Entry<String, AuditAccessible> entryAccessible
			) {
		Map<Class<?>, AuditMember> members = entryAccessible.getValue().getMembers();
		if (members != null && !members.isEmpty()) {
			
			AdminMenu pmenu = defaultDataMapper().copy(mmenu, AdminMenu.class);
			mmenu.setChildren(new ArrayList<>());
			List<AdminMenu> children = new ArrayList<>();
			// j starts at 1 because id suffix 0 is kept for the Void entry.
			int j = 1;
			boolean hasVoid = false;
			for (AuditMember member : members.values()) {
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
			
			Collections.sort(children, HelperMenu.Sort.TITLE);
			
			// members without a specific type are listed first, under the accessible's identifier
			if (hasVoid) {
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
		return false;
	}
	
	private static String createLink(String path, String handler, String type, String manager) {
		// For example, ("/audit", "jpaAudit", "_", "user") gives
		// "/audit?handler=jpaAudit&type=_&manager=user".
		return StringHelper.format("{}?handler={}&type={}&manager={}", path, handler, type, manager);
	}
	
	/**
	 * Reverses the link parameters: unknown handler or manager fails the Assert with
	 * IllegalArgumentException, a null, empty or "_" type returns null, and any other type must be
	 * a class name that is a key in the accessible's members.
	 */
	static AuditMember info(AdminHandlerImpl ahdi, String handler, String manager, String type) {
		AdminAuditInfo info = ahdi.auditInfos.get(handler);
		Assert.notNull(info, "Audit handler is not found: " + handler);
		AuditAccessible accessible = info.getAuditAccessible().get(manager);
		Assert.notNull(accessible, "Audit Accessible is not found, handler: " + handler + ", manager: " + manager);
		if (type != null && !"_".equals(type) && !"".equals(type)) {
			Class<?> clazz = classOf(type);
			AuditMember member = accessible.getMembers() != null ? accessible.getMembers().get(clazz) : null;
			Assert.notNull(member, "Audit Type is not found, handler: " + handler + ", manager: " + manager + ", type: " + type);
			return member;
		}
		return null;
	}
	
	static Page list(AdminHandlerImpl ahdi, String handler, byte[] data) {
		AdminAuditInfo info = ahdi.auditInfos.get(handler);
		Assert.notNull(info, "Audit handler is not found: " + handler);
		AuditRequest request = info.getHandler().getRequest(data);
		// A blank entity leaves classOfEntity unset; otherwise it is resolved from its class name
		// before the handler builds the page.
		String entity = useOrDefault(request.getEntity(), "").trim();
		if (!entity.isEmpty()) {
			request.setClassOfEntity(classOf(entity));
		}
		return info.getHandler().getList(request);
	}
	
}
