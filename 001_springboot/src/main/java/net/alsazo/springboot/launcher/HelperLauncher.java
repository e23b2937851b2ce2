/*
 * Runs application startup once the Spring context has refreshed. onApplicationEvent first
 * requires a TaskHandler or ExecutorService from the launcher and a passing
 * FrameworkHelper.checkDependencies, calling onClose otherwise. It then hands bean configuration
 * to FrameworkHelper.runAsync. Inside that task a one-element flag records failure or closing of
 * the running app, and picks either the ready path (onReady, shutdown hook, version info, port) or
 * onClose. runInit separately runs InitHandler steps on the launcher's TaskHandler, logging
 * failures as warnings instead of rethrowing.
 */
package net.alsazo.springboot.launcher;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitHandler;
import net.alsazo.springboot.object.ApplicationInfo;
import net.alsazo.springboot.object.VersionInfo;

import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;

@Slf4j
final class HelperLauncher {

	/**
	 * Holds only static helpers, so instances are blocked.
	 */
	private HelperLauncher() {};
	
	/**
	 * Each log helper passes launcher.logEnabled() to ObjectHelper.runIf, so a launcher returning
	 * false from logEnabled silences these messages.
	 */
	static void logInfo(ApplicationLauncher launcher, String format, Object... arguments) {
		ObjectHelper.runIf(launcher.logEnabled(), () -> {
			log.info(format, arguments);	
		});
	}
	
	static void logError(ApplicationLauncher launcher, String message, Throwable t) {
		ObjectHelper.runIf(launcher.logEnabled(), () -> {
			log.error(message, t);
		});
	}
	
	static void logWarn(ApplicationLauncher launcher, String message, Throwable t) {
		ObjectHelper.runIf(launcher.logEnabled(), () -> {
			log.warn(message, t);
		});
	}
	
	static void onApplicationEvent(
		final ApplicationLauncher launcher,
		final ContextRefreshedEvent contextRefreshedEvent
	) {
		final ApplicationContext applicationContext = contextRefreshedEvent.getApplicationContext();
		// A return follows onClose(). If an override returns, the dependency check and
		// configuration do not run.
		if (null == launcher.taskHandler() && null == launcher.executorService()) {
			logError(launcher, "TaskHandler or ExecutorService required", null);
			launcher.onClose(applicationContext);
			return;
		}
		try {
			FrameworkHelper.checkDependencies(applicationContext);
		} catch (Exception t) {
			logError(launcher, "Dependencies", t);
			launcher.onClose(applicationContext);
			return;
		}
		logInfo(launcher, "Configuring application '{}'...", applicationContext.getId());
		FrameworkHelper.runAsync(
			() -> {
				final long time = System.currentTimeMillis();
				// A list is used because the lambdas below can capture only effectively final
				// locals; the list reference stays final while its one element is shared and
				// changed by both onError and the catch block.
				List<Boolean> closed = new ArrayList<>();
				closed.add(Boolean.FALSE);
				// Passed to runBeanConfigure as its error callback; when runningApp() is non-null
				// it marks the flag as closed before closing the app, so the final check takes the
				// onClose branch, and a failing close is only logged.
				Runnable onError = () -> ObjectHelper.runIf(launcher.runningApp() != null, () -> {
					closed.set(0, Boolean.TRUE);
					try {
						launcher.runningApp().close();
					} catch (Exception t) {
						logError(launcher, "BeanConfigure", t);
					}
				});
				try {
					// When both are supplied the TaskHandler wins; the ExecutorService is used
					// only when taskHandler() is null.
					if (null != launcher.taskHandler()) {
						BeanConfigure.runBeanConfigure(
							launcher.waitBeanConfigure(),
							launcher.taskHandler(),
							applicationContext,
							onError,
							launcher.initialBeanConfigureTypes()
						);
					} else {
						BeanConfigure.runBeanConfigure(
							launcher.waitBeanConfigure(),
							launcher.executorService(),
							applicationContext,
							onError,
							launcher.initialBeanConfigureTypes()
						);
					}
				} catch (Exception t) {
					// An exception from configuration also sets the flag, so onReady is skipped
					// and onClose runs even if onError never fired.
					closed.set(0, Boolean.TRUE);
					logError(launcher, "Application", t);
				}
				// Ready path order: onReady runs before the shutdown hook is registered and before
				// the version and port lines are logged.
				ObjectHelper.runOrElse(!Boolean.TRUE.equals(closed.get(0)), () -> {
					logInfo(launcher, "Application has been configured in {} ms", System.currentTimeMillis() - time);
					launcher.onReady(applicationContext);
					BeanShutdown.RuntimeHook.register(applicationContext);
					HelperLauncher.writeInfo(launcher, applicationContext);
					final int port = FrameworkHelper.getPort(applicationContext);
					logInfo(launcher, "Application '{}' is ready to serve on port {}", applicationContext.getId(), port);
				}, () -> launcher.onClose(applicationContext));
			}
		);
	}
	
	/**
	 * Skips any entry whose value is null, so libraries that FrameworkHelper reports without a
	 * version leave no line in the log.
	 */
	private static void writeInfo(String title, Object value) {
		if (title != null && value != null) {
			log.info("**** {} {}", title, value);
		}
	}
	
	static void writeInfo(ApplicationLauncher launcher, ApplicationContext applicationContext) {
		ObjectHelper.runIf(launcher.logEnabled(), () -> {
			VersionInfo versionInfo = FrameworkHelper.getVersionInfo();
			ApplicationInfo applicationInfo = FrameworkHelper.getApplicationInfo(applicationContext);
			writeInfo("Native           : ", applicationInfo.getInNativeImage());
			writeInfo("Reactive         : ", applicationInfo.getReactive());
			writeInfo("Java             : ", versionInfo.getJava());
			writeInfo("Spring Framework : ", versionInfo.getSpringFramework());
			writeInfo("Spring Boot      : ", versionInfo.getSpringBoot());
			writeInfo("Hibernate        : ", versionInfo.getHibernate());
			writeInfo("Jedis            : ", versionInfo.getJedis());
			writeInfo("Quartz           : ", versionInfo.getQuartz());
			writeInfo("Kafka            : ", versionInfo.getKafka());
			writeInfo("Alsazo          : ", versionInfo.getAlsazo());
		});
	}
	
	/**
	 * Requires launcher.taskHandler() to be non-null, as it is called directly. A missing
	 * InitHandler bean ends the task after one warning; a failing initMapper does not stop the
	 * later steps, but initValidation and initServlet share one try, so a validation failure skips
	 * initServlet and is logged under "InitServlet".
	 */
	static void runInit(final ApplicationLauncher launcher, final ApplicationContext applicationContext, final boolean runInitMapper) {
		launcher.taskHandler().execute(() -> {
			InitHandler initHandler;
			try {
				initHandler = applicationContext.getBean(InitHandler.class);
			} catch (Exception t) {
				logWarn(launcher, "InitHandler", t);
				return;
			}
			if (runInitMapper) {
				try {
					initHandler.initMapper(applicationContext);
				} catch (Exception t) {
					logWarn(launcher, "InitMapper", t);
				}
			}
			try {
				initHandler.initValidation();
				initHandler.initServlet();
			} catch (Exception t) {
				logWarn(launcher, "InitServlet", t);
			}
		});
	}
	
}
