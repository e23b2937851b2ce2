/*
 * Gathers reflection-based framework helpers for a Spring Boot application. At class load it
 * collects every "hibernate."-prefixed constant from a list of settings classes. It also resolves
 * the reactive context class and the two getWebServer methods by name, so neither reactive nor
 * servlet support has to be on the classpath. Lookups go through getClass, getMethod and invoke,
 * which turn any failure into null, so callers test for null instead of catching. isReactive
 * chooses the reactive or servlet path for both the startup dependency check and the web server
 * lookup behind getPort and getApplicationInfo.
 */
package net.alsazo.springboot.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.object.ApplicationInfo;
import net.alsazo.springboot.object.BeanInfo;
import net.alsazo.springboot.object.VersionInfo;

import org.springframework.boot.web.server.WebServer;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;
import org.springframework.web.method.HandlerMethod;

final class FrameworkUtil0 {
	
	/**
	 * Classes scanned by getHibernateKeys0; a class that cannot be loaded adds no keys instead of
	 * failing class initialization.
	 */
	private static final String[] hibernateClasses = {
		"org.hibernate.jpa.AvailableSettings",
		"org.hibernate.cfg.AvailableSettings",
		"org.hibernate.cfg.BatchSettings",
		"org.hibernate.cfg.BytecodeSettings",
		"org.hibernate.cfg.CacheSettings",
		"org.hibernate.cfg.EnvironmentSettings",
		"org.hibernate.cfg.FetchSettings",
		"org.hibernate.cfg.JdbcSettings",
		"org.hibernate.cfg.JpaComplianceSettings",
		"org.hibernate.cfg.ManagedBeanSettings",
		"org.hibernate.cfg.MappingSettings",
		"org.hibernate.cfg.MultiTenancySettings",
		"org.hibernate.cfg.PersistenceSettings",
		"org.hibernate.cfg.QuerySettings",
		"org.hibernate.cfg.SchemaToolingSettings",
		"org.hibernate.cfg.SessionEventSettings",
		"org.hibernate.cfg.StatisticsSettings",
		"org.hibernate.cfg.TransactionSettings",
		"org.hibernate.cfg.ValidationSettings",
		"net.alsazo.springboot.entity.EntityIntegrator"
	};
	/**
	 * A key declared in several classes is kept once, grouped by the first class declaring it,
	 * though order within one class follows a HashSet.
	 */
	private static final Set<String> hibernateKeys;
	
	/**
	 * Null when the class cannot be loaded, which makes isReactive return false for every context.
	 */
	private static final Class<?> reactiveGenericClass;
	/**
	 * When unresolved, invoke catches the resulting exception and returns null, so getWebServer
	 * returns null.
	 */
	private static final Method reactiveWebServerMethod;
	private static final Method servletWebServerMethod;
	
	static {
		Set<String> hibernateKeys0 = new LinkedHashSet<>();
		for (String classname : hibernateClasses) {
			Set<String> keys = getHibernateKeys0(classname);
			hibernateKeys0.addAll(keys);
		}
		hibernateKeys = hibernateKeys0;
		
		reactiveGenericClass = getClass("org.springframework.boot.web.reactive.context.GenericReactiveWebApplicationContext");
		reactiveWebServerMethod = getMethod("org.springframework.boot.web.reactive.context.ReactiveWebServerApplicationContext", "getWebServer");
		servletWebServerMethod = getMethod("org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext", "getWebServer");
	}
	
	private FrameworkUtil0() {}
	
	/**
	 * A null type, meaning the class is not loadable, skips the check; zero or one bean passes,
	 * while two or more make Assert.isTrue throw IllegalArgumentException listing the beans.
	 */
	private static void checkDependecy(ApplicationContext applicationContext, Class<?> type) {
		if (type != null) {
			Map<String, ?> beans = applicationContext.getBeansOfType(type);
			Assert.isTrue(beans.size() < 2, String.format("Bean '%s' found more than 1 bean: %s", type.getName(), beans));
		}
	}
	
	/**
	 * In the reactive case the filter must itself be a bean. In the servlet case each filter
	 * registration bean is unwrapped through getFilter and tested for assignability. If the filter
	 * class cannot be loaded, filterFound stays false and the assertion fails with "Unregistered
	 * filter: null".
	 */
	static void checkDependecies(ApplicationContext applicationContext) {
		boolean filterFound = false;
		Class<?> filterClass;
		if (isReactive(applicationContext)) {
			filterClass = getClass("net.alsazo.springboot.filter.WebFluxRequestFilter");
			filterFound = (filterClass != null && !applicationContext.getBeansOfType(filterClass).isEmpty());
		} else {
			filterClass = getClass("net.alsazo.springboot.filter.WebMvcRequestFilter");
			if (filterClass != null) {
				// servlet filters are registered through filter registration beans
				Class<?> servletBeanFilter = getClass("org.springframework.boot.web.servlet.AbstractFilterRegistrationBean");
				Method servletFilterMethod = getMethod(servletBeanFilter, "getFilter");
				Map<String, ?> beans = applicationContext.getBeansOfType(servletBeanFilter);
				for (Object bean : beans.values()) {
					// invoke yields null on failure, so a registration whose filter cannot be read
					// is skipped rather than aborting the scan.
					Object filter = invoke(bean, servletFilterMethod);
					if (filter != null && filterClass.isAssignableFrom(filter.getClass())) {
						filterFound = true;
						break;
					}
				}
			}
		}
		Assert.isTrue(filterFound, "Unregistered filter: " + filterClass);
		checkDependecy(applicationContext, getClass("net.alsazo.springboot.entity.EntityTrxManager"));
		checkDependecy(applicationContext, getClass("net.alsazo.springboot.admin.AdminHandler"));
		checkDependecy(applicationContext, getClass("net.alsazo.springboot.api.ApiHandler"));
		checkDependecy(applicationContext, getClass("net.alsazo.springboot.api.ApiService"));
		checkDependecy(applicationContext, getClass("net.alsazo.springboot.crud.CrudHandler"));
		checkDependecy(applicationContext, getClass("net.alsazo.springboot.sysparam.SysParamHandler"));
	}
	
	static Set<String> getHibernateKeys() {
		return hibernateKeys;
	}
	
	/**
	 * Tests the runtime class, so subclasses of the generic reactive context count as reactive;
	 * everything else takes the servlet path.
	 */
	static boolean isReactive(ApplicationContext applicationContext) {
		return 
				reactiveGenericClass != null && 
				reactiveGenericClass.isAssignableFrom(applicationContext.getClass());
	}
	
	static WebServer getWebServer(ApplicationContext applicationContext) {
		WebServer webServer;
		if (isReactive(applicationContext)) {
			webServer = (WebServer)invoke(applicationContext, reactiveWebServerMethod);
		} else {
			webServer = (WebServer)invoke(applicationContext, servletWebServerMethod);
		}
		return webServer;
	}
	
	/**
	 * Returns -1 when no web server can be obtained, for example when the matching getWebServer
	 * method was not resolved.
	 */
	static int getPort(ApplicationContext applicationContext) {
		WebServer webServer = getWebServer(applicationContext);
		return webServer != null ? webServer.getPort() : -1;
	}
	
	static ApplicationInfo getApplicationInfo(ApplicationContext applicationContext) {
		ApplicationInfo info = new ApplicationInfo();
		info.setApplicationName(applicationContext.getApplicationName());
		info.setBeanCount(applicationContext.getBeanDefinitionCount());
		info.setDisplayName(applicationContext.getDisplayName());
		info.setId(applicationContext.getId());
		info.setStartupTime(applicationContext.getStartupDate());
		WebServer webServer = getWebServer(applicationContext);
		if (webServer != null) {
			info.setServerClassname(webServer.getClass().getName());
			info.setServerPort(webServer.getPort());
		}
		return info;
	}
	
	static VersionInfo getVersionInfo(ApplicationContext applicationContext) {
		return FrameworkHelper.getVersionInfo();
	}
	
	/**
	 * getBean may create lazily initialized beans; a definition whose getBean throws is skipped,
	 * so the list can be shorter than the definition count.
	 */
	static List<BeanInfo> getBeanInfos(ApplicationContext applicationContext) {
		List<BeanInfo> infos = new ArrayList<>();
		for (String name : applicationContext.getBeanDefinitionNames()) {
			Object object;
			try {
				object = applicationContext.getBean(name);
			} catch (Exception e) {
				continue;
			}
			BeanInfo info = new BeanInfo();
			info.setBeanName(name);
			info.setClassName(object.getClass().getName());
			// Proxy.isProxyClass detects only JDK dynamic proxies, so subclass-based proxies
			// report false.
			info.setIsProxy(Proxy.isProxyClass(object.getClass()));
			info.setIsReconfigure(object instanceof BeanConfigure);
			info.setIsReloadable(object instanceof BeanReload);
			infos.add(info);
		}
		return infos;
	}
	
	/**
	 * The first match wins in this order: handler method, bean type, then the method's declaring
	 * class. This lets a method annotation override class-level ones. Bean type and declaring
	 * class differ when the handler method is inherited. A null handlerMethod yields null.
	 */
	static <T extends Annotation> T getAnnotation(Class<T> type, HandlerMethod handlerMethod) {
		T annotation = null;
		if (handlerMethod != null) {
			annotation = handlerMethod.getMethod().getAnnotation(type);
			if (annotation == null) {
				annotation = handlerMethod.getBeanType().getAnnotation(type);
				if (annotation == null) {
					annotation = handlerMethod.getMethod().getDeclaringClass().getAnnotation(type);
				}
			}
		}
		return annotation;
	}
	
	/**
	 * Class.forName also initializes the class; any exception, including ClassNotFoundException,
	 * yields null.
	 */
	private static <T> Class<T> getClass(String classname) {
		try {
			return (Class<T>)Class.forName(classname);
		} catch (Exception ex) {
			return null;
		}
	}
	
	private static Method getMethod(String classname, String methodname, Class<?> ... parameterTypes) {
		return getMethod(getClass(classname), methodname, parameterTypes);
	}
	
	/**
	 * Finds public methods only, inherited ones included; a null clazz or a missing method yields
	 * null.
	 */
	private static Method getMethod(Class<?> clazz, String methodname, Class<?> ... parameterTypes) {
		try {
			return clazz.getMethod(methodname, parameterTypes);
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * A null method, an access failure or an exception thrown by the target all return null,
	 * indistinguishable from a target that returns null.
	 */
	private static Object invoke(Object object, Method method, Object ... arguments) {
		try {
			return method.invoke(object, arguments);
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Reads every static final field through setAccessible and keeps the string forms starting
	 * with "hibernate.". For example, "hibernate.show_sql" is kept and
	 * "jakarta.persistence.jdbc.url" is dropped. A null value becomes "null" and is discarded. An
	 * exception stops the scan but keeps the keys already found.
	 */
	private static Set<String> getHibernateKeys0(String classname) {
		Set<String> keys = new HashSet<>();
		try {
			Class<?> clazz = Class.forName(classname);	
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
					field.setAccessible(true);
					String key = String.valueOf(field.get(null));
					if (key.startsWith("hibernate.")) {
						keys.add(key);
					}
				}
			}
		} catch (Exception ex) {}		
		return keys;		
	}
	
}
