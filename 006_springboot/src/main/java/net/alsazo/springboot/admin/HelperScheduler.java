/*
 * Connects the admin module to the SchedulerHandler beans. getHandlers collects the handlers from
 * the Spring context into a map keyed by bean name. getMenu turns that map into a Scheduler menu
 * with one child per handler. Each remaining static method receives the same map, looks up one
 * handler by name and forwards a single operation to it. If the map is null or empty, every
 * operation returns null, false or an empty metadata map. If the map has entries but none matches
 * the name, the lookup fails with an IllegalArgumentException.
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
	 * Only an explicit FALSE enable flag disables the module; a null module or a null flag counts
	 * as enabled. The beans are copied into a LinkedHashMap so the result keeps the order
	 * getBeansOfType returned. Any exception during the lookup is logged as a warning and null is
	 * returned, which the methods below handle the same way as an empty map.
	 */
	static Map<String, SchedulerHandler> getHandlers(ApplicationContext applicationContext, AdminProperties.Module module) {
		if (module != null && Boolean.FALSE.equals(module.getEnable())) {
			return null;
		}
		try {
			return new LinkedHashMap<>(applicationContext.getBeansOfType(SchedulerHandler.class));
		} 
		catch (Exception ex) {
			log.warn("SchedulerHandlers: {}", ex.getMessage());
			return null;
		}
	}

	/**
	 * Returns null when there are no handlers or when HelperMenu rejects the root for this module.
	 * Otherwise it returns a root carrying one child per handler.
	 */
	static AdminMenu getMenu(DataMapper dataMapper, Map<String, SchedulerHandler> schedulers, AdminProperties.Module module) {
		if (schedulers != null && !schedulers.isEmpty()) {
			final String prefix = "scheduler";
			final AdminMenu mroot = new AdminMenu();
			mroot.setId(prefix);
			mroot.setLink("");
			mroot.setTitle("Scheduler");
			if (!HelperMenu.isMenuEnable(mroot, module)) {
				return null;
			}
			// The child links are based on whatever link the root holds after the enable check. If
			// that link is empty, the base path falls back to /scheduler. The root itself is then
			// reset to an empty link.
			String path = new String(mroot.getLink());
			if (path.isEmpty()) {
				path = "/scheduler";
			}
			mroot.setLink("");
			// This parent copy is made before any child list is set on the root, so the parent
			// each child points back to carries no children of its own.
			final AdminMenu proot = dataMapper.copy(mroot, AdminMenu.class);
			mroot.setChildren(new ArrayList<AdminMenu>());
			
			int i = 0;
			// Children follow the map's iteration order and are numbered from zero. For example, a
			// handler named quartz in first position gets id scheduler_0, link
			// /scheduler?handler=quartz and title Quartz, because only the first character is
			// uppercased.
			for (Map.Entry<String, SchedulerHandler> entry : schedulers.entrySet()) {
				AdminMenu mmenu = new AdminMenu();
				mmenu.setId(prefix + "_" + i);
				mmenu.setLink(path + "?handler=" + entry.getKey());
				mmenu.setTitle(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1));
				mmenu.setParent(proot);
				mroot.getChildren().add(mmenu);
				i++;
			}
			return mroot;
		}
		return null;
	}

	static Set<String> packages(Map<String, SchedulerHandler> schedulers, String name) {
		SchedulerHandler handler = getHandler(schedulers, name);
		return handler != null ? handler.packages() : null;
	}
	
	/**
	 * Unlike the other forwarding methods, a missing handler map yields an empty MapStringObject
	 * here rather than null.
	 */
	static MapStringObject metadata(DataMapper dataMapper, Map<String, SchedulerHandler> schedulers, String name) throws Exception {
		SchedulerHandler handler = getHandler(schedulers, name);
		return handler != null ? handler.metadata() : new MapStringObject();
	}
	
	static boolean start(Map<String, SchedulerHandler> schedulers, String name) throws Exception {
		SchedulerHandler handler = getHandler(schedulers, name);
		return handler != null ? handler.start() : false;
	}
	
	static boolean stop(Map<String, SchedulerHandler> schedulers, String name) throws Exception {
		SchedulerHandler handler = getHandler(schedulers, name);
		// The handler's stop is always called with true; the caller has no way to pass a different
		// value.
		return handler != null ? handler.stop(true) : false;
	}
	
	static boolean running(Map<String, SchedulerHandler> schedulers, String name) throws Exception {
		SchedulerHandler handler = getHandler(schedulers, name);
		return handler != null ? handler.running() : false;
	}
	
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
	 * Returns null only when the map is null or empty. With handlers present, an unknown or null
	 * name makes Assert.notNull throw IllegalArgumentException, and the message includes the
	 * requested name.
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
