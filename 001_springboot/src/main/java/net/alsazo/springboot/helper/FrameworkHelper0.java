/*
 * Probes the classpath once, when the class initializes, for optional Spring Boot web, Actuator,
 * native-image and third-party library classes, and caches the resolved classes, methods and
 * version strings in static finals. Later calls combine those caches with a given
 * ApplicationContext to tell reactive from servlet mode, fetch the embedded WebServer and its
 * port, and build application, version and bean summaries. A second static block gathers Hibernate
 * setting keys and relies on HIBERNATE_VERSION already being set, because static initializers run
 * in source order. The class also registers and removes bean definitions at runtime, and it
 * asserts that the request filter is registered and that certain service types have at most one
 * bean.
 */
package net.alsazo.springboot.helper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.AlsazoVersion;
import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.object.ApplicationInfo;
import net.alsazo.springboot.object.BeanInfo;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.VersionInfo;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.web.server.WebServer;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

final class FrameworkHelper0 {
	
	/**
	 * Holds the reflective getter name shared by the Spring Boot, Spring Framework, Kafka and
	 * Jedis version lookups.
	 */
	private static class Strings {
		private static final String METHOD_GET_VERSION = "getVersion";
	}
	
	private FrameworkHelper0() {}
	/*
	 * Reactive generic application context class
	 */
	private static final Class<?> reactiveGenericClass;
	/*
	 * Servlet exception class
	 */
	private static final Class<?> servletExceptionClass;
	/*
	 * Method getWebServer dalam kelas ReactiveWebServerApplicationContext
	 */
	private static final Method reactiveWebServerMethod;
	/*
	 * Method getWebServer dalam kelas ServletWebServerApplicationContext
	 */
	private static final Method servletWebServerMethod;
	/*
	 * Actuator endpoint class
	 */
	private static final Class<?> actuatorEndpointClass;
	/*
	 * Method getBasePath dalam kelas PathMappedEndpoints
	 */
	private static final Method actuatorBasePathMethod;
	/*
	 * Apakah dijalankan dalam GraalVM Native Image atau tidak
	 */
	private static final Boolean IN_NATIVE_IMAGE;
	/*
	 * Versi Hibernate
	 */
	private static final String HIBERNATE_VERSION;
	/*
	 * Versi Boot
	 */
	private static final String BOOT_VERSION;
	/*
	 * Versi Framework
	 */
	private static final String SPRING_VERSION;
	/*
	 * Versi Java
	 */
	private static final String JAVA_VERSION;
	/*
	 * Versi Alsazo
	 */
	private static final String ALSAZO_VERSION;
	/*
	 * Versi Quartz
	 */
	private static final String QUARTZ_VERSION;
	/*
	 * Versi Kafka
	 */
	private static final String KAFKA_VERSION;
	/*
	 * Versi Jedis
	 */
	private static final String JEDIS_VERSION;
	
	static {
		// Tries the jakarta package first and falls back to javax, so either servlet API
		// generation is accepted. The code treats a null result as neither being present.
		Class<?> servletClass = ObjectHelper.safeClassOf("jakarta.servlet.ServletException");
		if (servletClass == null) {
			servletClass = ObjectHelper.safeClassOf("javax.servlet.ServletException");
		}
		servletExceptionClass = servletClass;
		
		reactiveGenericClass = ObjectHelper.safeClassOf("org.springframework.boot.web.reactive.context.GenericReactiveWebApplicationContext");
		
		
		reactiveWebServerMethod = ObjectHelper.safeMethodOf(
			"org.springframework.boot.web.reactive.context.ReactiveWebServerApplicationContext", 
			"getWebServer"
		);
		// The servlet getWebServer method is looked up only when a servlet exception class was
		// found, so without a servlet API this field stays null.
		servletWebServerMethod = (servletExceptionClass == null) ? null : ObjectHelper.safeMethodOf(
			"org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext", 
			"getWebServer"
		);
		
		actuatorEndpointClass = ObjectHelper.safeClassOf(
			"org.springframework.boot.actuate.endpoint.web.PathMappedEndpoints"
		);
		// May be called with a null class when Actuator is absent. getActuatorBasePath checks
		// actuatorEndpointClass before it uses this method.
		actuatorBasePathMethod = ObjectHelper.safeMethodOf(actuatorEndpointClass, "getBasePath");
		
		// Invokes a static method with a null target. A null result makes IN_NATIVE_IMAGE default
		// to FALSE rather than stay null.
		Object inNativeImageResult = ObjectHelper.safeInvokeMethod(
			null,
			ObjectHelper.safeMethodOf("org.springframework.core.NativeDetector", "inNativeImage")
		);
		IN_NATIVE_IMAGE = (inNativeImageResult != null) ? (Boolean)inNativeImageResult : Boolean.FALSE;
		// Each version is whatever the static getter returns and may be null. A null
		// HIBERNATE_VERSION also makes the later static block skip collecting keys.
		HIBERNATE_VERSION = (String)ObjectHelper.safeInvokeMethod(
			null, 
			ObjectHelper.safeMethodOf("org.hibernate.Version", "getVersionString")
		);
		BOOT_VERSION = (String)ObjectHelper.safeInvokeMethod(
			null, 
			ObjectHelper.safeMethodOf("org.springframework.boot.SpringBootVersion", Strings.METHOD_GET_VERSION)
		);
		SPRING_VERSION = (String)ObjectHelper.safeInvokeMethod(
			null, 
			ObjectHelper.safeMethodOf("org.springframework.core.SpringVersion", Strings.METHOD_GET_VERSION)
		);
		JAVA_VERSION = System.getProperty("java.version");
		ALSAZO_VERSION = AlsazoVersion.getVersion();
		String quartzClassname = "org.quartz.core.QuartzScheduler";
		// Quartz exposes its version in parts. Minor and iteration are appended with dots only
		// when they are non-null, so parts "2", "3" and "2" give "2.3.2", and a null major leaves
		// QUARTZ_VERSION null.
		String quartzVersion = (String)ObjectHelper.safeInvokeMethod(
			null, 
			ObjectHelper.safeMethodOf(quartzClassname, "getVersionMajor")
		);
		if (quartzVersion != null) {
			String minor = (String)ObjectHelper.safeInvokeMethod(
				null, 
				ObjectHelper.safeMethodOf(quartzClassname, "getVersionMinor")
			);
			if (minor != null) {
				quartzVersion += "." + minor;
			}
			String iteration = (String)ObjectHelper.safeInvokeMethod(
				null, 
				ObjectHelper.safeMethodOf(quartzClassname, "getVersionIteration")
			);
			if (iteration != null) {
				quartzVersion += "." + iteration;
			}
		}
		QUARTZ_VERSION = quartzVersion;
		KAFKA_VERSION = (String)ObjectHelper.safeInvokeMethod(
			null, 
			ObjectHelper.safeMethodOf("org.apache.kafka.common.utils.AppInfoParser", Strings.METHOD_GET_VERSION)
		);
		JEDIS_VERSION = (String)ObjectHelper.safeInvokeMethod(
			null, 
			ObjectHelper.safeMethodOf("redis.clients.jedis.util.JedisMetaInfo", Strings.METHOD_GET_VERSION)
		);
	}
	
	/**
	 * Apakah aplikasi ini yang berjalan secara reactive (webflux)
	 * 
	 * @param applicationContext ApplicationContext
	 * @return Boolean value
	 * 
	 */
	static boolean isReactive(ApplicationContext applicationContext) {
		// True only when the context's class is, or extends, the reactive generic context class.
		// When that class is absent from the classpath, every context counts as servlet-based.
		return (reactiveGenericClass != null && reactiveGenericClass.isAssignableFrom(applicationContext.getClass()));
	}
	
	/**
	 * Mengambil WebServer dari ApplicationContext
	 * 
	 * @param applicationContext ApplicationContext
	 * 
	 * @return WebServer dari ApplicationContext
	 * 
	 */
	static WebServer getWebServer(ApplicationContext applicationContext) {
		WebServer webServer;
		// Chooses the reflective getWebServer that matches the context kind. Either method may be
		// null when its web stack is missing, and callers treat a null result as meaning there is
		// no web server.
		if (isReactive(applicationContext)) {
			webServer = (WebServer)ObjectHelper.safeInvokeMethod(applicationContext, reactiveWebServerMethod);
		} else {
			webServer = (WebServer)ObjectHelper.safeInvokeMethod(applicationContext, servletWebServerMethod);
		}
		return webServer;
	}
	
	/**
	 * Mengambil port dari WebServer ApplicationContext
	 * 
	 * @param applicationContext ApplicationContext
	 * @return Port
	 * 
	 */
	static int getPort(ApplicationContext applicationContext) {
		WebServer webServer = getWebServer(applicationContext);
		// -1 signals that no WebServer was returned.
		return (webServer != null) ? webServer.getPort() : -1;
	}
	
	/**
	 * Apakah aplikasi dijalankan dalam native image atau tidak 
	 * 
	 * @return Boolean
	 * 
	 */
	static Boolean inNativeImage() {
		return IN_NATIVE_IMAGE;
	}

	/**
	 * Mengambil detail info aplikasi
	 * 
	 * @param applicationContext ApplicationContext
	 * @return Detail info aplikasi
	 * 
	 */
	static ApplicationInfo getApplicationInfo(ApplicationContext applicationContext) {
		// Mixes live context values with the cached native-image flag and the reactive check.
		ApplicationInfo info = new ApplicationInfo();
		info.setApplicationName(applicationContext.getApplicationName());
		info.setBeanCount(applicationContext.getBeanDefinitionCount());
		info.setDisplayName(applicationContext.getDisplayName());
		info.setId(applicationContext.getId());
		info.setInNativeImage(IN_NATIVE_IMAGE);
		info.setStartupDate(applicationContext.getStartupDate());
		info.setReactive(isReactive(applicationContext));
		// When no WebServer is returned, the server class name and port are left unset on the info
		// object.
		WebServer webServer = getWebServer(applicationContext);
		if (webServer != null) {
			info.setServerClassname(webServer.getClass().getName());
			info.setServerPort(webServer.getPort());
		}
		return info;
	}
	
	/**
	 * Mengambil detail info versi-versi yang dibutuhkan
	 * 
	 * @return Detail info versi-versi
	 * 
	 */
	static VersionInfo getVersionInfo() {
		// Copies the version strings cached at class initialization, so a library that was absent
		// then stays null here.
		VersionInfo info = new VersionInfo();
		info.setHibernate(HIBERNATE_VERSION);
		info.setAlsazo(ALSAZO_VERSION);
		info.setJava(JAVA_VERSION);
		info.setJedis(JEDIS_VERSION);
		info.setKafka(KAFKA_VERSION);
		info.setQuartz(QUARTZ_VERSION);
		info.setSpringBoot(BOOT_VERSION);
		info.setSpringFramework(SPRING_VERSION);
		return info;
	}
	
	/**
	 * Mengambil info bean-bean dalam ApplicationContext
	 * 
	 * @param applicationContext ApplicationContext
	 * @return List detail info bean-bean
	 * 
	 */
	static List<BeanInfo> getBeanInfos(ApplicationContext applicationContext) {
		List<BeanInfo> infos = new ArrayList<>();
		for (String name : applicationContext.getBeanDefinitionNames()) {
			Object bean;
			try {
				// Calling getBean can create lazy or prototype beans as a side effect. Names whose
				// bean cannot be obtained are skipped, so the list can be shorter than
				// getBeanDefinitionCount.
				bean = applicationContext.getBean(name);
			} catch (Exception x) {
				continue;
			}
			BeanInfo info = new BeanInfo();
			info.setBeanName(name);
			info.setClassName(bean.getClass().getName());
			// Proxy.isProxyClass detects only JDK dynamic proxies, not subclass-based proxies.
			info.setIsProxy(Proxy.isProxyClass(bean.getClass()));
			info.setIsReconfigure(ObjectHelper.isInstance(BeanConfigure.class, bean));
			info.setIsReloadable(ObjectHelper.isInstance(BeanReload.class, bean));
			infos.add(info);
		}
		return infos;
	}
	
	
	/**
	 * Lists the classes whose static final constants are scanned for Hibernate setting keys. A
	 * class that cannot be loaded contributes nothing and does not stop the scan of the others.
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
	 * Holds the union of the keys from every scanned class. The static block below fills it once,
	 * before any call to getHibernateKeys.
	 */
	private static final StringSet hibernateKeys;
	static {
		StringSet allKeys = new StringSet();
		// Without Hibernate no class is scanned and the set stays empty.
		if (HIBERNATE_VERSION != null) {
			for (String classname : hibernateClasses) {
				StringSet keys = getHibernateKeys0(classname);
				allKeys.addAll(keys);
			}
		}
		hibernateKeys = allKeys;
	}
	
	/**
	 * Returns the shared cached instance itself, not a copy, so every caller sees the same set.
	 */
	static StringSet getHibernateKeys() {
		return hibernateKeys;
	}
	
	private static StringSet getHibernateKeys0(String classname) {
		StringSet keys = new StringSet();
		try {
			Class<?> clazz = ObjectHelper.classOf(classname);
			for (Field field : clazz.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Reads only static final fields, through field.get(null). Of those, only values
				// whose string form starts with "hibernate." are kept; a null constant becomes
				// "null" and is filtered out.
				if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
					ObjectHelper.setAccessible(field, true);
					String key = String.valueOf(field.get(null));
					if (key.startsWith("hibernate.")) {
						keys.add(key);
					}
				}
			}
		} catch (NoClassDefFoundError | Exception ex) {
			
		}
		// A missing class, an Error such as NoClassDefFoundError, or a failed field read ends this
		// class's scan early. Whatever keys were gathered before the failure are returned.
		return keys;
	}
	
	/**
	 * Mengambil base path untuk Actuator endpoint
	 * 
	 * @param applicationContext ApplicationContext
	 * @return Base path
	 * 
	 */
	static String getActuatorBasePath(ApplicationContext applicationContext) {
		// The lambda runs only when the PathMappedEndpoints class is present. A missing bean, a
		// missing method or a failed invoke yields null instead of an exception.
		return ObjectHelper.callIf(actuatorEndpointClass != null, () -> {
			try {
				Object bean = applicationContext.getBean(actuatorEndpointClass);
				return (String)actuatorBasePathMethod.invoke(bean);
			} catch (NoClassDefFoundError|NoSuchMethodError|Exception ex) {
				return null;
			}
		});	
	}
	
	/**
	 * Mendaftarkan bean baru
	 * 
	 * @param applicationContext ApplicationContext
	 * @param type Interface class untuk bean
	 * @param name Nama bean
	 * @param instance Object instance
	 * @throws Exception Error
	 */
	static void registerBean(ApplicationContext applicationContext, Class<?> type, String name, Object instance) throws Exception {
		// Rejects an instance that is not assignable to type before the registry is touched. The
		// message arguments are evaluated first, so instance.getClass() is called even when the
		// check passes.
		ErrorHelper.throwIf(!type.isInstance(instance), "Invalid instance type, type: {}, instance: {}", type, instance.getClass());
		// The autowire-capable factory is cast to BeanDefinitionRegistry. A factory that does not
		// implement that interface makes this cast throw ClassCastException.
		BeanDefinitionRegistry registry = (BeanDefinitionRegistry)applicationContext.getAutowireCapableBeanFactory();
		GenericBeanDefinition beanDefinition = new GenericBeanDefinition();
		beanDefinition.setBeanClass(type);
		// The supplier hands back the given instance instead of letting Spring construct one.
		// Because the bean class is the declared type, lookups by that type match this bean.
		beanDefinition.setInstanceSupplier(() -> instance);
		registry.registerBeanDefinition(name, beanDefinition);
	}
	
	/**
	 * Menghapus bean yang sudah terdaftarkan
	 * 
	 * @param applicationContext ApplicationContext
	 * @param name Nama bean
	 * @throws Exception Error
	 */
	static void removeBean(ApplicationContext applicationContext, String name) throws Exception {
		BeanDefinitionRegistry registry = (BeanDefinitionRegistry)applicationContext.getAutowireCapableBeanFactory();
		// For a name that has no definition, Spring throws NoSuchBeanDefinitionException.
		registry.removeBeanDefinition(name);
	}
	
	private static void checkDependency(ApplicationContext applicationContext, Class<?> type) {
		// A null type means the class could not be loaded, so there is nothing to check.
		if (type == null) return;
		Map<String, ?> beans = applicationContext.getBeansOfType(type);
		// Zero or one bean passes. Two or more make Assert.isTrue throw IllegalArgumentException
		// with the matching beans listed.
		Assert.isTrue(beans.size() < 2, String.format("Bean '%s' found more than 1 bean: %s", type.getName(), beans));
	}
	
	static void checkDependencies(ApplicationContext applicationContext) {
		// RequestFilter harus registered
		boolean filterFound = false;
		Class<?> filterClass = null;
		// In reactive mode the WebFlux filter itself must exist as a bean.
		if (isReactive(applicationContext)) {
			filterClass = ObjectHelper.safeClassOf("net.alsazo.springboot.filter.WebFluxRequestFilter");
			filterFound = (filterClass != null) && !applicationContext.getBeansOfType(filterClass).isEmpty(); 
		} else {
			filterClass = ObjectHelper.safeClassOf("net.alsazo.springboot.filter.WebMvcRequestFilter");
			if (filterClass != null) {
				// In servlet mode the filter is looked for inside filter registration beans. Each
				// registration's getFilter result is tested against the filter class, and the loop
				// stops at the first match.
				Class<?> servletBeanFilter = ObjectHelper.safeClassOf(
					"org.springframework.boot.web.servlet.AbstractFilterRegistrationBean"		
				);
				Method servletFilterMethod = ObjectHelper.safeMethodOf(servletBeanFilter, "getFilter");
				Map<String, ?> beans = applicationContext.getBeansOfType(servletBeanFilter);
				for (Object bean : beans.values()) {
					Object filter = ObjectHelper.safeInvokeMethod(bean, servletFilterMethod);
					if ((filter != null) && filterClass.isAssignableFrom(filter.getClass())) {
						filterFound = true;
						break;
					}
				}
			}
		}
		// Fails when the filter class is missing or no matching registration was found. When the
		// class could not be loaded, the message shows "null".
		Assert.isTrue(filterFound, "Unregistered filter: " + filterClass);
		// Dependency bean tidak boleh lebih dari 1 per interface class
		checkDependency(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.entity.EntityTrxManager"));
		checkDependency(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.admin.AdminHandler"));
		checkDependency(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.api.ApiHandler"));
		checkDependency(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.api.ApiService"));
		checkDependency(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.crud.CrudHandler"));
	}
	
}
