/*
 * Helps BeanConfigure.runBeanConfigure. configure looks up one bean by type and configures it at
 * once on the calling thread. wait and nowait hand every other BeanConfigure bean in the context
 * to a TaskHandler or ExecutorService. wait blocks until all those tasks end and then reports
 * failures once. nowait returns at once and each task reports its own failure. Every configuration
 * logs its elapsed time at debug level.
 */
package net.alsazo.springboot.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.helper.FutureHelper;
import net.alsazo.springboot.task.TaskHandler;

import org.springframework.context.ApplicationContext;

@Slf4j
final class BeanConfigure0 {

	private BeanConfigure0() {
		
	}
	
	
	@SuppressWarnings("rawtypes")
	static BeanConfigure configure(ApplicationContext applicationContext, Class<?> type) throws Exception {
		// The start time is taken before getBean, so the logged time covers the lookup as well as
		// onConfigureBean.
		long time = System.currentTimeMillis();
		BeanConfigure bean = (BeanConfigure)applicationContext.getBean(type);
		// The bean is configured on the calling thread and any exception goes to the caller.
		bean.onConfigureBean(applicationContext);
		debug(bean.getClass().getName(), time);
		return bean;
	}
	
	@SuppressWarnings("rawtypes")
	static void nowait(TaskHandler taskHandler, ApplicationContext applicationContext, Set<BeanConfigure> configuredBeans, Runnable onError) {
		Map<String, BeanConfigure> map = applicationContext.getBeansOfType(BeanConfigure.class);
		for (Map.Entry<String, BeanConfigure> entry : map.entrySet()) {
			// Beans already configured through configure are skipped so they are not configured a
			// second time; the match depends on the bean's equals and hashCode.
			if (!configuredBeans.contains(entry.getValue())) {
				// No future is kept, so the exception is caught inside the task; onError can run
				// once for each failing bean, possibly on several threads at once, and the debug
				// line is still logged after a failure.
				taskHandler.execute(() -> {
					long time = System.currentTimeMillis();
					try {
						entry.getValue().onConfigureBean(applicationContext);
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
	
	@SuppressWarnings("rawtypes")
	static void nowait(ExecutorService executorService, ApplicationContext applicationContext, Set<BeanConfigure> configuredBeans, Runnable onError) {
		Map<String, BeanConfigure> map = applicationContext.getBeansOfType(BeanConfigure.class);
		for (Map.Entry<String, BeanConfigure> entry : map.entrySet()) {
			if (!configuredBeans.contains(entry.getValue())) {
				executorService.execute(() -> {
					long time = System.currentTimeMillis();
					try {
						entry.getValue().onConfigureBean(applicationContext);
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

	@SuppressWarnings("rawtypes")
	static void wait(TaskHandler taskHandler, ApplicationContext applicationContext, Set<BeanConfigure> configuredBeans, Runnable onError) {
		List<Future<?>> futures = new ArrayList<>();
		Map<String, BeanConfigure> map = applicationContext.getBeansOfType(BeanConfigure.class);
		for (final Map.Entry<String, BeanConfigure> entry : map.entrySet()) {
			if (!configuredBeans.contains(entry.getValue())) {
				// Nothing is caught here; an exception from onConfigureBean reaches the caller
				// through the future.
				Future<?> future = taskHandler.submit(() -> {
					long time = System.currentTimeMillis();
					entry.getValue().onConfigureBean(applicationContext);
					debug(entry.getValue().getClass().getName(), time);
					return null;
				});
				futures.add(future);
			}
		}
		boolean isError = false;
		// Futures are taken from the head, so they are awaited in submit order, and one failure
		// does not stop the wait for the rest; with three beans where the second fails, all three
		// are awaited and the error is logged once.
		while (!futures.isEmpty()) {
			try {
				FutureHelper.get(futures.remove(0));
			} catch (Exception e) {
				isError = true;
				log.error("", e);
			}
		}
		// onError runs at most once, however many beans failed.
		if (isError && onError != null) {
			onError.run();
		}
	}

	@SuppressWarnings("rawtypes")
	static void wait(ExecutorService executorService, ApplicationContext applicationContext, Set<BeanConfigure> configuredBeans, Runnable onError) {
		List<Future<?>> futures = new ArrayList<>();
		Map<String, BeanConfigure> map = applicationContext.getBeansOfType(BeanConfigure.class);
		for (final Map.Entry<String, BeanConfigure> entry : map.entrySet()) {
			if (!configuredBeans.contains(entry.getValue())) {
				Future<?> future = executorService.submit(() -> {
					long time = System.currentTimeMillis();
					entry.getValue().onConfigureBean(applicationContext);
					debug(entry.getValue().getClass().getName(), time);
					return null;
				});
				futures.add(future);
			}
		}
		boolean isError = false;
		while (!futures.isEmpty()) {
			try {
				FutureHelper.get(futures.remove(0));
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
	 * Elapsed time is now minus start; a start of 1000 and a now of 1250 logs 250 ms.
	 */
	private static void debug(String name, long time) {
		log.debug("Configure bean '{}' in {} ms", name, (System.currentTimeMillis() - time));
	}
	
}
