package net.alsazo.springboot.helper;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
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
import net.alsazo.springboot.object.VersionInfo;

import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.web.server.WebServer;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.core.env.Environment;

/**
 * Static helpers over a Spring ApplicationContext. Optional libraries are looked up by name once,
 * at class load, so that a missing library leaves a field null instead of failing.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
final class FrameworkHelper0 { 
	
	private static class Strings {
		private static final String METHOD_GET_VERSION	= "getVersion";
	}
	
	// Each lookup field below stays null when its class or method is not on the classpath. Callers
	// check for null before using it.
	private static final Class<?> reactiveGenericClass;
	private static final Class<?> servletExceptionClass;
	private static final Method reactiveWebServerMethod;
	private static final Method servletWebServerMethod;
	private static final Class<?> actuatorEndpointClass;
	private static final Method actuatorBasePathMethod;
	private static final VersionInfo versionInfo;
	private static final boolean IN_NATIVE_IMAGE;
	
	static {
		// The jakarta package is tried first and javax second. With neither present the servlet
		// web server method is never looked up.
		Class<?> clazz = ObjectHelper.safeClassOf("jakarta.servlet.ServletException");
		if (null == clazz) {
			clazz = ObjectHelper.safeClassOf("javax.servlet.ServletException");
		}
		servletExceptionClass = clazz;
		
		reactiveGenericClass = ObjectHelper.safeClassOf("org.springframework.boot.web.reactive.context.GenericReactiveWebApplicationContext");
		reactiveWebServerMethod = ObjectHelper.safeMethodOf("org.springframework.boot.web.reactive.context.ReactiveWebServerApplicationContext", "getWebServer");
		Method method = null;
		if (null != servletExceptionClass) {
			method = ObjectHelper.safeMethodOf("org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext", "getWebServer");
		}
		servletWebServerMethod = method;
		
		actuatorEndpointClass = ObjectHelper.safeClassOf("org.springframework.boot.actuate.endpoint.web.PathMappedEndpoints");
		actuatorBasePathMethod = ObjectHelper.safeMethodOf(actuatorEndpointClass, "getBasePath");
				
		method = ObjectHelper.safeMethodOf("org.springframework.core.NativeDetector", "inNativeImage");
		Object result = ObjectHelper.safeInvokeMethod(method, null);
		// Without NativeDetector the result is null, and the flag is false.
		IN_NATIVE_IMAGE = null != result ? (Boolean) result : Boolean.FALSE;
		
		String hibernateVersion 	= (String) ObjectHelper.safeInvokeMethod(ObjectHelper.safeMethodOf("org.hibernate.Version", "getVersionString"), null);
		String springBootVersion 	= (String) ObjectHelper.safeInvokeMethod(ObjectHelper.safeMethodOf("org.springframework.boot.SpringBootVersion", Strings.METHOD_GET_VERSION), null);
		String springVersion 		= (String) ObjectHelper.safeInvokeMethod(ObjectHelper.safeMethodOf("org.springframework.core.SpringVersion", Strings.METHOD_GET_VERSION), null);
		String javaVersion			= System.getProperty("java.version");
		String alsazoVersion		= AlsazoVersion.getVersion();
		
		// The version is built as major, then ".minor", then ".iteration", appending each part
		// only if present (e.g. "2" + ".3" + ".2" gives "2.3.2"). When the major part is missing,
		// Quartz gets no entry at all.
		String clzName		= "org.quartz.core.QuartzScheduler";
		String quartzVersion 	= (String) ObjectHelper.safeInvokeMethod(ObjectHelper.safeMethodOf(clzName, "getVersionMajor"), null);
		if (null != quartzVersion) {
			String minor	= (String) ObjectHelper.safeInvokeMethod(ObjectHelper.safeMethodOf(clzName, "getVersionMinor"), null);
			if (null != minor) {
				quartzVersion += "." + minor;
			}
			String iteration	= (String) ObjectHelper.safeInvokeMethod(ObjectHelper.safeMethodOf(clzName, "getVersionIteration"), null);
			if (null != iteration) {
				quartzVersion += "." + iteration;
			}
		}
		
		String kafkaVersion 	= (String) ObjectHelper.safeInvokeMethod(ObjectHelper.safeMethodOf("org.apache.kafka.common.utils.AppInfoParser", Strings.METHOD_GET_VERSION), null);
		String jedisVersion 	= (String) ObjectHelper.safeInvokeMethod(ObjectHelper.safeMethodOf("redis.clients.jedis.util.JedisMetaInfo", Strings.METHOD_GET_VERSION), null);
		
		// Entries keep this insertion order, and the lookups above add any that are found.
		VersionInfo info = new VersionInfo();
		putVersion(alsazoVersion, 	info, "net.alsazo", 		"Alsazo");
		
		putVersion(javaVersion, 	info, "java", 				"Java");
		putVersion(springVersion, 	info, "org.springframework","Spring Framework");
		putVersion(springBootVersion, info, "org.springframework.boot", "Spring Boot");
		putVersion(hibernateVersion, info, "org.hibernate.orm", "Hibernate");
		
		putVersion(jedisVersion, 	info, "redis.clients", 		"Jedis");
		putVersion(quartzVersion, 	info, "org.quartz-scheduler", "Quartz");
		putVersion(kafkaVersion, 	info, "org.apache.kafka", 	"Kafka");
			
		// Each step is guarded on its own, and linkage errors are caught too. A throw here would
		// fail class initialization and make every method of this class unusable. A failing step
		// only loses its own versions.
		Map<String, StringMap> mapVersions = new LinkedHashMap<>(); 
		try {
			FrameworkHelper2.versionsFromPomXml(mapVersions);
		} catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | Exception x) {}
		try {
			FrameworkHelper2.versionsFromExternal(mapVersions);
		} catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | Exception x) {}
		try {
			FrameworkHelper2.populateVersions(info, mapVersions); 
		} catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | Exception x) {}
		// The scratch map is only needed while populating. The published VersionInfo is
		// unmodifiable.
		mapVersions.clear();
		versionInfo = VersionInfo.unmodifiable(info);
	}
	
	private FrameworkHelper0() {}
	
	// A null version adds no entry.
	private static void putVersion(String version, VersionInfo info, String id, String name) {
		ObjectHelper.runIf(null != version, () -> info.put(id,  Option.of(version, name)));
	}
	
	static boolean isVirtualThreadEnabled(ApplicationContext applicationContext) {
		Environment environment = applicationContext.getEnvironment();
		// True only when the property is explicitly true and the runtime supports virtual threads.
		// An absent property counts as false.
		return Boolean.TRUE.equals(environment.getProperty("spring.threads.virtual.enabled", Boolean.class)) && ThreadHelper.isVirtualThreadSupported();
	}
	
	static boolean isReactive(ApplicationContext applicationContext) {
		// False whenever the reactive context class is absent.
		return null != reactiveGenericClass && reactiveGenericClass.isAssignableFrom(applicationContext.getClass());
	}
		
	// Reactive and servlet contexts expose the server through different classes, so the method is
	// picked by context type.
	static WebServer getWebServer(ApplicationContext applicationContext) {
		WebServer webServer;
		if (isReactive(applicationContext)) {
			webServer = (WebServer) ObjectHelper.safeInvokeMethod(reactiveWebServerMethod, applicationContext);
		} else {
			webServer = (WebServer) ObjectHelper.safeInvokeMethod(servletWebServerMethod, applicationContext);	
		}
		return webServer;
	}
	
	static int getPort(ApplicationContext applicationContext) {
		WebServer webServer = getWebServer(applicationContext);
		// Returns -1 when no web server is available, for example in a non-web context.
		return null != webServer ? webServer.getPort() : -1;
	}
	
	static boolean inNativeImage() {
		return IN_NATIVE_IMAGE;
	}
	
	static ApplicationInfo getApplicationInfo(ApplicationContext applicationContext) {
		Boolean virtualThread 	= isVirtualThreadEnabled(applicationContext);
		ApplicationInfo info 	= new ApplicationInfo()
			.setApplicationName(applicationContext.getApplicationName())
			.setBeanCount(applicationContext.getBeanDefinitionCount())
			.setDisplayName(applicationContext.getDisplayName())
			.setId(applicationContext.getId())
			.setInNativeImage(IN_NATIVE_IMAGE)
			.setVirtualThread(virtualThread)
			.setReactive(isReactive(applicationContext))
			.setStartupTime(applicationContext.getStartupDate());
		WebServer webServer = getWebServer(applicationContext);
		if (null != webServer) {
			info
				.setServerClassname(webServer.getClass().getName())
				.setServerPort(webServer.getPort());
		}
		return ApplicationInfo.unmodifiable(info);
	}
	
	static VersionInfo getVersionInfo() {
		return versionInfo;
	}
	
	// Calls getBean for every definition name, so lazy singletons not yet created are instantiated
	// here.
	static List<BeanInfo> getBeanInfos(ApplicationContext applicationContext) {
		List<BeanInfo> list = new ArrayList<>();
		String[] beanDefinitionNames = applicationContext.getBeanDefinitionNames();
		for (String beanDefinitionName: beanDefinitionNames) {
			Object bean = getBean(applicationContext, beanDefinitionName);
			if (null == bean) {
				continue;
			}
			BeanInfo beanInfo = new BeanInfo()
				.setBeanName(beanDefinitionName)
				.setClassName(bean.getClass().getName())
				.setIsProxy(Proxy.isProxyClass(bean.getClass()))
				.setIsReconfigure(ObjectHelper.isInstance(BeanConfigure.class, bean))
				.setIsReloadable(ObjectHelper.isInstance(BeanReload.class, bean));
			list.add(BeanInfo.unmodifiable(beanInfo));
		}
		return Collections.unmodifiableList(list);
	}
	
	// Returns null when actuator is absent, has no PathMappedEndpoints bean, or the call fails.
	static String getActuatorBasePath(ApplicationContext applicationContext) {
		return ObjectHelper.callIf(null != actuatorEndpointClass, () -> {
			try {
				Object bean = applicationContext.getBean(actuatorEndpointClass);
				return (String) actuatorBasePathMethod.invoke(bean);
			} catch (NoClassDefFoundError | NoSuchMethodError | Exception x) {
				return null;
			}	
		});
	}
		
	// Only an ambiguous match is rethrown. A missing bean or any other failure returns null, so
	// callers must handle null.
	static <T> T getBean(ApplicationContext applicationContext, Class<T> clazz) {
		try {
			return applicationContext.getBean(clazz);
		} catch (Exception x) {
			if (ObjectHelper.isInstance(NoUniqueBeanDefinitionException.class, x)) {
				throw ErrorHelper.exception(x);
			}
			return null;
		}
	}
	
	static <T> T getBean(ApplicationContext applicationContext, String name, Class<T> clazz) {
		try {
			return applicationContext.getBean(name, clazz);
		} catch (Exception x) {
			if (ObjectHelper.isInstance(NoUniqueBeanDefinitionException.class, x)) {
				throw ErrorHelper.exception(x);
			}
			return null;
		}
	}
	
	static <T> T getBean(ApplicationContext applicationContext, String name) {
		try {
			return (T) applicationContext.getBean(name);
		} catch (Exception x) {
			if (ObjectHelper.isInstance(NoUniqueBeanDefinitionException.class, x)) {
				throw ErrorHelper.exception(x);
			}
			return null;
		}
	}
		
	// Any lookup failure yields an empty collection, never null.
	static <T> Collection<T> getBeans(ApplicationContext applicationContext, Class<T> clazz) {
		try {
			return applicationContext.getBeansOfType(clazz).values();
		} catch (Exception x) {
			return Collections.emptyList();
		}
	}
	
	static <T> Collection<T> getBeans(ApplicationContext applicationContext, Class<T> clazz, boolean mostPriority) {
		try {
			List<T> list = new ArrayList<>(applicationContext.getBeansOfType(clazz).values());
			Collections.sort(list, AnnotationAwareOrderComparator.INSTANCE); // highest precedence first
			// With mostPriority false, the lowest precedence comes first.
			if (!mostPriority) {
				Collections.reverse(list);
			}
			return list;
		} catch (Exception x) {
			return Collections.emptyList();
		}
	}
	
	static <T> Map<String, T> getMapBean(ApplicationContext applicationContext, Class<T> clazz) {
		try {
			return applicationContext.getBeansOfType(clazz);
		} catch (Exception x) {
			return Collections.emptyMap();
		}
	}
	
	// The instance must be of the given type. The context's bean factory must implement
	// BeanDefinitionRegistry, or the cast fails. The supplier hands out this same instance on
	// every request. Registering an existing name either overrides it or throws, depending on the
	// factory's override setting.
	static void registerBean(ApplicationContext applicationContext, Class<?> clazz, String name, Object instance) throws Exception {
		ErrorHelper.throwIf(
			!clazz.isInstance(instance),
			() -> StringHelper.format("Invalid instance type, type: {}, instance: {}", clazz, instance.getClass())
		);
		
		BeanDefinitionRegistry registry = (BeanDefinitionRegistry) applicationContext.getAutowireCapableBeanFactory();
		
		GenericBeanDefinition beanDefinition = new GenericBeanDefinition();
		beanDefinition.setBeanClass(clazz);
		beanDefinition.setInstanceSupplier(() -> instance);
		
		registry.registerBeanDefinition(name, beanDefinition);
	}

	// Spring throws NoSuchBeanDefinitionException when the name is not registered.
	static void removeBean(ApplicationContext applicationContext, String name) throws Exception {
		BeanDefinitionRegistry registry = (BeanDefinitionRegistry) applicationContext.getAutowireCapableBeanFactory();
		registry.removeBeanDefinition(name);
	}
	
	// A null type (class not on the classpath) skips the check. Zero or one bean passes.
	private static <T> void onlyOneBeanAllowed(ApplicationContext applicationContext, Class<T> clazz) {
		if (null != clazz) {
			Map<String, ?> beans = applicationContext.getBeansOfType(clazz);
			ErrorHelper.throwIf(
				beans.size() > 1,
				() -> StringHelper.format("Bean type '{}' only one instance allowed", clazz.getName())
			);
		}
	}
	
	// Fails startup unless the request filter matching the context type is registered. For
	// servlet, the filter is only found through a filter registration bean, not as a plain filter
	// bean.
	static void checkDependencies(ApplicationContext applicationContext) {
		boolean filterFound 		= false;
		Class<?> validatedClass;
		if (isReactive(applicationContext)) {
			validatedClass 	= ObjectHelper.safeClassOf("net.alsazo.springboot.filter.WebFluxRequestFilter");
			filterFound 	= null != validatedClass && !applicationContext.getBeansOfType(validatedClass).isEmpty();
		} else {
			validatedClass 	= ObjectHelper.safeClassOf("net.alsazo.springboot.filter.WebMvcRequestFilter");
			if (null != validatedClass) {
				Class<?> filterRegistrationClass 	= ObjectHelper.safeClassOf("org.springframework.boot.web.servlet.AbstractFilterRegistrationBean");
				Method filterMethod 				= ObjectHelper.safeMethodOf(filterRegistrationClass, "getFilter");
				Map<String, ?> beans 				= applicationContext.getBeansOfType(filterRegistrationClass);
				for (Object bean : beans.values()) {
					Object filter 	= ObjectHelper.safeInvokeMethod(filterMethod, bean);
					if (null != filter && validatedClass.isAssignableFrom(filter.getClass())) {
						filterFound = true;
						break;
					}
				}
			}
		}
		
		// Also throws when the filter class itself is missing, since filterFound then stays false.
		ErrorHelper.throwIf(!filterFound, () -> StringHelper.format("Unregistered filter: {}", validatedClass));
		
		// entity
		onlyOneBeanAllowed(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.entity.EntityTrxManager"));
		
		// init
		onlyOneBeanAllowed(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.init.InitHandler"));
		
		// admin
		onlyOneBeanAllowed(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.admin.AdminHandler"));

		// api
		onlyOneBeanAllowed(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.api.ApiHandler"));
		onlyOneBeanAllowed(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.api.ApiService"));
		
		//crud
		onlyOneBeanAllowed(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.crud.CrudHandler"));
	}
}
