package net.alsazo.springboot.launcher;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Reactive-stack launcher. The subclass supplies runningApp and the hooks, and refresh handling is
 * delegated to HelperLauncher.
 */
public abstract class WebFluxLauncher
implements ApplicationListener<ContextRefreshedEvent>, ApplicationLauncher {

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
