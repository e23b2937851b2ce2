/*
 * Exposes scheduler handler beans to the admin screens. getHandlers collects the SchedulerHandler
 * beans by bean name, and getMenu builds one child menu entry per bean. The other static methods
 * look a handler up by that name and forward the call to it. With a null or empty map, these
 * lookups yield null, false or an empty metadata map. With a non-empty map, an unknown name fails
 * the Assert in getHandler.
 */
package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.job.SchedulerHandler;
import net.alsazo.springboot.job.dto.JobGroupDto;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

final class HelperScheduler {
	
	private static final Logger log = LoggerFactory.getLogger(HelperScheduler.class);
	
	private HelperScheduler() {}
	
	/**
	 * Returns null rather than an empty map when the module is explicitly disabled or the bean
	 * lookup throws; the exception is only logged. The LinkedHashMap keeps the order the context
	 * returned, and getMenu numbers children in that order.
	 */
	static Map<String, SchedulerHandler> getHandlers(ApplicationContext applicationContext, AdminProperties.Module module) {
		if (module != null && Boolean.FALSE.equals(module.getEnable())) {
			return null;
		}
		try {
			return new LinkedHashMap<>(applicationContext.getBeansOfType(SchedulerHandler.class));
		} catch (Exception e) {
			log.warn("SchedulerHandlers: {}", e.getMessage());
		}
		return null;
	}
	
	static AdminMenu getMenu(DataMapper dataMapper, Map<String, SchedulerHandler> schedulers, AdminProperties.Module module) {
		if (schedulers == null || schedulers.isEmpty()) {
			return null;
		}
		String prefix = "scheduler";
		AdminMenu mroot = new AdminMenu();
		mroot.setId(prefix);
		mroot.setLink("");
		mroot.setTitle("Scheduler");
		if (!HelperMenu.isMenuEnable(mroot, module)) {
			return null;
		}
		// The root link is reread after isMenuEnable. If it is non-empty at that point, it becomes
		// the base path for child links; otherwise "/scheduler" is used. The root's own link is
		// then cleared.
		String path = new String(mroot.getLink());
		if (path.isEmpty()) {
			path = "/scheduler";
		}
		mroot.setLink("");
		
		// The copy is taken before the children list is set on the root, and it serves as the
		// parent of every child entry.
		AdminMenu proot = dataMapper.copy(mroot, AdminMenu.class);
		mroot.setChildren(new ArrayList<AdminMenu>());
		
		int i = 0;
		for (Map.Entry<String, SchedulerHandler> entry : schedulers.entrySet()) {
			
			AdminMenu mmenu = new AdminMenu();
			mmenu.setId(prefix + "_" + i);
			mmenu.setLink(path + "?handler=" + entry.getKey());
			// Example: bean name "mainJob" at position 0 yields id "scheduler_0", title "MainJob"
			// and link "/scheduler?handler=mainJob".
			mmenu.setTitle(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1));
			mmenu.setParent(proot);
			mroot.getChildren().add(mmenu);
			
			i ++;
		}		
		return mroot;
	}
	
	
	static Set<String> packages(Map<String, SchedulerHandler> schedulers, String name) {
		SchedulerHandler handler = getHandler(schedulers, name);
		return handler != null ? handler.packages() : null;
	}
	
	static MapStringObject metadata(DataMapper dataMapper, Map<String, SchedulerHandler> schedulers, String name) throws Exception {
		SchedulerHandler handler = getHandler(schedulers, name);
		// Returns an empty MapStringObject instead of null when no handlers exist.
		return handler != null ? handler.metadata() : new MapStringObject();
	}
	
	static boolean start(Map<String, SchedulerHandler> schedulers, String name) throws Exception {
		SchedulerHandler handler = getHandler(schedulers, name);
		return handler != null ? handler.start() : false;
	}
	
	static boolean stop(Map<String, SchedulerHandler> schedulers, String name) throws Exception {
		SchedulerHandler handler = getHandler(schedulers, name);
		return handler != null ? handler.stop(true) : false;
	}
	
	static boolean running(Map<String, SchedulerHandler> schedulers, String name) throws Exception {
		SchedulerHandler handler = getHandler(schedulers, name);
		return handler != null ? handler.running() : false;
	}
	
	/**
	 * This method and the ones below return null when no handlers exist, where the boolean methods
	 * above return false.
	 */
	static List<JobGroupDto> groups(Map<String, SchedulerHandler> schedulers, String name, Boolean isActive) throws Exception {
		SchedulerHandler handler = getHandler(schedulers, name);
		if (handler != null) {
			return handler.groups(isActive);
		}
		return null;
	}
	
	static List<JobGroupDto> triggers(Map<String, SchedulerHandler> schedulers, String name, Boolean isActive, Collection<String> groupIds) throws Exception {
		SchedulerHandler handler = getHandler(schedulers, name);
		if (handler != null) {
			return handler.groupsWithTriggers(isActive, groupIds);
		}
		return null;
	}
	
	static JobTriggerDto pause(Map<String, SchedulerHandler> schedulers, String name, String triggerId) throws Exception {
		SchedulerHandler handler = getHandler(schedulers, name);
		if (handler != null) {
			return handler.pause(triggerId);
		}
		return null;
	}
	
	static JobTriggerDto resume(Map<String, SchedulerHandler> schedulers, String name, String triggerId) throws Exception {
		SchedulerHandler handler = getHandler(schedulers, name);
		if (handler != null) {
			return handler.resume(triggerId);
		}
		return null;
	}
	
	static JobTriggerDto trigger(Map<String, SchedulerHandler> schedulers, String name, String triggerId) throws Exception {
		SchedulerHandler handler = getHandler(schedulers, name);
		if (handler != null) {
			return handler.trigger(triggerId);
		}
		return null;
	}
	
	static JobTriggerDto delete(Map<String, SchedulerHandler> schedulers, String name, String triggerId) throws Exception {
		SchedulerHandler handler = getHandler(schedulers, name);
		if (handler != null) {
			return handler.delete(triggerId);
		}
		return null;
	}
	
	static JobTriggerDto add(Map<String, SchedulerHandler> schedulers, String name, String triggerId) throws Exception {
		SchedulerHandler handler = getHandler(schedulers, name);
		if (handler != null) {
			return handler.add(triggerId);
		}
		return null;
	}
	
	/**
	 * Returns null only for a null or empty map. Otherwise a name with no matching bean makes
	 * Assert.notNull throw IllegalArgumentException, so the null checks in callers cover only the
	 * no-handlers case.
	 */
	private static SchedulerHandler getHandler(Map<String, SchedulerHandler> schedulers, String name) {
		if (schedulers == null || schedulers.isEmpty()) {
			return null;
		}
		SchedulerHandler handler = schedulers.get(name);
		Assert.notNull(handler, "SchedulerHandler is not found, for: " + name);
		return handler;
	}
	
}
