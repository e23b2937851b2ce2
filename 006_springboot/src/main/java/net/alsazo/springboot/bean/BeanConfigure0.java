/*
 * Carries out the configuration steps for BeanConfigure. configure resolves a bean by type from
 * the Spring context and runs its callable synchronously, while the wait and nowait pairs submit
 * every other BeanConfigure bean in the context as a task. The wait variants read each future and
 * call onError at most once after all have finished. The nowait variants return immediately and
 * call onError inside each failing task. Runs log their elapsed time at debug level.
 */
package net.alsazo.springboot.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.alsazo.springboot.helper.ThreadHelper;
import net.alsazo.springboot.task.TaskHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

final class BeanConfigure0 {

	private static final Logger log = LoggerFactory.getLogger(BeanConfigure0.class);	
	
	private BeanConfigure0() {
	}
	
	static BeanConfigure configure(ApplicationContext context, Class<?> type) throws Exception {
		long time = System.currentTimeMillis();
		// The cast fails with ClassCastException if the type is not a BeanConfigure, and that
		// exception reaches runBeanConfigure just like a failure from call().
		BeanConfigure bean = (BeanConfigure) context.getBean(type);
		bean.onConfigureBean(context).call();
		debug(bean.getClass().getName(), time);
		return bean;
	}
	
	static void nowait(TaskHandler taskHandler, ApplicationContext context, Set<BeanConfigure> configuredBeans, Runnable onError) {
		Map<String, BeanConfigure> map = context.getBeansOfType(BeanConfigure.class);
		for (Map.Entry<String, BeanConfigure> entry : map.entrySet()) {
			if (!configuredBeans.contains(entry.getValue())) {
				// Each task catches its own exception, so one failing bean neither stops the
				// others nor reaches the caller, and onError may run once per failing bean.
				taskHandler.execute(() -> {
					long time = System.currentTimeMillis();
					try {
						entry.getValue().onConfigureBean(context).call();
					} catch (Exception e) {
						if (onError != null) {
							onError.run();
						}
						log.error("", e);
					}
					// Timing is logged even after a failure, since it comes after the catch.
					debug(entry.getValue().getClass().getName(), time);
				});
			}
		}
	}
	
	/**
	 * Same as the TaskHandler variant, using the ExecutorService's execute.
	 */
	static void nowait(ExecutorService executorService, ApplicationContext context, Set<BeanConfigure> configuredBeans, Runnable onError) {
		Map<String, BeanConfigure> map = context.getBeansOfType(BeanConfigure.class);
		for (Map.Entry<String, BeanConfigure> entry : map.entrySet()) {
			if (!configuredBeans.contains(entry.getValue())) {
				executorService.execute(() -> {
					long time = System.currentTimeMillis();
					try {
						entry.getValue().onConfigureBean(context).call();
					} catch (Exception e) {
						if (onError != null) {
							onError.run();
						}
						log.error("", e);
					}
					debug(entry.getValue().getClass().getName(), time);
				});
			}
		}
	}
	
	static void wait(TaskHandler taskHandler, ApplicationContext context, Set<BeanConfigure> configuredBeans, Runnable onError) {
		List<Future<?>> futures = new ArrayList<>();
		Map<String, BeanConfigure> map = context.getBeansOfType(BeanConfigure.class);
		for (Map.Entry<String, BeanConfigure> entry : map.entrySet()) {
			if (!configuredBeans.contains(entry.getValue())) {
				Future<?> future = taskHandler.submit(() -> {
					long time = System.currentTimeMillis();
					// An exception here is not caught inside the task; it surfaces when the future
					// is read below, and the debug timing for that bean is skipped.
					Object object = entry.getValue().onConfigureBean(context).call();
					debug(entry.getValue().getClass().getName(), time);
					return object;
				});
				futures.add(future);
			}
		}
		boolean isError = false;
		// Futures are read in submission order, and a failure is logged while the loop continues,
		// so every future is read before onError runs.
		while (!futures.isEmpty()) {
			try {
				ThreadHelper.get(futures.remove(0));
			} catch (Exception e) {
				isError = true;
				log.error("", e);
			}
		}
		if (isError && onError != null) {
			onError.run();
		}
	}
	
	/**
	 * Same as the TaskHandler variant, using the ExecutorService's submit.
	 */
	static void wait(ExecutorService executorService, ApplicationContext context, Set<BeanConfigure> configuredBeans, Runnable onError) {
		List<Future<?>> futures = new ArrayList<>();
		Map<String, BeanConfigure> map = context.getBeansOfType(BeanConfigure.class);
		for (Map.Entry<String, BeanConfigure> entry : map.entrySet()) {
			if (!configuredBeans.contains(entry.getValue())) {
				Future<?> future = executorService.submit(() -> {
					long time = System.currentTimeMillis();
					Object object = entry.getValue().onConfigureBean(context).call();
					debug(entry.getValue().getClass().getName(), time);
					return object;
				});
				futures.add(future);
			}
		}
		boolean isError = false;
		while (!futures.isEmpty()) {
			try {
				ThreadHelper.get(futures.remove(0));
			} catch (Exception e) {
				isError = true;
				log.error("", e);
			}
		}
		if (isError && onError != null) {
			onError.run();
		}
	}
	
	private static void debug(String name, long time) {
		log.debug("Configure bean '{}' in {} ms", name, (System.currentTimeMillis() - time));
	}
	
}
