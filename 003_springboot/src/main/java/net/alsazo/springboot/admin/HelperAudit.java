/*
 * Builds the audit part of the admin module from the Spring context, the menu for it, and the
 * lookups behind its pages. getInfos gathers every AuditHandler bean into a name-sorted, read-only
 * map. getMenu turns that map into an Audit menu tree whose leaf links carry handler, type and
 * manager query parameters. info and list later resolve those same parameters against the map, so
 * the menu link format and these lookups must stay in step.
 */
package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.alsazo.springboot.audit.AuditAccessible;
import net.alsazo.springboot.audit.AuditHandler;
import net.alsazo.springboot.audit.AuditRequest;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.util.FrameworkUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

final class HelperAudit {

	private static final Logger log = LoggerFactory.getLogger(HelperAudit.class);
	
	private HelperAudit() {
	}
	
	/* INFO */
	
	@SuppressWarnings("unchecked")
	static Map<String, HelperObject.AdminAuditInfo> getInfos(ApplicationContext applicationContext, AdminProperties.Module module) {
		// A null module or a null enable flag both count as enabled. A disabled module, or any
		// exception while collecting beans, yields null, and the exception is logged by message
		// only.
		if (module == null || !Boolean.FALSE.equals(module.getEnable())) {
			try {
				// The TreeMap orders handlers by bean name, which fixes the order of the audit
				// menu entries.
				Map<String, HelperObject.AdminAuditInfo> infos =  new TreeMap<String, HelperObject.AdminAuditInfo>();
				Map<String, AuditHandler> handlers = applicationContext.getBeansOfType(AuditHandler.class);
				for (Map.Entry<String, AuditHandler> entry : handlers.entrySet()) {
					HelperObject.AdminAuditInfo info = new HelperObject.AdminAuditInfo();
					// This is an unchecked cast. The handler's accessibles are taken as a map from
					// manager name to AuditAccessible, the shape that getMenu and info look up by
					// name.
					info.setAuditAccessible((Map<String, AuditAccessible>)entry.getValue().getAccessibles());
					info.setHandler(entry.getValue());
					infos.put(entry.getKey(), info);
				}
				return Collections.unmodifiableMap(infos);
			} catch (Exception e) {
				log.warn("AuditInfos: {}", e.getMessage());
			}
		}
		return null;
	}
	
	/* MENU */
	
	static AdminMenu getMenu(
		DataMapper dataMapper, 
		Map<String, HelperObject.AdminAuditInfo> auditInfos,
		AdminProperties.Module module
	) {
		// With no handlers there is no Audit node at all, rather than an empty one.
		if (auditInfos == null || auditInfos.isEmpty()) {
			return null;
		}
		String prefix = "audit";
		AdminMenu mroot = new AdminMenu();
		mroot.setId(prefix);
		mroot.setLink("");
		mroot.setTitle("Audit");
		if (!HelperMenu.isMenuEnable(mroot, module)) {
			return null;
		}
		
		// The link is read back after isMenuEnable. If it is still empty, child links use /audit
		// as their base path.
		String path = new String(mroot.getLink());
		if (path.isEmpty()) {
			path = "/audit";
		}
		
		mroot.setLink("");
		// The parent copy is taken before the root gets its children list, so the parent
		// references in child menus do not contain the tree.
		AdminMenu proot = dataMapper.copy(mroot, AdminMenu.class);
		mroot.setChildren(new ArrayList<AdminMenu>());
		
		for (Map.Entry<String, HelperObject.AdminAuditInfo> entryInfo : auditInfos.entrySet()) {
			// Only the first character is upper-cased, e.g. handler "db" gives "Db". An empty key
			// would make substring(0, 1) throw.
			String titleInfo = entryInfo.getKey().substring(0, 1).toUpperCase() + entryInfo.getKey().substring(1);
			HelperObject.AdminAuditInfo info = entryInfo.getValue();
			Map<String, AuditAccessible> accessible = info.getAuditAccessible();
			// Accessible
			int i = 0;
			// i numbers this handler's managers from 0 and restarts for each handler, giving ids
			// audit_i and, for their children, audit_i_j.
			for (Map.Entry<String, AuditAccessible> entryAccessible : accessible.entrySet()) {
				String titleMenu = entryAccessible.getKey().substring(0, 1).toUpperCase() + entryAccessible.getKey().substring(1);
				// Example: manager "order" under handler "db" gets the title "Order (Db)".
				titleMenu += " (" + titleInfo + ")";
				
				AdminMenu mmenu = new AdminMenu();
				mmenu.setId(prefix + "_" + i);
				mmenu.setLink("");
				mmenu.setTitle(titleMenu);
				mmenu.setParent(proot);
				
				Map<Class<?>, AuditAccessible.AuditMember> members = entryAccessible.getValue().getMembers();
				// A manager with members becomes a submenu with one child per member type. A
				// manager without members becomes a leaf linking with type=_.
				if (members != null && !members.isEmpty()) {
					AdminMenu pmenu = dataMapper.copy(mmenu, AdminMenu.class);
					mmenu.setChildren(new ArrayList<AdminMenu>());
					
					List<AdminMenu> children = new ArrayList<AdminMenu>();
					
					int j = 1;
					boolean hasVoid = false;
					// Accessible Member
					for (AuditAccessible.AuditMember member : members.values()) {
						// Void-typed members get no per-type entry. They collapse into one entry
						// titled by the accessible's identifier.
						if (Void.class.equals(member.getType())) {
							hasVoid = true;
							continue;
						}
						
						AdminMenu mchild = new AdminMenu();
						mchild.setId(prefix + "_" + i + "_" + j);
						mchild.setLink(path
							+ "?handler=" + entryInfo.getKey()
							+ "&type=" + member.getType().getName()
							+ "&manager=" + entryAccessible.getKey()
						);
						mchild.setTitle(member.getType().getSimpleName());
						mchild.setParent(pmenu);
						children.add(mchild);
						j++;
					}
					// Only the typed children are sorted. The Void entry is added before them, so
					// it stays first.
					Collections.sort(children, HelperMenu.Sort.TITLE);
					// type is Void
					if (hasVoid) {
						AdminMenu mchild0 = new AdminMenu();
						// Suffix 0 is free because typed children count j from 1.
						mchild0.setId(prefix + "_" + i + "_" + 0);
						mchild0.setLink(path
							+ "?handler=" + entryInfo.getKey()
							+ "&type=_"
							+ "&manager=" + entryAccessible.getKey()
						);
						mchild0.setTitle(entryAccessible.getValue().getIdentifier());
						mchild0.setParent(pmenu);
						mmenu.getChildren().add(mchild0);
					}
					mmenu.getChildren().addAll(children);
				} else {
					mmenu.setLink(path
						+ "?handler=" + entryInfo.getKey()
						+ "&type=_"
						+ "&manager=" + entryAccessible.getKey()
					);
				}
				mroot.getChildren().add(mmenu);
				i++;
			}
		}
		return mroot;
	}
	
	/* INFO */
	
	static AuditAccessible.AuditMember info(Map<String, HelperObject.AdminAuditInfo> auditInfos, String handler, String manager, String type) {
		Assert.notNull(auditInfos, "Module audit unsupported");
		
		HelperObject.AdminAuditInfo info = auditInfos.get(handler);
		Assert.notNull(info, "Audit handler is not found: " + handler);
		
		AuditAccessible accessible = info.getAuditAccessible().get(manager);
		Assert.notNull(accessible, "Audit Accessible is not found, handler: " + handler + ", manager: " + manager);
		
		// A null, "_" or empty type is the no-type case produced by the menu links. Because the
		// handler and manager checks above run first, unknown names still fail.
		if (type == null || "_".equals(type) || "".equals(type)) {
			return null;
		}
		// Any other type must resolve to a class that is a key of the accessible's members, or the
		// assertion throws IllegalArgumentException.
		Class<?> clazz = FrameworkUtil.classOf(type);
		AuditAccessible.AuditMember member = accessible.getMembers() != null ? accessible.getMembers().get(clazz) : null;
		Assert.notNull(member, "Audit Type is not found, handler: " + handler + ", manager: " + manager + ", type: " + type);
		
		return member;
	}
	
	static Page list(Map<String, HelperObject.AdminAuditInfo> auditInfos, String handler, byte[] data) {
		Assert.notNull(auditInfos, "Module audit unsupported");
		
		HelperObject.AdminAuditInfo info = auditInfos.get(handler);
		Assert.notNull(info, "Audit handler is not found: " + handler);
		
		// The handler decodes the raw bytes itself. A non-blank entity name is trimmed and
		// resolved to a class before the handler builds the page.
		AuditRequest request = info.getHandler().getRequest(data);
		String entity = request.getEntity() != null ? request.getEntity().trim() : "";
		if (!entity.isEmpty()) {
			request.setClassOfEntity(FrameworkUtil.classOf(entity));
		}
		return info.getHandler().getList(request);
	}
	
}
