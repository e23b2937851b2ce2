/*
 * Static helpers for Spring wiring: a process-wide named singleton cache filled lazily from
 * callables, Hibernate settings gathered by reflecting over the AvailableSettings constants,
 * filter registration, reflective class loading and instantiation, and a readiness check for beans
 * implementing the nested BeanConfigure contract. Failures are mostly rewrapped as
 * RethrowException, CommonException or HibernateException.
 */
package net.alsazo.springboot.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.alsazo.springboot.exception.CommonException;
import net.alsazo.springboot.exception.RethrowException;

import org.hibernate.HibernateException;
import org.hibernate.cfg.AvailableSettings;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.core.env.Environment;
import org.springframework.util.Assert;
import org.springframework.web.filter.GenericFilterBean;

public final class BeanUtil {

	/**
	 * Cache shared by every singleton overload. The Class overloads key by class name, so
	 * singleton(Foo.class) and singleton with Foo's full name read the same entry. Nothing in this
	 * class removes entries.
	 */
	private static final Map<String, Object> singletons = Collections.synchronizedMap(new HashMap<>());
	private BeanUtil() { }
	
	/**
	 * Synchronized, so the lookup, the callable and the put run as one step, and a second caller
	 * for the same name gets the cached bean without calling again. If nothing is cached and the
	 * callable is null, this returns null. A null result from the callable is rejected rather than
	 * cached, and callable failures are wrapped in RethrowException.
	 */
	public static synchronized <T> T singleton(String name, Callable<T> callable) {
		T bean = (T)singletons.getOrDefault(name, null);
		if (bean != null) {
			return bean;
		}
		if (callable != null) {
			try {
				bean = callable.call();
				if (bean == null) {
					throw new CommonException("Bean is null for name: " + name);
				}
				singletons.put(name, bean);
			} catch (Exception e) {
				throw new RethrowException(e);
			}
		}
		return bean;
	}
	
	/**
	 * Lookup only: returns null if nothing has been stored under the name.
	 */
	public static <T> T singleton(String name) {
		return singleton(name, null);
	}
	
	public static <T> T singleton(Class<T> clazz, Callable<T> callable) {
		return singleton(clazz.getName(), callable);
	}
	
	public static <T> T singleton(Class<T> clazz) {
		return singleton(clazz.getName(), null);
	}
	
	/**
	 * To get all properties of {@link org.hibernate.cfg.AvailableSettings}.
	 * 
	 * @param environment
	 * @param prefix
	 * @return {@link java.util.Map}
	 */
	public static Map<String, Object> getHibernateProperties(Environment environment, String prefix) {
		try {
			Map<String, Object> properties = new HashMap<String, Object>();
			// Each AvailableSettings constant supplies a key, and the environment is queried with
			// the prefix added. For example, prefix "spring.jpa" and key "hibernate.show_sql" read
			// "spring.jpa.hibernate.show_sql", but the value is stored under the bare key.
			// Constants whose value does not start with "hibernate." are skipped.
			for (Field field : AvailableSettings.class.getDeclaredFields()) {            
				field.setAccessible(true);
	            String key = String.valueOf(field.get(null));
	            Object value = environment.getProperty(prefix + "." + key);
	            if (key.startsWith("hibernate.") && value != null) {
	            	properties.put(key, value);
	            }
			}
			return properties;
			
		} catch (Exception e) {
			// Any reflection failure surfaces as HibernateException.
			throw new HibernateException(e);
		}
	}
	
	/**
	 * To get all properties of {@link org.hibernate.cfg.AvailableSettings}.
	 * 
	 * @param properties
	 * @return {@link java.util.Map}
	 */
	public static Map<String, Object> getHibernateProperties(Map<String, Object> properties) {
		try {
			Map<String, Object> settings = new HashMap<String, Object>();
			// Same filtering as the Environment overload, except that the map is looked up with
			// the bare key and no prefix.
			for (Field field : AvailableSettings.class.getDeclaredFields()) {            
				field.setAccessible(true);
	            String key = String.valueOf(field.get(null));
	            Object value = properties.get(key);
	            if (key.startsWith("hibernate.") && value != null) {
	            	settings.put(key, value);
	            }
			}
			return settings;
			
		} catch (Exception e) {
			throw new HibernateException(e);
		}
	}
	
	/**
	 * Looks up a declared method named "stop1" taking a Throwable on the thread's runtime class
	 * and invokes it with a ThreadDeath. Any failure, including that method not being declared
	 * there, is silently ignored.
	 */
	public static void stopThread(Thread thread) {
		if (thread == null) {
			return;
		}
		try {
			Method mtd = thread.getClass().getDeclaredMethod(
					"stop1", new Class[] { Throwable.class }
			);
			mtd.setAccessible(true);
			mtd.invoke(thread, new ThreadDeath());
		} catch (Exception e) {
			nothing();
		}
	}

	/**
	 * Gives the environment to the filter first, then wraps it in a registration bean mapped to
	 * one URL pattern. The order sets its position among the other registered filters.
	 */
	public static <T extends GenericFilterBean> FilterRegistrationBean<T> createFilterBean(
		Environment environment,
		T filter,
		int order,
		String urlPattern
	) {	
		filter.setEnvironment(environment);
		FilterRegistrationBean<T> bean = new FilterRegistrationBean<T>();
        bean.setFilter(filter);
        bean.addUrlPatterns(urlPattern);
        bean.setOrder(order);
		return bean;
	}

	/**
	 * Returns null typed as Void; used as an explicit no-op in empty branches and catch blocks.
	 */
	public static Void nothing() { return null; }
	
	/**
	 * Fails with IllegalArgumentException from Assert on null, and with RethrowException when the
	 * bean reports it is not yet configured.
	 */
	public static void checkBeanConfigure(BeanConfigure<?> bean) {
		Assert.notNull(bean, "bean required");
		if (!bean.isBeanConfigured()) {
			throw new RethrowException(bean.getClass().getName() + " not reconfigured; call reconfigureBean before using it");
		}
	}
	
	/**
	 * Loads through the given loader and runs static initializers only if asked. The cast is
	 * unchecked, so a wrong T fails only where the caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> classOf(String name, boolean initialize, ClassLoader loader) {
		try {
			return (Class<T>)Class.forName(name, initialize, loader);
		} catch (Exception e) {
			// exception already throws, so this outer throw never runs; it only lets the compiler
			// see the catch as ending the method.
			throw exception(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <T> Class<T> classOf(String name) {
		try {
			return (Class<T>) Class.forName(name);
		} catch (Exception e) {
			throw exception(e);
		}
	}
	
	/**
	 * Always throws. The return type exists so callers can write "throw exception(e)".
	 */
	public static RethrowException exception(Throwable e) {
		throw new RethrowException(e);
	}
	
	public static RethrowException exception(String text) {
		throw new RethrowException(text);
	}
	
	/**
	 * Requires a public no-arg constructor. Any reflection failure, including one thrown by the
	 * constructor itself, becomes CommonException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T newInstance(Class<?> type) throws CommonException {
		try {
			return (T) type.getConstructor().newInstance();
		} catch (Exception e) {
			throw new CommonException(e);
		}
	}
	
	/**
	 * Contract for beans that must be reconfigured before use. checkBeanConfigure rejects
	 * instances whose isBeanConfigured is false, and reconfigureBean returns a Callable built from
	 * the given params.
	 */
	public static interface BeanConfigure<T> {
		
		public Callable<T> reconfigureBean(Collection<Object> params); 
		
		public boolean isBeanConfigured();
		
	}
	
}
