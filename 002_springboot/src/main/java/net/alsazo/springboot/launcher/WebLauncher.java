/*
 * Spring application listener that turns context refresh and close events into launcher startup
 * and shutdown, handing the real work to WebLauncher0. Implementers customise behaviour by
 * overriding the hooks: onDefinition supplies settings, onLog receives every message, and onReady
 * and onError are notified. Left alone, those hooks return the default definition or do nothing.
 * The static runApp boots a SpringApplication for the launcher class, so the listener registered
 * by that class drives the whole cycle.
 */
package net.alsazo.springboot.launcher;

import net.alsazo.springboot.definition.LauncherDefinition;
import net.alsazo.springboot.helper.ObjectHelper;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Base interface for application launcher.
 */
public interface WebLauncher extends ApplicationListener {
	
	/**
	 * A null return is tolerated, because WebLauncher0 replaces it with the default definition
	 * before using it.
	 */
	default LauncherDefinition onDefinition(final ApplicationContext applicationContext) {
		return LauncherDefinition.Default.definition();
	}
	
	/**
	 * Every version, application, bean and init-handler message arrives here; the default body
	 * drops them, so nothing is logged until this is overridden.
	 */
	default void onLog(LauncherDefinition.Log.Type type, LauncherDefinition.Log.Level level, final String message, final Throwable throwable) {
		
	}
	
	default void onReady(ApplicationContext applicationContext) {
		
	}
	
	/**
	 * Receives dependency-check failures and each collected bean-configuration error; the default
	 * body discards them, so failures stay silent unless overridden.
	 */
	default void onError(ApplicationContext applicationContext, Throwable throwable) {
		
	}
	
	default void onStartup(ApplicationContext applicationContext) {
		WebLauncher0.onStartup(this, applicationContext);
	}
	
	default void onShutdown(ApplicationContext applicationContext) {
		WebLauncher0.onShutdown(this, applicationContext);
	}
	
	@Override
	default void onApplicationEvent(ApplicationEvent event) {
		// Only refresh and close events are dispatched; every other application event is ignored.
		if (ObjectHelper.isInstance(ContextRefreshedEvent.class, event)) {
			onStartup(((ContextRefreshedEvent)event).getApplicationContext());
		} else if (ObjectHelper.isInstance(ContextClosedEvent.class, event)) {
			onShutdown(((ContextClosedEvent)event).getApplicationContext());
		}
	}
	
	
	/**
	 * Run application.
	 * 
	 * @param appClass application launcher class
	 * @param args run arguments
	 * 
	 * @return ConfigurableApplicationContext
	 * 
	 */
	static <T extends WebLauncher> ConfigurableApplicationContext runApp(Class<T> appClass, final String... args) {
		SpringApplication application = new SpringApplication(appClass);
		// Eager initialization means beans are created during refresh, before the refresh event
		// triggers configuration.
		application.setLazyInitialization(false);
		application.setLogStartupInfo(true);
		// A null argument array is replaced by an empty one, so run never receives null.
		return application.run(args != null ? args : new String[0]);
	}
	
}
