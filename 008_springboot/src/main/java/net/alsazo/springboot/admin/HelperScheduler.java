/*
 * Finds the SchedulerHandler beans in the Spring context and forwards each admin scheduler
 * operation to the handler whose bean name is given. populate must run first, because menu and
 * every operation read handler.schedulerHandlers; populate resets that map to empty before filling
 * it, so a disabled module leaves it empty and menu returns null. menu builds one root entry with
 * one child per handler, and a badge on the child that matches the default handler. The operation
 * methods share getHandler, which throws when the name is unknown.
 */
package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.job.SchedulerHandler;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HelperScheduler {

	private static final Logger log = LoggerFactory.getLogger(HelperScheduler.class);
	
	private HelperScheduler() {
		
	}
	
    private static class Strings {
		
		/**
		 * Resolves to "/scheduler", the base path used in each child link.
		 */
		private static final String DEFAULT_PATH = new StringBuilder("/").append("scheduler").toString();
		
	}

	// Populate
	static void populate(final AdminHandlerImpl handler) {
    	handler.schedulerHandlers = new LinkedHashMap<>();
	    final AdminProperties.Module module = handler.getProperties().getModules().getScheduler();
	    // The module counts as enabled unless it is explicitly FALSE; missing module config also
	    // loads the handlers.
	    if (module == null || !Boolean.FALSE.equals(module.getEnable())) {
	    	try {
	    		// The default handler is used only to set the badge in menu; failing to find a
	    		// single one is logged and leaves it unset.
	    		handler.defaultSchedulerHandler = handler.applicationContext.getBean(SchedulerHandler.class);
	    	} catch (Exception e) {
	    		log.warn("DefaultSchedulerHandler: {}", e.getMessage());
	    	}
	    	try {
	    		// Replaces the map with bean name to handler; on failure the empty LinkedHashMap
	    		// set above remains.
	    		handler.schedulerHandlers = handler.applicationContext.getBeansOfType(SchedulerHandler.class);
	    	} catch (Exception e) {
	    		log.warn("SchedulerHandlers: {}", e.getMessage());
	    	}
	    }
    }
	
	// Scheduler Menu
	static AdminMenu menu(final AdminHandlerImpl handler) {
		AdminMenu mroot = null;
		// With no handlers the method returns null and shows no scheduler menu.
		if (!handler.schedulerHandlers.isEmpty()) {
			final String prefix = "scheduler";
			mroot = new AdminMenu()
		       .setId(prefix)
		       .setLink("")
		       .setTitle("Scheduler");
		    
		    // The root is built first so isMenuEnable can judge it against the scheduler module
		    // settings.
		    if (!HelperMenu.isMenuEnable(mroot, handler.getProperties().getModules().getScheduler())) {
		    	return null;
		    }
		         
		    // A non-empty link on the root at this point becomes the base path; otherwise
		    // "/scheduler" is used.
		    String path = mroot.getLink();
		    if (path.isEmpty()) {
		         path = Strings.DEFAULT_PATH;
		    }
		         
		    // The root's link is emptied; only the child entries carry links.
		    mroot.setLink(""); 
	        
		    final DataMapper mapper = FrameworkHelper.defaultDataMapper();
		    // The copy is taken before the children list is attached, so each child's parent is a
		    // copy of the root as it was before children were added.
		    final AdminMenu proot = mapper.copy(mroot, AdminMenu.class);
		    mroot.setChildren(new ArrayList<AdminMenu>());
		    
		    int i = 0;
		    for (Map.Entry<String, SchedulerHandler> entry : handler.schedulerHandlers.entrySet()) {
		    	// Children follow map order, e.g. handlers "quartz" and "batch" give ids
		    	// "scheduler_0" and "scheduler_1", links "/scheduler?handler=quartz" and
		    	// "/scheduler?handler=batch", and titles "Quartz" and "Batch".
		    	AdminMenu mmenu = new AdminMenu()
			    	.setId(prefix + "_" + i)
			    	.setLink(path + "?handler=" + entry.getKey())
			    	.setTitle(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1))
			    	.setBadge(entry.getValue().equals(handler.defaultSchedulerHandler))
			    	.setParent(proot);
		    	mroot.getChildren().add(mmenu);
		    	i++;
		    }
		}
		return mroot;
	}
		
	static StringSet packages(final AdminHandlerImpl handler, final String name) {
		return getHandler(handler, name).packages();
	}
		
	static MapStringObject metadata(final AdminHandlerImpl handler, final String name) {
		// Exceptions from metadata() are rethrown through ErrorHelper.exception, so this method
		// declares none.
		try {
			return getHandler(handler, name).metadata();
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
		
	static boolean start(final AdminHandlerImpl handler, final String name) throws Exception {
		return getHandler(handler, name).start();
	}
		
	static boolean stop(final AdminHandlerImpl handler, final String name, final boolean waitForJobsToComplete) throws Exception {
		return getHandler(handler, name).stop(waitForJobsToComplete);
	}
		
	static boolean running(final AdminHandlerImpl handler, final String name) throws Exception {
		return getHandler(handler, name).running();
	}
		
	static void resetRunning(final AdminHandlerImpl handler, final String name) {
		getHandler(handler, name).jobService().resetAllTypeRunning();
	}
		
	static void resetLocking(final AdminHandlerImpl handler, final String name) {
		getHandler(handler, name).jobService().resetAllTriggerLocking();
	}
		
	static Page groups(final AdminHandlerImpl handler, final String name, final Page page, final Boolean isActive, final String order) {
		return getHandler(handler, name).getGroups(page, isActive, order);
	}

	static Page triggers(final AdminHandlerImpl handler, final String name, final Page page, final Boolean isActive, final String groupId, final String order) {
		return getHandler(handler, name).getTriggers(page, isActive, groupId, order);
	}
		
	static JobTriggerDto pause(final AdminHandlerImpl handler, final String name, final String triggerId) throws Exception {
		return getHandler(handler, name).pause(triggerId);
	}
		
	static JobTriggerDto resume(final AdminHandlerImpl handler, final String name, final String triggerId) throws Exception {
		return getHandler(handler, name).resume(triggerId);
	}
	
	static JobTriggerDto trigger(final AdminHandlerImpl handler, final String name, final String triggerId) throws Exception {
		return getHandler(handler, name).trigger(triggerId);
	}
		
	static JobTriggerDto delete(final AdminHandlerImpl handler, final String name, final String triggerId) throws Exception {
		return getHandler(handler, name).delete(triggerId);
	}
		
	static JobTriggerDto add(final AdminHandlerImpl handler, final String name, final String triggerId) throws Exception {
		return getHandler(handler, name).add(triggerId);
	}
	
	/**
	 * Lookup is by exact bean name; an unknown name throws "SchedulerHandler not found" with that
	 * name.
	 */
	private static SchedulerHandler getHandler(final AdminHandlerImpl handler, final String name) {
		final SchedulerHandler sch = handler.schedulerHandlers.get(name);
		ErrorHelper.throwNull(sch, "SchedulerHandler not found: {}", name);
		return sch;
	}
	
}
