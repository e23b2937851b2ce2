/*
 * Builds the beans the start sequence of the example uses: a request filter on every path, an init
 * handler pointing at this application's own init route, a task pool (core size 4, max size 8), a
 * singleton handler, and one shared Events list. Both StepBean instances append to that same
 * Events bean as they are configured and shut down. The controller and the application's ready
 * callback read and extend the same list, so it shows the order in which those calls happened.
 */
package net.alsazo.springboot.example;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.definition.LauncherDefinition;
import net.alsazo.springboot.filter.WebMvcRequestFilter;
import net.alsazo.springboot.helper.WebMvcHelper;
import net.alsazo.springboot.init.InitHandlerImpl;
import net.alsazo.springboot.singleton.SingletonHandlerImpl;
import net.alsazo.springboot.task.TaskHandlerImpl;
import net.alsazo.springboot.task.TaskProperties;

import org.slf4j.Logger;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;

/**
 * The beans the start needs: the request filter the dependency check looks for (it also adds a
 * response header and an MDC trace id), the init handler,
 * the task pool, the singleton handler, and two demo beans that record the start and stop steps.
 */
@Configuration
public class ExampleConfig {

	@Bean
	public FilterRegistrationBean<WebMvcRequestFilter> requestFilter(Environment environment, ApplicationContext applicationContext) {
		return WebMvcHelper.createFilterBean(environment, new WebMvcRequestFilter().setHeader("X-Example", "web").setTraceEnable(true).setHandlerMapping(applicationContext).initialize(), Ordered.HIGHEST_PRECEDENCE, "/*");
	}

	@Bean
	public InitHandlerImpl initHandler(Environment environment) {
		// The endpoint is a supplier, so local.server.port is read only when the handler asks for
		// it, after the server has started and Spring Boot has set the property. Port 8080 gives
		// an endpoint ending in ":8080/example/init".
		return new InitHandlerImpl().setEndpoint(() -> "http://localhost:" + environment.getProperty("local.server.port") + "/example/init");
	}

	@Bean
	public TaskHandlerImpl taskHandler() {
		return new TaskHandlerImpl().setTaskProperties(new TaskProperties().setCorePoolSize(4).setMaxPoolSize(8));
	}

	@Bean
	public SingletonHandlerImpl singletonHandler() {
		return new SingletonHandlerImpl();
	}

	@Bean
	public Events events() {
		// A single instance is injected into both StepBeans and the controller. Being a
		// CopyOnWriteArrayList, it can take appends from the configure calls and request threads
		// without external locking.
		return new Events();
	}

	@Bean
	public StepBean startBean(Events events) {
		// The name tags each entry, so this bean writes "configure:start" and later
		// "shutdown:start".
		return new StepBean("start", events);
	}

	@Bean
	public StepBean otherBean(Events events) {
		return new StepBean("other", events);
	}

	/**
	 * What happened during start and stop, in order.
	 */
	public static class Events extends CopyOnWriteArrayList<String> {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Records its configure and shutdown calls.
	 */
	public static class StepBean implements BeanConfigure, BeanShutdown {

		private final String name;
		private final List<String> events;

		public StepBean(String name, List<String> events) {
			this.name = name;
			this.events = events;
		}

		@Override
		public void onConfigureBean(ApplicationContext context) {
			events.add("configure:" + name);
		}

		@Override
		public void onShutdownBean() {
			events.add("shutdown:" + name);
		}

	}

	/**
	 * Only WARN goes to warn; every other level, including null, goes to info. The throwable is
	 * passed through unchanged and may be null.
	 */
	static void log(Logger log, LauncherDefinition.Log.Level level, String message, Throwable throwable) {
		if (LauncherDefinition.Log.Level.WARN.equals(level)) {
			log.warn(message, throwable);
		} else {
			log.info(message, throwable);
		}
	}

}
