package net.alsazo.springboot.launcher;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Servlet-stack launcher. Extending SpringBootServletInitializer lets the application also start
 * when deployed to an external servlet container.
 */
public abstract class WebMvcLauncher
extends SpringBootServletInitializer
implements ApplicationListener<ContextRefreshedEvent>, ApplicationLauncher {
	
	/**
	 * the source class of ApplicationLauncher implementation
	 * 
	 * @return source class
	 */
	protected abstract Class<? extends ApplicationLauncher> source();
	
	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
		// When the container starts the application, the class returned by source() is its
		// configuration source.
		return application.sources(source());
	}

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		HelperLauncher.onApplicationEvent(this, event);
	}
	
	/**
	 * Running InitMapper implementations and init method of InitServlet implementations
	 * 
	 * @param applicationContext spring application context
	 * @param runInitMapper true for running InitMapper implementations
	 */
	protected void runInit(ApplicationContext applicationContext, boolean runInitMapper) {
		// Needs taskHandler() to be non-null, because the init work runs on it.
		HelperLauncher.runInit(this, applicationContext, runInitMapper);
	}

}
