/*
 * Lets beans release resources at JVM exit. register adds one shutdown hook that calls
 * onShutdownBean on each BeanShutdown bean found in the context, then on each extra object passed
 * in.
 */
package net.alsazo.springboot.bean;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public interface BeanShutdown {

	public abstract void onShutdownBean();
	
	public static class RuntimeHook {
		
		private static final Logger log = LoggerFactory.getLogger(RuntimeHook.class);
		
		private RuntimeHook() {
		}
		
		public static void register(ApplicationContext context, BeanShutdown... beanShutdowns) {
			// The bean lookup happens when register is called, not when the hook runs.
			Map<String, BeanShutdown> beans = context.getBeansOfType(BeanShutdown.class);
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				for (BeanShutdown bean : beans.values()) {
					// A failing bean is logged and the next one still runs, in the context loop
					// and in the extra-object loop alike.
					try {
						log.info("Shutdown bean... " + bean.getClass().getName());
						bean.onShutdownBean();
					} catch (Exception e) {
						log.error(bean.getClass().getName(), e);
					}
				}
				
				if (beanShutdowns != null) {
					for (BeanShutdown beanShutdown : beanShutdowns) {
						try {
							log.info("Shutdown bean... " + beanShutdown.getClass().getName());
							beanShutdown.onShutdownBean();
						} catch (Exception e) {
							log.error(beanShutdown.getClass().getName(), e);
						}
					}
				}	
			}));	
		}
	}
	
}
