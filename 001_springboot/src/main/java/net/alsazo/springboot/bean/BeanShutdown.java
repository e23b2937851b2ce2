package net.alsazo.springboot.bean;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;

/**
 * Interface yang digunakan sebagai template untuk proses shutdown bean.
 * Dengan menggunakan interface ini, maka proses shutdown akan mengikuti alur
 * dari bean bawaan dari framework Alsazo ini.
 *
 */
public interface BeanShutdown {

	/**
	 * Proses shutdown bean.
	 */
	void onShutdownBean();
	
	@Slf4j
	static class RuntimeHook {
		
		private RuntimeHook() {
			
		}
		
		/**
		 * Register shutdown bean yang akan dieksekusi sebelum JVM shutdown.
		 * @param applicationContext {@link ApplicationContext}
		 * @param beanShutdowns instance {@link BeanShutdown}
		 */
		public static void register(ApplicationContext applicationContext, BeanShutdown... beanShutdowns) {
			// The beans are looked up at registration time, not when the hook runs.
			Map<String, BeanShutdown> beans = applicationContext.getBeansOfType(BeanShutdown.class);
			// The hook runs on its own thread at JVM shutdown. Each bean's exception is logged so
			// the remaining beans still shut down.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				for (BeanShutdown bean : beans.values()) {
		    		try {
		    			log.info("Shutdown bean... " + bean.getClass().getName());
		    			bean.onShutdownBean();
		    		} catch (Exception e) {
		    			log.error(bean.getClass().getName(), e);
		    		}      		
				}
				// Explicit instances run after the context beans. An instance that is also in the
				// context is shut down here a second time.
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
