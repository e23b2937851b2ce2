/*
 * Runs the startup and shutdown sequences for a WebLauncher. Startup resolves the definition,
 * checks dependencies, and runs BeanConfigure beans: first the explicitly listed ones in order,
 * then the remaining ones through a bounded task executor. Only if no errors occurred does it
 * continue to the InitHandler steps. Ready notification and version and application logging either
 * follow configuration or run as a separate task, depending on the wait flag. Shutdown runs every
 * BeanShutdown bean in its own executor slot, and TheLog gates each message behind a definition
 * flag before forwarding it to onLog.
 */
package net.alsazo.springboot.launcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.definition.LauncherDefinition;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.init.InitHandler;
import net.alsazo.springboot.object.ApplicationInfo;
import net.alsazo.springboot.object.Option;
import net.alsazo.springboot.object.VersionInfo;
import net.alsazo.springboot.task.TaskListExecutor;
import net.alsazo.springboot.task.TaskListResultCollector;
import net.alsazo.springboot.task.TaskRun;

import org.springframework.context.ApplicationContext;

/**
 * Private helper for application launcher 
 */
final class WebLauncher0 {
	
	private WebLauncher0() {
		
	}
	
	static void onStartup(final WebLauncher launcher, final ApplicationContext applicationContext) {		
		// The definition and its Log section fall back to defaults when null, so later code can
		// read their flags without null checks.
		LauncherDefinition definition = ObjectHelper.useOrDefault(launcher.onDefinition(applicationContext), LauncherDefinition.Default::definition);
		LauncherDefinition.Log log = ObjectHelper.useOrDefault(definition.getLog(), LauncherDefinition.Default::log);
		// Unless waitAllProcess is explicitly FALSE, one task does everything in order, so onReady
		// fires only after configuration succeeds. With FALSE, two separate tasks are submitted,
		// so onReady and the logs are not placed after configuration and fire even if
		// configuration fails.
		ObjectHelper.runOrElse(
			!Boolean.FALSE.equals(definition.getWaitAllProcess()),
			() -> TaskRun.run(() -> {
				try {
					// A failing dependency check throws into the catch below, which skips
					// configuration, onReady and the init handler and reports the error to
					// onError.
					FrameworkHelper.checkDependencies(applicationContext);
					if (onBeanConfigure(launcher, applicationContext, definition, log)) {
						launcher.onReady(applicationContext);
						TheLog.version(launcher, applicationContext, log);
						TheLog.application(launcher, applicationContext, log);
						onInitHandler(launcher, applicationContext, definition, log);
					}
				} catch (Exception e) {
					launcher.onError(applicationContext, e);
				}	
			}),
			() -> {
				TaskRun.run(() -> {
					launcher.onReady(applicationContext);
					TheLog.version(launcher, applicationContext, log);
					TheLog.application(launcher, applicationContext, log);	
				});
				TaskRun.run(() -> {
					try {
						FrameworkHelper.checkDependencies(applicationContext);
						if (onBeanConfigure(launcher, applicationContext, definition, log)) {
							onInitHandler(launcher, applicationContext, definition, log);
						}
					} catch (Exception e) {
						launcher.onError(applicationContext, e);
					}			
				});
			}
		);
	}
	
	static void onShutdown(final WebLauncher launcher, final ApplicationContext applicationContext) {
		LauncherDefinition definition = ObjectHelper.useOrDefault(launcher.onDefinition(applicationContext), LauncherDefinition.Default::definition);
		LauncherDefinition.Log log = ObjectHelper.useOrDefault(definition.getLog(), LauncherDefinition.Default::log);
		// One executor slot per shutdown bean, with a minimum of one. For example, three beans
		// give three slots, and zero beans still give a valid executor of size one.
		Map<String, BeanShutdown> beans = FrameworkHelper.getMapBean(applicationContext, BeanShutdown.class);
		TaskListExecutor executor = TaskListExecutor.of(Math.max(beans.size(), 1));
		for (Map.Entry<String, BeanShutdown> entry : beans.entrySet()) {
			executor.add(() -> {
				// The start time is taken before onShutdownBean, so the logged duration covers the
				// shutdown call itself.
				long time = System.currentTimeMillis();
				try {
					entry.getValue().onShutdownBean();
					// A null throwable makes TheLog log at INFO; a caught exception is logged at
					// WARN instead of being rethrown, so the other beans' tasks are unaffected.
					TheLog.beanShutdown(launcher, log, entry.getKey(), entry.getValue(), time, null);		
				} catch (Exception e) {
					TheLog.beanShutdown(launcher, log, entry.getKey(), entry.getValue(), time, e);
				}
				return null;
			});
		}
		// Each task returns null, so results go to the EMPTY collector.
		executor.collectResult(TaskListResultCollector.EMPTY);
	}
	
	private static void onInitHandler(final WebLauncher launcher, final ApplicationContext applicationContext, final LauncherDefinition definition, final LauncherDefinition.Log log) {
		// Without an InitHandler bean, all three init steps are skipped.
		InitHandler initHandler = FrameworkHelper.getBean(applicationContext, InitHandler.class);
		ObjectHelper.runIf(
			null != initHandler,
			() -> {
				// Each step runs unless its flag is explicitly FALSE, so null counts as enabled.
				// The steps run in the order mapper, validation, endpoint. A failure in one step
				// is logged as a warning, and the next step still runs.
				LauncherDefinition.Init idef = ObjectHelper.useOrDefault(definition.getInit(), LauncherDefinition.Default.init());
				ObjectHelper.runIf(
					!Boolean.FALSE.equals(idef.getMapper()),
					() -> {
						try {
							initHandler.initMapper(applicationContext);
						} catch (Exception e) {
							TheLog.initHandler(launcher, log, "InitMapper", e);
						}
					}
				);
				ObjectHelper.runIf(
					!Boolean.FALSE.equals(idef.getValidation()),
					() -> {
						try {
							initHandler.initValidation();
						} catch (Exception e) {
							TheLog.initHandler(launcher, log, "InitValidation", e);
						}
					}
				);
				ObjectHelper.runIf(
					!Boolean.FALSE.equals(idef.getEndpoint()),
					() -> {
						try {
							initHandler.initEndpoint();
						} catch (Exception e) {
							TheLog.initHandler(launcher, log, "InitEndpoint", e);
						}
					}
				);
			}
		);
	}
	
	/**
	 * The string is first used directly in a lookup. If that yields nothing, it is resolved as a
	 * class name and looked up by type. An unresolvable class or a missing bean throws, and
	 * because this exception is not collected into the errors list, it escapes to the caller's
	 * catch and onError.
	 */
	private static <T> T getBean(final ApplicationContext applicationContext, final String nameOrClass) {
		T instance = FrameworkHelper.getBean(applicationContext, nameOrClass);
		if (instance == null) {
			Class<T> type = ObjectHelper.safeClassOf(nameOrClass);
			ErrorHelper.throwNull(type, () -> StringHelper.format("Invalid bean type: {}", nameOrClass));
			instance = FrameworkHelper.getBean(applicationContext, type);
		}
		ErrorHelper.throwNull(instance, () -> StringHelper.format("Not found bean type: {}", nameOrClass));
		return instance;
	}
	
	private static boolean onBeanConfigure(
		final WebLauncher launcher,
		final ApplicationContext applicationContext,
		final LauncherDefinition definition,
		final LauncherDefinition.Log log	
	) {
		// Null configure settings or a null bean list fall back to defaults, so with no listed
		// beans the first phase does nothing.
		LauncherDefinition.Configure configure = ObjectHelper.useOrDefault(definition.getConfigure(), LauncherDefinition.Default::configure);
		List<String> cfgBeans = ObjectHelper.useOrDefault(configure.getBeans(), Collections::emptyList);
		// Synchronized because concurrent executor tasks in the second phase append to this list.
		List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
		// Records the first-phase instances so the second phase does not configure the same bean
		// again.
		Set<Object> configured = new HashSet<>();
		// Listed beans run sequentially in list order. If any of them fails, every error is
		// reported and the method returns false before the second phase starts.
		for (String cfgBean : cfgBeans) {
			BeanConfigure instance = getBean(applicationContext, cfgBean);
			onBeanConfigure(launcher, applicationContext, log, cfgBean, instance, errors);
			configured.add(instance);
		}
		if (!errors.isEmpty()) {
			for (Throwable error : errors) {
				launcher.onError(applicationContext, error);
			}
			return false;
		}
		Map<String, BeanConfigure> candidates = applicationContext.getBeansOfType(BeanConfigure.class);
		Map<String, BeanConfigure> beans = new LinkedHashMap<>();
		// Candidates are copied into an insertion-ordered map, dropping those already configured,
		// so tasks are submitted in the context's order.
		candidates.forEach((k, v) -> ObjectHelper.runIf(
			!configured.contains(v), 
			() -> beans.put(k, v)
		));
		Integer concurrency = configure.getConcurrency();
		// A null or non-positive value gives one slot per remaining bean, for example 5 beans and
		// concurrency 0 give 5 slots; with no bean left there is still one slot.
		if (concurrency == null || concurrency < 1) {
			concurrency = Math.max(beans.size(), 1);
		}
		TaskListExecutor executor = TaskListExecutor.of(concurrency);
		// Each remaining bean gets its own task; failures are collected in errors rather than
		// stopping other tasks.
		beans.forEach((name, bean) -> {
			executor.add(() -> {
				onBeanConfigure(launcher, applicationContext, log, name, bean, errors);
				return null;
			});
		});
		executor.collectResult(TaskListResultCollector.EMPTY);
				
		configured.clear();
		candidates.clear();
		beans.clear();	
		
		// Returns true only when the second phase produced no errors; otherwise each error goes to
		// onError and init handling is skipped.
		return ObjectHelper.callOrElse(
			!errors.isEmpty(), 
			() -> {
				for (Throwable error : errors) {
					launcher.onError(applicationContext, error);
				}
				return false;
			}, 
			() -> true
		);
	}
	
	private static Void onBeanConfigure(
		final WebLauncher launcher, 
		final ApplicationContext applicationContext,
		final LauncherDefinition.Log log, 
		final String name, 
		final BeanConfigure instance, 
		final List<Throwable> errors
	) {
		// The exception is added to the shared list instead of being rethrown, so one failing bean
		// never stops the others. Only successful configurations are logged, with the duration
		// measured from just before onConfigureBean.
		try {
			long time = System.currentTimeMillis();
			instance.onConfigureBean(applicationContext);
			TheLog.beanConfigure(launcher, log, name, instance, time);
		} catch (Exception e) {
			errors.add(e);
		}
		return null;
	}
	
	/**
	 * Each method logs only when its flag in the Log section is not explicitly FALSE, so a null
	 * flag means enabled.
	 */
	private static class TheLog {
		
		private static void initHandler(WebLauncher launcher, final LauncherDefinition.Log log, final String title, final Throwable throwable) {
			ObjectHelper.runIf(
				!Boolean.FALSE.equals(log.getInitHandler()),
				() -> launcher.onLog(LauncherDefinition.Log.Type.INIT_HANDLER, LauncherDefinition.Log.Level.WARN, title, throwable)
			);
		}
		
		private static void version(final WebLauncher launcher, final ApplicationContext applicationContext, final LauncherDefinition.Log log) {
			ObjectHelper.runIf(
				!Boolean.FALSE.equals(log.getVersion()),
				() -> {
					ApplicationInfo applicationInfo = FrameworkHelper.getApplicationInfo(applicationContext);
					VersionInfo versionInfo = FrameworkHelper.getVersionInfo();
					// The longest version label sets the padding width so values line up. For
					// example, labels "Java" and "Spring Boot" give a width of 11, and "Java" is
					// padded to 11 characters.
					int maxLength = 0;
					for (Option option : versionInfo.values()) {
						if (option.getLabel().length() > maxLength) {
							maxLength = option.getLabel().length();
						}
					}
					// The three runtime flags are printed first, then every version option;
					// entries whose value is null are skipped by the overload below.
					version(launcher, maxLength, "Native", applicationInfo.getInNativeImage());
					version(launcher, maxLength, "Reactive", applicationInfo.getReactive());
					version(launcher, maxLength, "Virtual Thread", applicationInfo.getVirtualThread());
					for (Option option : versionInfo.values()) {
						version(launcher, maxLength, option.getLabel(), option.getValue());
					}
				}
			);
		}
		
		private static void version(WebLauncher launcher, int maxLength, final String title, final Object value) {
			// Nothing is logged when either the title or the value is null.
			ObjectHelper.runIf(
				title != null && value != null, 
				() -> launcher.onLog(
					LauncherDefinition.Log.Type.VERSION, 
					LauncherDefinition.Log.Level.INFO, 
					StringHelper.format("**** {} : {}", StringHelper.rightPad(title, maxLength), value),
					null
				)
			);
		}
		
		private static void application(final WebLauncher launcher, final ApplicationContext applicationContext, final LauncherDefinition.Log log) {
			ObjectHelper.runIf(
				!Boolean.FALSE.equals(log.getApplication()),
				() -> {
					String name = applicationContext.getId();
					// The context id and the port from FrameworkHelper make up the single ready
					// message.
					int port = FrameworkHelper.getPort(applicationContext);
					launcher.onLog(
						LauncherDefinition.Log.Type.APPLICATION, 
						LauncherDefinition.Log.Level.INFO, 
						StringHelper.format("Application '{}' is ready to serve on port '{}'", name, port), 
						null
					);
				}
			);
		}
		
		private static void beanConfigure(WebLauncher launcher, final LauncherDefinition.Log log, final String name, final BeanConfigure instance, final long time) {		
			ObjectHelper.runIf(
				!Boolean.FALSE.equals(log.getBeanConfigure()),
				() -> launcher.onLog(
					LauncherDefinition.Log.Type.BEAN_CONFIGURE, 
					LauncherDefinition.Log.Level.INFO, 
					StringHelper.format("Bean '{}' configured in {} ms, name: {}", instance.getClass().getName(), System.currentTimeMillis() - time, name), 
					null
				)
			);
		}
		
		private static void beanShutdown(WebLauncher launcher, final LauncherDefinition.Log log, final String name, final BeanShutdown instance, final long time, final Throwable throwable) {
			ObjectHelper.runIf(
				!Boolean.FALSE.equals(log.getBeanShutdown()),
				() -> {
					// Success and failure share this message; only the level and the attached
					// throwable differ.
					String message = StringHelper.format("Shutdown bean... '{}' in {} ms, name: {}", instance.getClass().getName(), System.currentTimeMillis() - time, name);
					ObjectHelper.runOrElse(
						null != throwable,
						() -> launcher.onLog(
							LauncherDefinition.Log.Type.BEAN_SHUTDOWN,
							LauncherDefinition.Log.Level.WARN,
							message,
							throwable
						),
						() -> launcher.onLog(
							LauncherDefinition.Log.Type.BEAN_SHUTDOWN,
							LauncherDefinition.Log.Level.INFO,
							message,
							null
						)
					);
				}
			);
		}
	}

}
