/*
 * Spring bean that, once initialized, registers InternalHelper listeners on every
 * EntityManagerFactory bean in the application context. setApplicationContext must be called
 * before afterPropertiesSet, or the assertion fails.
 */
package net.alsazo.springboot.entity;

import jakarta.persistence.EntityManagerFactory;

import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

public class EntityListener implements InitializingBean {

	public static final String PRE_LISTENER 	 = EntityListener.class.getName() + "_PRE_LISTENER";
	
	public static final String POST_LISTENER	 = EntityListener.class.getName() + "_POST_LISTENER";
	
	private ApplicationContext applicationContext;
	
	public EntityListener() {}
	
	/**
	 * Returns this so it can be chained when the bean is created.
	 */
	public EntityListener setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(
			applicationContext, 
			"applicationContext is required"
		);
		// Factories created after this bean initializes are not covered.
		final Map<String, EntityManagerFactory> factories = applicationContext.getBeansOfType(EntityManagerFactory.class);
		for (Map.Entry<String, EntityManagerFactory> factory : factories.entrySet()) {
			InternalHelper.registerListeners(factory.getValue());
		}
	}
	
}
