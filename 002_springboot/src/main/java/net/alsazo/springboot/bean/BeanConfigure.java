/*
 * Defines a bean that is configured from the application context before use, plus a static guard
 * that throws once a bean reports it is not yet configured.
 */
package net.alsazo.springboot.bean;


import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.StringHelper;

import org.springframework.context.ApplicationContext;

public interface BeanConfigure {
	
	void onConfigureBean(final ApplicationContext context) throws Exception;
	
	default boolean isBeanConfigured() {
		return true;
	}
	
	static void checkBeanConfigure(final BeanConfigure bean) {
		// A null bean passes this check without error.
		ErrorHelper.throwIf(
				null != bean &&
				!bean.isBeanConfigured(), 
				() -> StringHelper.format(
						"{} not configured yet, please call onConfigureBean() before using it", 
						bean.getClass().getName()
				)
		);
	}
		
}
