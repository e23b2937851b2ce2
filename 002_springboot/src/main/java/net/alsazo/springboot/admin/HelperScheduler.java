/*
 * Connects the admin handler to the SchedulerHandler beans registered in the Spring context.
 * populate must run first: it fills handler.schedulerHandlers, keyed by bean name, and
 * defaultSchedulerHandler, and every later call reads those two fields. menu turns the map into a
 * Scheduler menu with one child per handler. Each remaining method resolves a handler by name
 * through getHandler and forwards to it, so the names accepted here are the same keys that appear
 * in the menu links.
 */
package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.job.SchedulerHandler;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringSet;

@Slf4j
final class HelperScheduler {
	
	private HelperScheduler() {}
	
	private static class Strings {
		/**
		 * Built as "/" plus "scheduler", giving "/scheduler"; menu falls back to it when the root
		 * link is still empty after the enable check.
		 */
		private static final String DEFAULT_PATH = new StringBuilder("/").append("scheduler").toString();
	}
	
	static void populate(AdminHandlerImpl handler) {
		// Reset to an empty map first, so that when the module is disabled menu and getHandler see
		// no handlers rather than a null map.
		handler.schedulerHandlers = new LinkedHashMap<>();
		
    	AdminProperties.Module module = handler.getProperties().getModules().getScheduler();
		// A missing module config, or an enable value of null or true, counts as enabled; only an
		// explicit false skips the bean lookup.
		if (module == null || !Boolean.FALSE.equals(module.getEnable())) {
			handler.defaultSchedulerHandler = FrameworkHelper.getBean(handler.applicationContext, SchedulerHandler.class);
			handler.schedulerHandlers = FrameworkHelper.getMapBean(handler.applicationContext, SchedulerHandler.class);
		}
	}
	
	static AdminMenu menu(AdminHandlerImpl handler) {
		if (!handler.schedulerHandlers.isEmpty()) {
			final String prefix = "scheduler";
			
			AdminMenu mroot = new AdminMenu()
				.setId(prefix)
				.setLink("")
				.setTitle("Scheduler");
			
			// The link is read back only after this check, so whatever link the root carries at
			// that point becomes the base path of every child link.
			if (!HelperMenu.isMenuEnable(mroot, handler.getProperties().getModules().getScheduler())) {
				return null;
			}
			
			String path = mroot.getLink();
			if (path.isEmpty()) {
				path = Strings.DEFAULT_PATH;
			}
			// The root itself links nowhere; only its children carry the path.
			mroot.setLink("");
			
			DataMapper mapper = FrameworkHelper.defaultDataMapper();
			// The parent copy is taken before mroot is given its children list, so the children
			// point to a copy of the root and no parent-child loop forms through mroot.
			AdminMenu proot = mapper.copy(mroot, AdminMenu.class);
			mroot.setChildren(new ArrayList<>());
			
			int i = 0;
			// Children follow the map's iteration order. For a bean named main at position 0 this
			// gives id scheduler_0, link /scheduler?handler=main and title Main, with the badge
			// set when it is the default handler.
			for (Map.Entry<String, SchedulerHandler> entry : handler.schedulerHandlers.entrySet()) {
				AdminMenu mmenu = new AdminMenu()
						.setId(prefix + "_" + i)
						.setLink(path + "?handler=" + entry.getKey())
						.setTitle(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1))
						.setBadge(entry.getValue().equals(handler.defaultSchedulerHandler))
						.setParent(proot);
				mroot.getChildren().add(mmenu);
				i++;
			}
			
			return mroot;
		}
		return null;
	}
	
	static StringSet packages(AdminHandlerImpl handler, String name) {
		return getHandler(handler, name).packages();
	}
	
	static MapStringObject metadata(AdminHandlerImpl handler, String name) {
		try {
			// metadata declares no checked exception, so any failure is rethrown as the unchecked
			// exception that ErrorHelper.exception builds.
			return getHandler(handler, name).metadata();
		} catch (Exception ex) {
			throw ErrorHelper.exception(ex);
		}
	}
	
	static boolean start(AdminHandlerImpl handler, String name) throws Exception {
		return getHandler(handler, name).start();
	}
	
	static boolean stop(AdminHandlerImpl handler, String name, boolean waitForJobsToComplete) throws Exception {
		return getHandler(handler, name).stop(waitForJobsToComplete);
	}
	
	static boolean running(AdminHandlerImpl handler, String name) throws Exception {
		return getHandler(handler, name).running();
	}
	
	static void resetRunning(AdminHandlerImpl handler, String name) {
		// Both resets act on the handler's job service rather than on the handler itself.
		getHandler(handler, name).jobService().resetAllTypeRunning();
	}
	
	static void resetLocking(AdminHandlerImpl handler, String name) {
		getHandler(handler, name).jobService().resetAllTriggerLocking();
	}
	
	static Page groups(AdminHandlerImpl handler, String name, Page page, Boolean isActive, String order) {
		return getHandler(handler, name).getGroups(page, isActive, order);
	}
	
	static Page triggers(AdminHandlerImpl handler, String name, Page page, Boolean isActive, String groupId, String order) {
		return getHandler(handler, name).getTriggers(page, isActive, groupId, order);
	}
	
	static JobTriggerDto pause(AdminHandlerImpl handler, String name, String triggerId) throws Exception {
		return getHandler(handler, name).pause(triggerId);
	}
	
	static JobTriggerDto resume(AdminHandlerImpl handler, String name, String triggerId) throws Exception {
		return getHandler(handler, name).resume(triggerId);
	}
	
	static JobTriggerDto trigger(AdminHandlerImpl handler, String name, String triggerId) throws Exception {
		return getHandler(handler, name).trigger(triggerId);
	}
	
	static JobTriggerDto delete(AdminHandlerImpl handler, String name, String triggerId) throws Exception {
		return getHandler(handler, name).delete(triggerId);
	}
	
	static JobTriggerDto add(AdminHandlerImpl handler, String name, String triggerId) throws Exception {
		return getHandler(handler, name).add(triggerId);
	}
	
	
	private static SchedulerHandler getHandler(AdminHandlerImpl handler, String name) {
		SchedulerHandler sch = handler.schedulerHandlers.get(name);
		// The message is formatted through a supplier and names the key that was looked up.
		ErrorHelper.throwNull(sch, () -> StringHelper.format("SchedulerHandler not found: {}", name));
		return sch;
	}
	
}
