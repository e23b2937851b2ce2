/*
 * Defines beans that configure themselves through a Callable returned by onConfigureBean, plus a
 * driver for them. The driver first configures the listed types one by one on the calling thread,
 * then hands every other BeanConfigure bean in the context to a TaskHandler or an ExecutorService.
 * The two runBeanConfigure overloads differ only in which executor they use, and both delegate the
 * per-bean work to BeanConfigure0.
 */
package net.alsazo.springboot.bean;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.task.TaskHandler;

import org.springframework.context.ApplicationContext;

public interface BeanConfigure<T> {

	public Callable<T> onConfigureBean(ApplicationContext context);
	
	/**
	 * Returns true unless overridden, so in that case checkBeanConfigure only rejects a null bean.
	 */
	public default boolean isBeanConfigured() {
		return true;
	}
	
	public static <T> void checkBeanConfigure(BeanConfigure<T> bean) {
		ErrorHelper.throwNull(bean, "bean required");
		ErrorHelper.throwIf(!bean.isBeanConfigured(), "{} not configured yet, please call method onConfigureBean() before using it", bean.getClass().getName());
	}
	
	public static void runBeanConfigure(boolean waitAllBeanConfigured, TaskHandler taskHandler, ApplicationContext context, Runnable onError, Class<?>... types) throws Exception {
		// Collects the beans configured here so the asynchronous phase skips them; membership uses
		// the beans' equals and hashCode.
		Set<BeanConfigure> beans = new HashSet<>();
		if (types != null) {
			try {
				for (Class<?> type : types) {
					BeanConfigure bean = BeanConfigure0.configure(context, type);
					beans.add(bean);
				}
			} catch (Exception e) {
				if (onError != null) {
					onError.run();
				}
				throw e;
			}
		}
		if (waitAllBeanConfigured) {
			BeanConfigure0.wait(taskHandler, context, beans, onError);
		} else {
			BeanConfigure0.nowait(taskHandler, context, beans, onError);
		}
	}
	
	public static void runBeanConfigure(boolean waitAllBeanConfigured, ExecutorService executorService, ApplicationContext context, Runnable onError, Class<?>... types) throws Exception {
		Set<BeanConfigure> beans = new HashSet<>();
		if (types != null) {
			try {
				for (Class<?> type : types) {
					BeanConfigure bean = BeanConfigure0.configure(context, type);
					beans.add(bean);
				}
			} catch (Exception e) {
				if (onError != null) {
					onError.run();
				}
				throw e;
			}
		}
		if (waitAllBeanConfigured) {
			BeanConfigure0.wait(executorService, context, beans, onError);
		} else {
			BeanConfigure0.nowait(executorService, context, beans, onError);
		}
	}
	
}
