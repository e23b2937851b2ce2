/*
 * Probes the classpath once, in the static initializer, for optional web, actuator, native-image,
 * Hibernate and other library classes, then answers questions about a running ApplicationContext.
 * The reflective handles resolved at class load are reused by the reactive check, the web-server
 * lookup and the actuator path lookup, and a null handle means the feature is treated as absent.
 * Version data comes first from direct version calls, is then merged with entries that
 * FrameworkHelper2 gathers from pom.xml and an external file, and is frozen as an unmodifiable
 * VersionInfo. The same initializer collects Hibernate setting keys. Bean registration, removal
 * and dependency checks act on the context's bean factory, which is cast to
 * BeanDefinitionRegistry.
 */
package net.alsazo.springboot.helper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.AlsazoVersion;
import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.object.ApplicationInfo;
import net.alsazo.springboot.object.BeanInfo;
import net.alsazo.springboot.object.Option;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.VersionInfo;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.web.server.WebServer;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;

/**
 * Framework stage 0 helper.
 */
final class FrameworkHelper0 {

	private FrameworkHelper0() {}
	
	/**
	 * Holds the method name shared by three of the reflective version lookups below.
	 */
	private static class Strings {
		
		// methods
		private static final String METHOD_GET_VERSION 			= "getVersion";
	
	}
	
	/**
	 * Non-null only when the generic reactive context class resolves; isReactive returns false
	 * whenever it is null.
	 */
	private static final Class<?> reactiveGenericClass;
	
	/**
	 * Jakarta is tried first and javax second; when neither resolves this stays null, which also
	 * leaves servletWebServerMethod null.
	 */
	private static final Class<?> servletExceptionClass;
	
	/**
	 * Reflective getWebServer handles; getWebServer picks one by isReactive and passes it to
	 * safeInvokeMethod even when it is null.
	 */
	private static final Method reactiveWebServerMethod;
	private static final Method servletWebServerMethod;
	
	/**
	 * Resolved together with its getBasePath method; getActuatorBasePath does nothing when this
	 * class is missing.
	 */
	private static final Class<?> actuatorEndpointClass;
	private static final Method actuatorBasePathMethod;
	
	/**
	 * Frozen at class load; getVersionInfo hands out this same instance on every call.
	 */
	private static final VersionInfo versionInfo;
	
	private static final boolean IN_NATIVE_IMAGE;
	
	/**
	 * Classes scanned for "hibernate." string constants; the scan runs only when a Hibernate
	 * version was found, and a class that fails to load contributes no keys.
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
	 * Union of the keys found in all hibernateClasses; empty when Hibernate is absent.
	 */
	private static final StringSet hibernateKeys;
	
	static {		
		// servlet exception
		Class<?> servletExceptionClassLocal = ObjectHelper.safeClassOf("jakarta.servlet.ServletException");
		if (servletExceptionClassLocal == null) {
			servletExceptionClassLocal = ObjectHelper.safeClassOf("javax.servlet.ServletException");
		}
		servletExceptionClass = servletExceptionClassLocal;
		
		// reactive generic
		reactiveGenericClass = ObjectHelper.safeClassOf("org.springframework.boot.web.reactive.context.GenericReactiveWebApplicationContext");		
	
		// web server
		reactiveWebServerMethod = ObjectHelper.safeMethodOf(
			"org.springframework.boot.web.reactive.context.ReactiveWebServerApplicationContext", 
			"getWebServer"
		);
		Method servletWebServerMethodLocal = null;
		// Without a servlet exception class the servlet getWebServer method is never looked up, so
		// servlet contexts then report no web server.
		if (servletExceptionClass != null) {
			servletWebServerMethodLocal = ObjectHelper.safeMethodOf(
				"org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext", 
				"getWebServer"
			);
		}	
		servletWebServerMethod = servletWebServerMethodLocal;
		
		actuatorEndpointClass = ObjectHelper.safeClassOf(
			"org.springframework.boot.actuate.endpoint.web.PathMappedEndpoints"
		);
		actuatorBasePathMethod = ObjectHelper.safeMethodOf(
			actuatorEndpointClass, 
			"getBasePath"
		);
		
		// native image
		Object nativeImageValue = ObjectHelper.safeInvokeMethod(
			ObjectHelper.safeMethodOf("org.springframework.core.NativeDetector", "inNativeImage"), 
			null
		);
		// A null result, for example when NativeDetector cannot be found, counts as not running in
		// a native image.
		IN_NATIVE_IMAGE = nativeImageValue != null ? (Boolean)nativeImageValue : Boolean.FALSE;
		
		// version
		String hibernateVersion = (String)ObjectHelper.safeInvokeMethod(
			ObjectHelper.safeMethodOf("org.hibernate.Version", "getVersionString"), 
			null
		);
		String bootVersion = (String)ObjectHelper.safeInvokeMethod(
			ObjectHelper.safeMethodOf("org.springframework.boot.SpringBootVersion", Strings.METHOD_GET_VERSION), 
			null
		);
		String springVersion = (String)ObjectHelper.safeInvokeMethod(
			ObjectHelper.safeMethodOf("org.springframework.core.SpringVersion", Strings.METHOD_GET_VERSION), 
			null
		);
		String javaVersion = System.getProperty("java.version");	
		String alsazoVersion = AlsazoVersion.getVersion();
		String quartzVersion = (String)ObjectHelper.safeInvokeMethod(
			ObjectHelper.safeMethodOf("org.quartz.core.QuartzScheduler", "getVersionMajor"), 
			null
		);
		// Quartz reports major, minor and iteration separately; for example "2", "3" and "2" join
		// into "2.3.2", and any part that comes back null is left out.
		if (quartzVersion != null) {
			String minor = (String)ObjectHelper.safeInvokeMethod(
				ObjectHelper.safeMethodOf("org.quartz.core.QuartzScheduler", "getVersionMinor"), 
				null
			);
			if (minor != null) {
				quartzVersion += "." + minor;
			}
			String iteration = (String)ObjectHelper.safeInvokeMethod(
				ObjectHelper.safeMethodOf("org.quartz.core.QuartzScheduler", "getVersionIteration"), 
				null
			);
			if (iteration != null) {
				quartzVersion += "." + iteration;
			}
		}
		String kafkaVersion = (String)ObjectHelper.safeInvokeMethod(
			ObjectHelper.safeMethodOf("org.apache.kafka.common.utils.AppInfoParser", Strings.METHOD_GET_VERSION), 
			null
		);
		String jedisVersion = (String)ObjectHelper.safeInvokeMethod(
			ObjectHelper.safeMethodOf("redis.clients.jedis.util.JedisMetaInfo", Strings.METHOD_GET_VERSION), 
			null
		);
		
		// Only non-null versions are stored, each under a group key with a display label; these
		// entries win because populateVersions skips any key already present.
		VersionInfo versionInfoLocal = new VersionInfo();
		putVersion(alsazoVersion, versionInfoLocal, "net.alsazo", "Alsazo");
		putVersion(javaVersion, versionInfoLocal, "java", "Java");
		putVersion(springVersion, versionInfoLocal, "org.springframework", "Spring Framework");
		putVersion(bootVersion, versionInfoLocal, "org.springframework.boot", "Spring Boot");
		putVersion(hibernateVersion, versionInfoLocal, "org.hibernate.orm", "Hibernate");
		putVersion(jedisVersion, versionInfoLocal, "redis.clients", "Jedis");
		putVersion(quartzVersion, versionInfoLocal, "org.quartz-scheduler", "Quartz");
		putVersion(kafkaVersion, versionInfoLocal, "org.apache.kafka", "Kafka");
		
		// Each source is guarded on its own, so a missing class or a parse failure in one leaves
		// the others and class loading unaffected; pom entries are read first, and an external
		// entry for the same group and artifact replaces them.
		Map<String, StringMap> mapVersions = new LinkedHashMap<>();
		try {
			FrameworkHelper2.versionsFromPomXml(mapVersions);
		} catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | Exception e) {}
		
		try {
			FrameworkHelper2.versionsFromExternal(mapVersions);
		} catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | Exception e) {}
	
		try {
			FrameworkHelper2.populateVersions(versionInfoLocal, mapVersions);
		} catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | Exception e) {}
		// The merged map is needed only to fill versionInfoLocal.
		mapVersions.clear();
		
		versionInfo = VersionInfo.unmodifiable(versionInfoLocal);
		
		// entity
		StringSet hibernateKeysAll = new StringSet();
		// Without a Hibernate version no setting classes are loaded and the key set stays empty.
		if (hibernateVersion != null) {
			for (String classname : hibernateClasses) {
				StringSet keys = getHibernateKeys0(classname);
				hibernateKeysAll.addAll(keys);
			}
		}
		hibernateKeys = hibernateKeysAll;
	}
	
	/**
	 * Adds the version under key only when it is non-null, so an absent library leaves no entry at
	 * all.
	 */
	private static void putVersion(String version, VersionInfo versionInfoLocal, String key, String label) {
		ObjectHelper.runIf(
			null != version, 
			() -> versionInfoLocal.put(key, Option.of(version, label))
		);
	}
		
	/*
	 * Check virtual thread enabled 
	 */
	static boolean isVirtualThreadEnabled(ApplicationContext applicationContext) {
		Environment environment = applicationContext.getEnvironment();
		// The property must be explicitly true and ThreadHelper must report support; a missing
		// property reads as null and gives false.
		return Boolean.TRUE.equals(environment.getProperty("spring.threads.virtual.enabled", Boolean.class)) && 
			   ThreadHelper.isVirtualThreadSupported();
	}
	
	/*
	 * Check reactive
	 */
	static boolean isReactive(ApplicationContext applicationContext) {
		// Uses a subclass check, so any context that extends the generic reactive context counts
		// as reactive.
		return reactiveGenericClass != null && 
			   reactiveGenericClass.isAssignableFrom(applicationContext.getClass());
	}
	
	/*
	 * Get web server
	 */
	static WebServer getWebServer(ApplicationContext applicationContext) {
		WebServer webServer;
		// Every non-reactive context takes the servlet handle, including contexts with no web
		// server; a null result is returned unchanged.
		if (isReactive(applicationContext)) {
			webServer = (WebServer)ObjectHelper.safeInvokeMethod(reactiveWebServerMethod, applicationContext);
		} else {
			webServer = (WebServer)ObjectHelper.safeInvokeMethod(servletWebServerMethod, applicationContext);
		}
		return webServer;
	}
	
	/*
	 * Get server port
	 */
	static int getPort(ApplicationContext applicationContext) {
		WebServer webServer = getWebServer(applicationContext);
		// -1 stands for no web server.
		return webServer != null ? webServer.getPort() : -1;
	}
	
	/*
	 * Get in native image
	 */
	static boolean inNativeImage() {
		return IN_NATIVE_IMAGE;
	}
	
	/*
	 * Get application info
	 */
	static ApplicationInfo getApplicationInfo(ApplicationContext applicationContext) {
		Boolean virtualThread = isVirtualThreadEnabled(applicationContext);		
		ApplicationInfo info = new ApplicationInfo()
		.setApplicationName(applicationContext.getApplicationName())
		.setBeanCount(applicationContext.getBeanDefinitionCount())
		.setDisplayName(applicationContext.getDisplayName())
		.setId(applicationContext.getId())
		.setInNativeImage(IN_NATIVE_IMAGE)
		.setVirtualThread(virtualThread)
		.setReactive(isReactive(applicationContext))
		.setStartupTime(applicationContext.getStartupDate());	
		// Server classname and port are filled in only when a web server exists and are otherwise
		// left unset.
		WebServer webServer = getWebServer(applicationContext);
		if (webServer != null) {
			info.setServerClassname(webServer.getClass().getName());
			info.setServerPort(webServer.getPort());
		}
		return ApplicationInfo.unmodifiable(info);
	}
	
	/*
	 * Get versions
	 */	
	static VersionInfo getVersionInfo() {
		return versionInfo;
	}
	
	/*
	 * Get beans
	 */
	static List<BeanInfo> getBeanInfos(ApplicationContext applicationContext) {
		List<BeanInfo> infos = new ArrayList<>();
		String[] beanNames = applicationContext.getBeanDefinitionNames();
		for (String name : beanNames) {
			Object bean;
			try {
				// Beans whose lookup or creation throws are skipped, so the list can be shorter
				// than getBeanDefinitionNames.
				bean = applicationContext.getBean(name);
			} catch (Exception e) {
				continue;
			}
			
			BeanInfo info = new BeanInfo()
			.setBeanName(name)
			.setClassName(bean.getClass().getName())
			.setIsProxy(Proxy.isProxyClass(bean.getClass()))
			.setIsReconfigure(ObjectHelper.isInstance(BeanConfigure.class, bean))
			.setIsReloadable(ObjectHelper.isInstance(BeanReload.class, bean));
			infos.add(BeanInfo.unmodifiable(info));						
		}
		return Collections.unmodifiableList(infos);
	}
	
	static StringSet getHibernateKeys() {
		return hibernateKeys;
	}
	
	/**
	 * Reads every static final field of the class, turns its value into a string and keeps those
	 * starting with "hibernate."; a constant "hibernate.show_sql" is kept, while one starting with
	 * "jakarta." is dropped. Because the catch surrounds the whole loop, a failure partway through
	 * returns the keys gathered so far.
	 */
	private static StringSet getHibernateKeys0(String classname) {
		StringSet keys = new StringSet();
		try {
			Class<?> clazz = ObjectHelper.classOf(classname);
			for (Field field : clazz.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) && 
					Modifier.isFinal(modifiers)) {
					// Access is opened so that non-public constants can be read; get(null) works
					// because only static fields reach this point.
					ObjectHelper.setAccessible(field, true);
					String key = String.valueOf(field.get(null));
					if (key.startsWith("hibernate.")) {
						keys.add(key);
					}
				}
			}
		} catch (NoClassDefFoundError | Exception e) {}
		return keys;
	}
	
	static String getActuatorBasePath(ApplicationContext applicationContext) {
		// Yields the actuator base path, or null when the bean lookup or the reflective call
		// throws, for example when no PathMappedEndpoints bean is defined.
		return ObjectHelper.callIf(
			actuatorEndpointClass != null, 
			() -> {
				try {
					Object bean = applicationContext.getBean(actuatorEndpointClass);
					return (String) actuatorBasePathMethod.invoke(bean);
				} catch (NoClassDefFoundError | NoSuchMethodError | Exception e) {
					return null;
				}
			}	
		);
	}
	
	static void registerBean(
		ApplicationContext applicationContext, 
		Class<?> type, 
		String name, 
		Object instance
	) 
	throws Exception {
		// The instance is checked against type before registration; it must be non-null, since its
		// class is read for the message argument before the check decides.
		ErrorHelper.throwIf(
			!type.isInstance(instance),
			"Invalid instance type, type: {}, instance: {}",
			type,
			instance.getClass()
		);
		// Requires the context's autowire-capable bean factory to implement
		// BeanDefinitionRegistry; otherwise the cast throws ClassCastException.
		BeanDefinitionRegistry registry = (BeanDefinitionRegistry)applicationContext.getAutowireCapableBeanFactory();
		GenericBeanDefinition beanDefinition = new GenericBeanDefinition();
		beanDefinition.setBeanClass(type);
		// The supplier always hands back the given object, so the container uses that instance
		// instead of constructing type.
		beanDefinition.setInstanceSupplier(() -> instance);
		registry.registerBeanDefinition(name, beanDefinition);
	}
	
	static void removeBean(
		ApplicationContext applicationContext, 
		String name
	) 
	throws Exception {
		BeanDefinitionRegistry registry = (BeanDefinitionRegistry)applicationContext.getAutowireCapableBeanFactory();
		// Spring's removeBeanDefinition throws NoSuchBeanDefinitionException when no definition
		// has this name.
		registry.removeBeanDefinition(name);
	}
	
	/**
	 * A null type is skipped; zero or one matching bean passes, and two or more throw with the
	 * matching beans listed in the message.
	 */
	private static void checkDependency(ApplicationContext applicationContext, Class<?> type) {
		if (type != null) {
			Map<String, ?> beans = applicationContext.getBeansOfType(type);
			ErrorHelper.throwIf(
				beans.size() > 1,
				"Bean '{}' found more than 1 bean: {}",
				type.getName(), beans
			);
		}
	}
	
	static void checkDependencies(ApplicationContext applicationContext) {
		Class<?> filterClass;
		boolean filterFound = false;
		// Reactive contexts need a bean of the WebFlux filter type; servlet contexts need a filter
		// registration bean whose getFilter result is an instance of the WebMvc filter type.
		if (isReactive(applicationContext)) {
			filterClass = ObjectHelper.safeClassOf("net.alsazo.springboot.filter.WebFluxRequestFilter");
			if (filterClass != null) {
				filterFound = !applicationContext.getBeansOfType(filterClass).isEmpty();
			}
		} else {
			filterClass = ObjectHelper.safeClassOf("net.alsazo.springboot.filter.WebMvcRequestFilter");
			if (filterClass != null) {
				Class<?> servletBeanFilter = ObjectHelper.safeClassOf("org.springframework.boot.web.servlet.AbstractFilterRegistrationBean");
				Method servletFilterMethod = ObjectHelper.safeMethodOf(servletBeanFilter, "getFilter");
				Map<String, ?> beans = applicationContext.getBeansOfType(servletBeanFilter);
				
				loop_filters:
				for (Object bean : beans.values()) {
					Object filter = ObjectHelper.safeInvokeMethod(servletFilterMethod, bean);
					if (filter != null && filterClass.isAssignableFrom(filter.getClass())) {
						filterFound = true;
						// The scan stops at the first matching registration.
						break loop_filters;
					}
				}	
			}
		}
		// This also throws when the filter class itself cannot be resolved, because filterFound
		// then stays false.
		ErrorHelper.throwIf(!filterFound, "Unregistered filter: {}", filterClass);
				
		// Each of these components must be unique in the context; a class that does not resolve is
		// skipped by checkDependency.
		checkDependency(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.entity.EntityTrxManager"));
		checkDependency(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.admin.AdminHandler"));
		checkDependency(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.api.ApiHandler"));
		checkDependency(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.api.ApiService"));
		checkDependency(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.crud.CrudHandler"));
	}
	
}
