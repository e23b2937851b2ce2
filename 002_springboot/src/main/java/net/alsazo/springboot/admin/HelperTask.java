/*
 * Exposes the TaskHandler beans of the Spring context to the admin UI. populate fills
 * handler.taskHandlers and defaultTaskHandler the same way the scheduler helper does, and menu,
 * infos and info all read that map afterwards. Only handlers that are also TaskManager instances
 * contribute task info. The objects returned by TaskManager.info are then tagged with the bean
 * name, a capitalised label and whether the handler is the default.
 */
package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.task.TaskHandler;
import net.alsazo.springboot.task.TaskInfo;
import net.alsazo.springboot.task.TaskManager;

@Slf4j
final class HelperTask {
	
	private HelperTask() {}
	
	static void populate(AdminHandlerImpl handler) {
		handler.taskHandlers = new LinkedHashMap<>();
		
    	AdminProperties.Module module = handler.getProperties().getModules().getTask();
		// Only an explicit false for enable skips the lookup; missing config counts as enabled.
		if (module == null || !Boolean.FALSE.equals(module.getEnable())) {
			handler.defaultTaskHandler = FrameworkHelper.getBean(handler.applicationContext, TaskHandler.class);
			handler.taskHandlers = FrameworkHelper.getMapBean(handler.applicationContext, TaskHandler.class);
		}
	}
	
	static AdminMenu menu(AdminHandlerImpl handler) {
		if (!handler.taskHandlers.isEmpty()) {
			// A single fixed /task entry with no children, unlike the per-handler scheduler menu.
			AdminMenu mroot = new AdminMenu()
				.setId("task")
				.setLink("/task")
				.setTitle("Task");
			if (HelperMenu.isMenuEnable(mroot, handler.getProperties().getModules().getTask())) {
				return mroot;
			}
		}
		return null;
	}
	
	static Collection<TaskInfo> infos(AdminHandlerImpl handler) {
		List<TaskInfo> infos = new ArrayList<>();
		for (Map.Entry<String, TaskHandler> entry : handler.taskHandlers.entrySet()) {
			// Handlers that are not TaskManager are skipped, so the list can be shorter than the
			// map.
			if (ObjectHelper.isAssignable(TaskManager.class, entry.getValue())) {
				TaskManager taskManager = (TaskManager)entry.getValue();
				TaskInfo info = taskManager.info();
				info.setName(entry.getKey());
				info.setLabel(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1));
				info.setIsDefault(entry.getValue().equals(handler.defaultTaskHandler)); 
				infos.add(info);
			}
		}
		return infos;
	}
	
	static TaskInfo info(AdminHandlerImpl handler, String name) {
		// Returns null when there are no handlers, or when the handler found under name fails the
		// TaskManager check.
		if (!handler.taskHandlers.isEmpty()) {
			TaskHandler taskHandler = handler.taskHandlers.get(name);
			if (ObjectHelper.isAssignable(TaskManager.class, taskHandler)) {
				TaskManager taskManager = (TaskManager)taskHandler;
				TaskInfo info = taskManager.info();
				info.setName(name);
				// Only the first character is upper-cased; for example, name main gives label
				// Main.
				info.setLabel(name.substring(0, 1).toUpperCase() + name.substring(1));
				info.setIsDefault(taskHandler.equals(handler.defaultTaskHandler)); 
				return info;
			}
		}
		return null;
	}

}
