/*
 * Static helpers that the WebMvc and WebFlux launchers call, each driven by the
 * ApplicationLauncher passed in. On a context refresh, onApplicationEvent first checks that an
 * executor is set and that dependencies hold. It then, inside TaskRun, runs the BeanConfigure step
 * and either finishes startup (onReady, shutdown hook, info banner, ready log) or calls onClose
 * when a failure was flagged. Each log call here is gated by launcher.enableLog(). runInit is a
 * separate entry point that runs the InitHandler steps on the launcher's TaskHandler.
 */
package net.alsazo.springboot.launcher;

import java.util.ArrayList;
import java.util.List;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.init.InitHandler;
import net.alsazo.springboot.object.ApplicationInfo;
import net.alsazo.springboot.object.Option;
import net.alsazo.springboot.object.VersionInfo;
import net.alsazo.springboot.task.TaskRun;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;

final class HelperLauncher {
	
	private static final Logger log = LoggerFactory.getLogger(HelperLauncher.class);
	
	private HelperLauncher() {}

	/**
	 * The message is emitted only when enableLog() is true; the arguments are still built by the
	 * caller either way.
	 */
	static void logInfo(ApplicationLauncher launcher, String format, Object ... arguments) {
		ObjectHelper.runIf(launcher.enableLog(), () -> log.info(format, arguments));
	}
	
	static void logError(ApplicationLauncher launcher, String message, Throwable throwable) {
		ObjectHelper.runIf(launcher.enableLog(), () -> log.error(message, throwable));
	}
	
	static void logWarn(ApplicationLauncher launcher, String message, Throwable throwable) {
		ObjectHelper.runIf(launcher.enableLog(), () -> log.warn(message, throwable));
	}
	
	static void onApplicationEvent(ApplicationLauncher launcher, ContextRefreshedEvent event) {
		final ApplicationContext applicationContext = event.getApplicationContext();
		
		// register instance of TaskHandler/ExecutorService for delegate to BeanConfigure
		if (null == launcher.taskHandler() && null == launcher.executorService()) {
			// With no executor, BeanConfigure has nothing to run on, so startup stops through
			// onClose, which by default calls System.exit(0).
			HelperLauncher.logError(launcher, "TaskHandler or ExecutorService required", null);
			launcher.onClose(applicationContext);
			return;
		}
		// check application dependencies 
		try {
			// Runs before any BeanConfigure work; a thrown exception aborts startup the same way a
			// missing executor does.
			FrameworkHelper.checkDependencies(applicationContext);
		} catch (Exception e) {
			logError(launcher, "Dependencies", e);
			launcher.onClose(applicationContext);
			return;
		}
		logInfo(launcher, "Configuring application '{}'...", applicationContext.getId());
		// run BeanConfigure
		TaskRun.run(() -> {
			final long time = System.currentTimeMillis();
			// A one-element list acts as a mutable failure flag, because lambdas can only capture
			// effectively final locals; both onError and the catch below set it to true.
			final List<Boolean> closed = new ArrayList<Boolean>();
			closed.add(Boolean.FALSE);
			// Error callback handed to BeanConfigure: when runningApp() is non-null it flags
			// failure and closes the running app, logging any close error; when runningApp() is
			// null it does nothing and the flag stays false.
			final Runnable onError = () -> ObjectHelper.runIf(launcher.runningApp() != null, () -> {
				closed.set(0, Boolean.TRUE);
				try {
					launcher.runningApp().close();
				} catch (Exception e) {
					logError(launcher, "BeanConfigure", e);
				}
			});
			// run bean configure
			try {
				// The TaskHandler wins when both are set; the ExecutorService is used only when
				// taskHandler() is null, and the earlier check ensures it is then non-null.
				if (null != launcher.taskHandler()) {
					BeanConfigure.runBeanConfigure(launcher.waitBeanConfigure(), launcher.taskHandler(), applicationContext, onError, launcher.initialBeanConfigureTypes());
				} else {
					BeanConfigure.runBeanConfigure(launcher.waitBeanConfigure(), launcher.executorService(), applicationContext, onError, launcher.initialBeanConfigureTypes());
				}
			} catch (Exception e) {
				closed.set(0, Boolean.TRUE);
				logError(launcher, "Application", e);
			} 
			// Success path runs only if no failure was flagged, otherwise onClose runs. The order
			// matters: onReady runs before the shutdown hook is registered and before the banner
			// and port line are logged.
			ObjectHelper.runOrElse(!Boolean.TRUE.equals(closed.get(0)), () -> {
				logInfo(launcher, "Application has been configured in {} ms", System.currentTimeMillis() - time);
				// make applicationContext ready to serves
				launcher.onReady(applicationContext);
				// shutdown any beans configured by BeanConfigure
				BeanShutdown.RuntimeHook.register(applicationContext);
				// print information
				HelperLauncher.printInfo(launcher, applicationContext);
				int port = FrameworkHelper.getPort(applicationContext);
				logInfo(launcher, "Application '{}' is ready to serve on port '{}'", applicationContext.getId(), port);
			}, () -> {				
				launcher.onClose(applicationContext); // stop application
			});
		});
	}
	
	/**
	 * Logs one padded banner line and skips entries whose title or value is null, so a null
	 * getReactive() prints no Reactive line.
	 */
	private static void printInfo(int maxLength, String title, Object value) {
		if (title != null && value != null) {
			log.info("**** {} : {}", StringHelper.rightPad(title, maxLength), value);
		}
	}
	
	static void printInfo(ApplicationLauncher launcher, ApplicationContext applicationContext) {
		ObjectHelper.runIf(launcher.enableLog() && launcher.printInfo(), () -> {
			ApplicationInfo applicationInfo = FrameworkHelper.getApplicationInfo(applicationContext);
			VersionInfo versionInfo = FrameworkHelper.getVersionInfo();
			// Pad width is the length of the longest version label; the three fixed titles are
			// padded to that same width.
			int maxLength = 0;
			for (Option option : versionInfo.values()) {
				if (option.getLabel().length() > maxLength) {
					maxLength = option.getLabel().length();
				}
			}
			printInfo(maxLength, "Native", applicationInfo.getInNativeImage());
			printInfo(maxLength, "Reactive", applicationInfo.getReactive());
			printInfo(maxLength, "Virtual Thread", applicationInfo.getVirtualThread());
			for (Option option : versionInfo.values()) {
				printInfo(maxLength, option.getLabel(), option.getValue());
			}
		});
	}
	
	/**
	 * Calls taskHandler() directly, so it needs a non-null TaskHandler. A missing InitHandler bean
	 * only logs a warning and skips all steps.
	 */
	static void runInit(ApplicationLauncher launcher, ApplicationContext applicationContext, boolean runInitMapper) {
		launcher.taskHandler().execute(() -> {
			InitHandler initHandler;
			try {
				initHandler = applicationContext.getBean(InitHandler.class);
			} catch (Exception e) {
				HelperLauncher.logWarn(launcher, "InitHandler", e);
				return;
			}
			// Each step logs its own failure as a warning and does not rethrow, so a mapper
			// failure still lets validation and servlet init run.
			if (runInitMapper) {
				try {
					initHandler.initMapper(applicationContext);
				} catch (Exception e) {
					HelperLauncher.logWarn(launcher, "InitMapper", e);
				}
			}
			// initServlet is skipped when initValidation throws, since both share one try; the
			// warning is labelled InitServlet in either case.
			try {
				initHandler.initValidation();
				initHandler.initServlet();
			} catch (Exception e) {
				HelperLauncher.logWarn(launcher, "InitServlet", e);
			}
		});
	}
	
}
