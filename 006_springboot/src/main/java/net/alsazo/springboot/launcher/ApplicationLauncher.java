package net.alsazo.springboot.launcher;

import java.io.Closeable;
import java.util.concurrent.ExecutorService;

import net.alsazo.springboot.task.TaskHandler;

import org.springframework.context.ApplicationContext;

/**
 * Contract shared by WebMvcLauncher and WebFluxLauncher, read by HelperLauncher when the context
 * refreshes. At least one of taskHandler or executorService must return non-null, or startup goes
 * straight to onClose.
 */
public interface ApplicationLauncher {

	/**
	 * Running application instance.
	 *
	 * @return running application instance
	 */
	Closeable runningApp();
	
	/**
	 * TaskHandler instance.
	 * Register this instance if you want to running task asynchronously
	 * 
	 * @return TaskHandler instance
	 */
	default TaskHandler taskHandler() {
		return null;
	}
	
	/**
	 * ExecutorService instance.
	 * Register this instance if you want to running task asynchronously
	 * 
	 * @return ExecutorService instance
	 */
	default ExecutorService executorService() {
		return null;
	}
	
	/**
	 * Enable log
	 * <p>Default value is: true
	 * 
	 * @return is enable log
	 */
	default boolean enableLog() {
		return true;
	}
	
	/**
	 * Print information
	 * <p>Default value is: true
	 * 
	 * @return is print inform
	 */
	default boolean printInfo() {
		return true;
	}
	
	/**
	 * Wait bean configure: 
	 * <p>If true, the onReady and runInit methods will run after all BeanConfigure completed.
	 * <p>Otherwise, all BeanConfigure will run asynchronously, and may be completed after the onReady method.
	 * <p>Default value is: true
	 * 
	 * @return is bean configure is completed
	 */
	default boolean waitBeanConfigure() {
		return true;
	}
	
	/**
	 * Segment of initial classes that must be run by BeanConfigure.
	 * <p>These classes are guaranteed to run before others
	 * 
	 * @return initial bean configure classes
	 */
	default Class<?>[] initialBeanConfigureTypes() {
		// An empty array means no BeanConfigure type is forced to run first.
		return new Class[0];
	}
	
	/**
	 * Method that will be executed after the application context has completed refreshing.
	 * Implement this method to run code just before the running application is ready to serves
	 * 
	 * @param applicationContext spring application context
	 */
	default void onReady(ApplicationContext applicationContext) {
	}
	
	/**
	 * method that will be called when there are errors in the configuration process. 
	 * Implement this method to run code and then shutdown all running application.
	 * 
	 * @param applicationContext spring application context
	 */
	default void onClose(ApplicationContext applicationContext) {
		// The default ends the JVM with status 0, so code after an onClose call in the refresh
		// handler is only reached when this is overridden.
		System.exit(0);
	}
	
}
