/*
 * Static helpers around a Spring ApplicationContext: they tell reactive from servlet applications,
 * check at startup that the framework's request filter is registered and that certain handler
 * types have at most one bean, look up or register beans, read handler annotations, and report
 * application, bean and library version details. Many methods forward unchanged to
 * FrameworkHelper1 for resources, configuration loading, digests, Base64 encryption and property
 * copying. A static initializer resolves optional classes and methods by name, once, at class
 * load. That lets the same code run with or without servlet, reactive, actuator or third-party
 * libraries on the classpath, and it also builds the shared versionInfo. The default DataMapper,
 * BinarySerializer and PathMatcher live in static fields that are filled lazily on first read and
 * can be replaced through setters.
 */
package net.alsazo.springboot.helper;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.alsazo.springboot.AlsazoVersion;
import net.alsazo.springboot.annotation.ApiSkip;
import net.alsazo.springboot.annotation.Body;
import net.alsazo.springboot.annotation.Public;
import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.entity.EntitySoftDelete;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.ApplicationInfo;
import net.alsazo.springboot.object.BeanInfo;
import net.alsazo.springboot.object.ClassScannerInput;
import net.alsazo.springboot.object.Option;
import net.alsazo.springboot.object.RequestInfo;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StorageKeyParam;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.VersionInfo;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.web.server.WebServer;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.util.PathMatcher;
import org.springframework.web.method.HandlerMethod;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class FrameworkHelper {

	public static final String PACKAGE 	= "net.alsazo.springboot";

	// Algorithm names passed to digest; createStorageKeyPrefix uses SHA1 to hash the key prefix.
	public static final String SHA1 	= "sha1";
	public static final String SHA256	= "sha256";
	
	// Holds only static members, so it is never instantiated.
	private FrameworkHelper() { }

	// A missing property reads as null, and Boolean.TRUE.equals turns null into false. Both the
	// property and runtime support must be true.
	public static boolean isVirtualThreadEnabled(ApplicationContext applicationContext) {
		Environment environment = applicationContext.getEnvironment();
		return Boolean.TRUE.equals(environment.getProperty("spring.threads.virtual.enabled", Boolean.class)) && ThreadHelper.isVirtualThreadSupported();
	}
	
	// Runs the filter check first and throws before any uniqueness check when the filter is
	// absent. The filter class is chosen by application type and loaded by name, so the matching
	// web stack module need not be present at compile time.
	public static void checkDependencies(ApplicationContext applicationContext) {
		boolean filterFound 		= false;
		Class<?> validatedClass;
		if (isReactive(applicationContext)) {
			// In a reactive application the WebFlux filter is a bean itself, so it is enough that
			// at least one bean of that type exists.
			validatedClass 	= ObjectHelper.safeClassOf("net.alsazo.springboot.filter.WebFluxRequestFilter");
			filterFound 	= null != validatedClass && !applicationContext.getBeansOfType(validatedClass).isEmpty();
		} else {
			validatedClass 	= ObjectHelper.safeClassOf("net.alsazo.springboot.filter.WebMvcRequestFilter");
			if (null != validatedClass) {
				// In a servlet application the filter sits inside registration beans rather than
				// being queried directly. Each registration's getFilter result is fetched
				// reflectively and tested against the filter class, and the loop stops at the
				// first match.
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
		
		// This also throws when the filter class could not be loaded, because filterFound is then
		// still false; the message then shows a null class.
		ErrorHelper.throwIf(!filterFound, () -> StringHelper.format("Unregistered filter: {}", validatedClass));
		
		// entity
		onlyOneBeanAllowed(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.entity.EntityTrxManager"));
		
		// init
		onlyOneBeanAllowed(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.init.InitHandler"));
		
		// admin
		onlyOneBeanAllowed(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.admin.AdminHandler"));

		// api
		onlyOneBeanAllowed(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.api.ApiHandler"));
		// Each check passes a class resolved by name, and onlyOneBeanAllowed skips null, so a
		// module that is not on the classpath is not checked.
		onlyOneBeanAllowed(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.api.ApiService"));
		
		//crud
		onlyOneBeanAllowed(applicationContext, ObjectHelper.safeClassOf("net.alsazo.springboot.crud.CrudHandler"));
	}
	
	public static byte[] toByteArray(Resource resource) {
		return FrameworkHelper1.toByteArray(resource);
	}
	
	public static byte[] toByteArray(InputStream inputStream) {
		return FrameworkHelper1.toByteArray(inputStream);
	}
	
	public static Resource getResource(ResourcePatternResolver patternResolver, String location) {
		return FrameworkHelper1.getResource(patternResolver, location);
	}
	
	public static Resource getResource(ClassLoader classLoader, String location) {
		return FrameworkHelper1.getResource(classLoader, location);
	}
	
	public static Resource getResource(String location) {
		return FrameworkHelper1.getResource(location);
	}

	public static Resource[] getResources(ResourcePatternResolver patternResolver, String locationPattern) {
		return FrameworkHelper1.getResources(patternResolver, locationPattern);
	}

	public static Resource[] getResources(ClassLoader classLoader, String locationPattern) {
		return FrameworkHelper1.getResources(classLoader, locationPattern);
	}

	public static Resource[] getResources(String locationPattern) {
		return FrameworkHelper1.getResources(locationPattern);
	}
	

	public static <T> T loadConfiguration(byte[] src, Class<T> clazz) throws Exception {
		return FrameworkHelper1.loadConfiguration(src, clazz);
	}

	// Each overload narrows to the next one: location to Resource, Resource to bytes, bytes to the
	// configured type.
	public static <T> T loadConfiguration(Resource resource, Class<T> clazz) throws Exception {
		byte[] src = FrameworkHelper.toByteArray(resource);
		return FrameworkHelper.loadConfiguration(src, clazz);
	}

	public static  <T> T loadConfiguration(String location, Class<T> clazz) throws Exception {
		Resource resource = FrameworkHelper.getResource(location);
		return FrameworkHelper.loadConfiguration(resource, clazz);
	}
	
	// Stays null until the setter runs or the getter first creates the default. The setter rejects
	// null, so once this field is set it stays non-null.
	private static DataMapper defaultDataMapper;
	
	public static void setDefaultDataMapper(DataMapper dataMapper) {
		ErrorHelper.throwNull(dataMapper, () -> "dataMapper cannot be null");
		FrameworkHelper.defaultDataMapper = dataMapper;
	}
	
	// On the first call with nothing set, this creates the default from FrameworkHelper1 and
	// caches it. A later setter call replaces the cached value. Calling the setter before the
	// first read means no default is ever created.
	public static DataMapper defaultDataMapper() {
		if (FrameworkHelper.defaultDataMapper == null) {
			FrameworkHelper.defaultDataMapper = FrameworkHelper1.dataMapper();
		}
		return FrameworkHelper.defaultDataMapper;
	}
	
	// Set and read on the same lazy pattern as defaultDataMapper.
	private static BinarySerializer defaultBinarySerializer;
	
	public static void setDefaultBinarySerializer(BinarySerializer binarySerializer) {
		ErrorHelper.throwNull(binarySerializer, () -> "binarySerializer cannot be null");
		FrameworkHelper.defaultBinarySerializer = binarySerializer;
	}
	
	public static BinarySerializer defaultBinarySerializer() {
		if (FrameworkHelper.defaultBinarySerializer == null) {
			FrameworkHelper.defaultBinarySerializer = FrameworkHelper1.binarySerializer();
		}
		return FrameworkHelper.defaultBinarySerializer;
	}
	
	// Set and read on the same lazy pattern as defaultDataMapper.
	private static PathMatcher defaultPathMatcher;
	
	public static void setDefaultPathMatcher(PathMatcher pathMatcher) {
		ErrorHelper.throwNull(pathMatcher, () -> "pathMatcher cannot be null");
		FrameworkHelper.defaultPathMatcher = pathMatcher;
	}
	
	public static PathMatcher defaultPathMatcher() {
		if (FrameworkHelper.defaultPathMatcher == null) {
			FrameworkHelper.defaultPathMatcher = FrameworkHelper1.pathMatcher();
		}
		return FrameworkHelper.defaultPathMatcher;
	}
	
	// Public name for the package-private isReactive check.
	public static boolean isReactiveApplication(ApplicationContext context) {
		return isReactive(context);
	}
	
	// Chooses the WebFlux or Web MVC helper by application type and passes the mapping bean name
	// and flag through unchanged.
	public static List<RequestInfo> getRequestInfos(
		ApplicationContext context, 
		String mappingBeanName, 
		boolean includeEmptyMethod 
	) {
		boolean isReactive = FrameworkHelper.isReactiveApplication(context);
		if (isReactive) {
			return WebFluxHelper.getRequestInfos(context, mappingBeanName, includeEmptyMethod);
		}
		return WebMvcHelper.getRequestInfos(context, mappingBeanName, includeEmptyMethod);
	}
	
	// Returns an unmodifiable snapshot. The server class name and port are filled only when
	// getWebServer returns a server; otherwise they stay unset.
	public static ApplicationInfo getApplicationInfo(ApplicationContext applicationContext) {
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
	
	// Computed once in the static initializer, so every call returns the same unmodifiable
	// instance.
	public static VersionInfo getVersionInfo() {
		return versionInfo;
	}
	
	// Walks every bean definition name. Names whose bean cannot be obtained come back as null from
	// getBean and are skipped, so the list can be shorter than the bean definition count. Fetching
	// by name can create beans that were declared lazy.
	public static List<BeanInfo> getBeanInfos(ApplicationContext applicationContext) {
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
	
	public static boolean inNativeImage() {
		return IN_NATIVE_IMAGE;
	}
	
	// Every lookup failure becomes null except ambiguity. A NoUniqueBeanDefinitionException is
	// rethrown so that callers see several candidates as an error rather than as a missing bean.
	public static <T> T getBean(ApplicationContext applicationContext, Class<T> clazz) {
		try {
			return applicationContext.getBean(clazz);
		} catch (Exception x) {
			if (ObjectHelper.isInstance(NoUniqueBeanDefinitionException.class, x)) {
				throw ErrorHelper.exception(x);
			}
			return null;
		}
	}
	
	// Same failure rule as the type-only lookup.
	public static <T> T getBean(ApplicationContext applicationContext, String name, Class<T> clazz) {
		try {
			return applicationContext.getBean(name, clazz);
		} catch (Exception x) {
			if (ObjectHelper.isInstance(NoUniqueBeanDefinitionException.class, x)) {
				throw ErrorHelper.exception(x);
			}
			return null;
		}
	}
	
	// Same failure rule as the type-only lookup.
	public static <T> T getBean(ApplicationContext applicationContext, String name) {
		try {
			// The cast is unchecked, so a wrong T fails at the caller's assignment, not here.
			return (T) applicationContext.getBean(name);
		} catch (Exception x) {
			if (ObjectHelper.isInstance(NoUniqueBeanDefinitionException.class, x)) {
				throw ErrorHelper.exception(x);
			}
			return null;
		}
	}
	
	// Any failure gives an empty collection. The order is whatever the bean map returns.
	public static <T> Collection<T> getBeans(ApplicationContext applicationContext, Class<T> clazz) {
		try {
			return applicationContext.getBeansOfType(clazz).values();
		} catch (Exception x) {
			return Collections.emptyList();
		}
	}
	
	// Sorts with Spring's order comparator, which honours Ordered, @Order and @Priority, puts
	// lower values first and puts beans without an order last. For example, beans ordered 1, 5 and
	// unordered sort as [1, 5, unordered]; with mostPriority false the list becomes [unordered, 5,
	// 1]. The returned list is a new ArrayList, so the caller may change it.
	public static <T> Collection<T> getBeans(ApplicationContext applicationContext, Class<T> clazz, boolean mostPriority) {
		try {
			List<T> list = new ArrayList<>(applicationContext.getBeansOfType(clazz).values());
			Collections.sort(list, AnnotationAwareOrderComparator.INSTANCE); // highest precedence first
			if (!mostPriority) {
				Collections.reverse(list);
			}
			return list;
		} catch (Exception x) {
			return Collections.emptyList();
		}
	}
	
	// Keys are bean names. Any failure gives an empty map.
	public static <T> Map<String, T> getMapBean(ApplicationContext applicationContext, Class<T> clazz) {
		try {
			return applicationContext.getBeansOfType(clazz);
		} catch (Exception x) {
			return Collections.emptyMap();
		}
	}
	
	// The type check runs before the registry is touched, so a mismatched instance registers
	// nothing.
	public static void registerBean(ApplicationContext applicationContext, Class<?> clazz, String name, Object instance) throws Exception {
		ErrorHelper.throwIf(
			!clazz.isInstance(instance),
			() -> StringHelper.format("Invalid instance type, type: {}, instance: {}", clazz, instance.getClass())
		);
		
		// The cast needs a bean factory that also implements BeanDefinitionRegistry, as Spring's
		// default listable factory does.
		BeanDefinitionRegistry registry = (BeanDefinitionRegistry) applicationContext.getAutowireCapableBeanFactory();
		
		GenericBeanDefinition beanDefinition = new GenericBeanDefinition();
		beanDefinition.setBeanClass(clazz);
		// The supplier returns the same object on every call, so the container hands out this
		// exact instance instead of building one from the class. Whether an existing name is
		// overridden or rejected follows the registry's overriding setting.
		beanDefinition.setInstanceSupplier(() -> instance);
		
		registry.registerBeanDefinition(name, beanDefinition);
	}
	
	// Removing a name that is not registered makes the registry throw.
	public static void removeBean(ApplicationContext applicationContext, String name) throws Exception {
		BeanDefinitionRegistry registry = (BeanDefinitionRegistry) applicationContext.getAutowireCapableBeanFactory();
		registry.removeBeanDefinition(name);
	}
	
	// Reads @Body with the method-first lookup of getAnnotation, so a method annotation overrides
	// one on the class.
	public static boolean isBodyRequest(HandlerMethod handlerMethod) {
		Body body = FrameworkHelper.getAnnotation(Body.class, handlerMethod);
		return body != null && body.request();
	}
	
	// Handlers that are not HandlerMethod instances, such as static resource handlers, are never
	// treated as readable.
	public static boolean isBodyReadable(Object handler) {
		return (ObjectHelper.isInstance(HandlerMethod.class, handler) && isBodyRequest((HandlerMethod) handler));
	}
	
	public static boolean isBodyResponse(HandlerMethod handlerMethod) {
		Body body = FrameworkHelper.getAnnotation(Body.class, handlerMethod);
		return body != null && body.response();
	}

	public static boolean isBodyWritable(Object handler) {
		return (ObjectHelper.isInstance(HandlerMethod.class, handler) && isBodyResponse((HandlerMethod) handler));
	}
	
	// Calls whichever getWebServer method the static initializer resolved for the application
	// type. Reflection keeps this class loadable when one web stack is missing, and a null
	// reflective result is passed through as null.
	public static WebServer getWebServer(ApplicationContext applicationContext) {
		WebServer webServer;
		if (isReactive(applicationContext)) {
			webServer = (WebServer) ObjectHelper.safeInvokeMethod(reactiveWebServerMethod, applicationContext);
		} else {
			webServer = (WebServer) ObjectHelper.safeInvokeMethod(servletWebServerMethod, applicationContext);	
		}
		return webServer;
	}
	
	// Returns -1 when there is no web server, for example in a non-web context.
	public static int getPort(ApplicationContext applicationContext) {
		WebServer webServer = getWebServer(applicationContext);
		return null != webServer ? webServer.getPort() : -1;
	}
	
	// Null counts as deleted; a soft-delete entity counts as deleted once deletedOn is set; any
	// other entity counts as live.
	public static boolean isDeleted(Object entity) {
		// getDeletedOn decides the result; a soft-delete entity with null deletedOn is live.
		if (ObjectHelper.isInstance(EntitySoftDelete.class, entity)) {
			return ((EntitySoftDelete) entity).getDeletedOn() != null;
		}
		return entity == null;
	}
	
	// Searches in three steps and stops at the first hit: the handler method, then the bean's
	// runtime type, then the class that declares the method, which may be a superclass of the bean
	// type. A null handlerMethod gives null.
	public static <T extends Annotation> T getAnnotation(
		Class<T> type,
		HandlerMethod handlerMethod
	) {
		T annotation = null;
		if (handlerMethod != null) {
			annotation = handlerMethod.getMethod().getAnnotation(type);
			if (annotation == null) {
				annotation = handlerMethod.getBeanType().getAnnotation(type);
				if (annotation == null) {
					Class<?> clazz = handlerMethod.getMethod().getDeclaringClass();
					annotation = clazz.getAnnotation(type);
				}
			}
		}
		return annotation;
	}
	
	// An annotation that is present but has value false counts as not public. Because the method
	// is checked first, @Public(false) on a method overrides @Public(true) on its class.
	public static boolean isPublic(HandlerMethod handlerMethod) {
		Public $public = FrameworkHelper.getAnnotation(Public.class, handlerMethod);
		return $public != null && $public.value();
	}
	
	// Same lookup order and false-value rule as isPublic.
	public static boolean isApiSkip(HandlerMethod handlerMethod) {
		ApiSkip apiSkip = FrameworkHelper.getAnnotation(ApiSkip.class, handlerMethod);
		return apiSkip != null && apiSkip.value();
	}
	
	// Normalization is on by default.
	public static String replacePath(String path) {
		return FrameworkHelper.replacePath(path, true);
	}
	
	public static String replacePath(String path, boolean normalized) {
		return FrameworkHelper1.replacePath(path, normalized);
	}
	
	public static String digest(String algorithm, String value) {
		return FrameworkHelper1.digest(algorithm, value);
	}

	public static String encryptToBase64(String value, Integer factor, Integer length) {
		return FrameworkHelper1.encryptToBase64(value, factor, length);
	}
	
	// The shorter overloads pass null for each omitted argument.
	public static String encryptToBase64(String value, Integer factor) {
		return FrameworkHelper.encryptToBase64(value, factor, null);
	}
	
	public static String encryptToBase64(String value) {
		return FrameworkHelper.encryptToBase64(value, null, null);
	}
	
	public static String decryptFromBase64(String value) {
		return FrameworkHelper1.decryptFromBase64(value);
	}
	
	public static Result getErrorAsResult(Throwable error, int deep) {
		return FrameworkHelper1.getErrorAsResult(error, deep);
	}
	
	// Uses depth 0.
	public static Result getErrorAsResult(Throwable error) {
		return FrameworkHelper1.getErrorAsResult(error, 0);
	}
	
	// A null or empty name selects the default transaction manager; any other name is looked up as
	// given.
	public static TrxManagerInfo getTrxManagerInfo(EntityTrxManager entityTrxManager, String trxManagerName) {
		if (trxManagerName != null && !trxManagerName.isEmpty()) {
			return entityTrxManager.getTrxManagerInfo(trxManagerName);
		} else {
			return entityTrxManager.getDefaultTrxManagerInfo();
		}
	}
	
	public static void copyProperties(Object source, Object target, boolean skipNull, String... ignoreProperties) {
		FrameworkHelper1.copyProperties(source, target, skipNull, ignoreProperties);
	}
	
	// Copies null values as well, because skipNull is false.
	public static void copyProperties(Object source, Object target, String... ignoreProperties) {
		FrameworkHelper.copyProperties(source, target, false, ignoreProperties);
	}
	
	// Builds the prefix in order: application id, then configured prefix, each followed by the
	// separator, which defaults to "~". Example: id "app" and prefix "cache" give "app~cache~".
	// With encryption enabled this becomes the SHA1 digest of "app~cache~" followed by "~". With
	// neither part present the result is "" and encryption is skipped.
	public static String createStorageKeyPrefix(StorageKeyParam storageKeyParam, ApplicationContext applicationContext) {
		String keyPrefix = "";
		String separator = ObjectHelper.useOrDefault(storageKeyParam.getSeparator(), "~");
		if (Boolean.TRUE.equals(storageKeyParam.getAppIdEnabled()) && applicationContext != null && applicationContext.getId() != null) {
			keyPrefix += applicationContext.getId() + separator;
		}
		String skpPrefix = ObjectHelper.useOrDefault(storageKeyParam.getPrefix(), "");
		if (!skpPrefix.isEmpty()) {
			keyPrefix += skpPrefix + separator;
		} 
		if (!keyPrefix.isEmpty() && Boolean.TRUE.equals(storageKeyParam.getEncryptEnabled())) {
			keyPrefix = FrameworkHelper.digest(FrameworkHelper.SHA1, keyPrefix) + separator;
		}
		return keyPrefix;
	}
	
	// The URI parse rejects bad syntax first. toURL then throws IllegalArgumentException for a
	// relative URI, so endpoints must be absolute.
	public static URL getURL(String endpoint) throws MalformedURLException, URISyntaxException {
		return new URI(endpoint).toURL();
	}
	
	// Looks up the actuator endpoint bean only when its class was resolved at load time. A missing
	// bean, a failed invocation or a linkage error all give null, so applications without actuator
	// get null instead of an error.
	public static String getActuatorBasePath(ApplicationContext applicationContext) {
		return ObjectHelper.callIf(null != actuatorEndpointClass, () -> {
			try {
				Object bean = applicationContext.getBean(actuatorEndpointClass);
				return (String) actuatorBasePathMethod.invoke(bean);
			} catch (NoClassDefFoundError | NoSuchMethodError | Exception x) {
				return null;
			}	
		});
	}
	
	public static String randomAlphanumeric(int count) {
		return FrameworkHelper1.randomAlphanumeric(count);
	}
	
	public static Collection<String> getAllClassNameInPackage(ClassScannerInput classScannerInput) {
		return FrameworkHelper1.getAllClassNameInPackage(classScannerInput);
	}
	
	public static Collection<Class<?>> convertToClasses(Collection<String> classNames, ClassLoader classLoader, boolean includeParentClass, BiConsumer<String, Throwable> onError) {
		return FrameworkHelper1.convertToClasses(classNames, classLoader, includeParentClass, onError);
	}
	
	public static void addToClasses(Collection<Class<?>> classes, boolean includeParentClass, Class<?>... types) {
		FrameworkHelper1.addToClasses(classes, includeParentClass, types);
	}
	
	// Holds a method name used by several reflective version lookups.
	private static class Strings {
		private static final String METHOD_GET_VERSION	= "getVersion";
	}
	
	// These fields are resolved once by name in the static initializer below. A null means the
	// class or method was not available.
	private static final Class<?> reactiveGenericClass;
	private static final Class<?> servletExceptionClass;
	private static final Method reactiveWebServerMethod;
	private static final Method servletWebServerMethod;
	private static final Class<?> actuatorEndpointClass;
	private static final Method actuatorBasePathMethod;
	private static final VersionInfo versionInfo;
	private static final boolean IN_NATIVE_IMAGE;
	
	static {
		// Tries the jakarta namespace first and then javax, so either servlet API generation
		// counts. The class serves only as a sign that a servlet API is present.
		Class<?> clazz = ObjectHelper.safeClassOf("jakarta.servlet.ServletException");
		if (null == clazz) {
			clazz = ObjectHelper.safeClassOf("javax.servlet.ServletException");
		}
		servletExceptionClass = clazz;
		
		reactiveGenericClass = ObjectHelper.safeClassOf("org.springframework.boot.web.reactive.context.GenericReactiveWebApplicationContext");
		reactiveWebServerMethod = ObjectHelper.safeMethodOf("org.springframework.boot.web.reactive.context.ReactiveWebServerApplicationContext", "getWebServer");
		Method method = null;
		// The servlet getWebServer method is resolved only when a servlet API was found, so
		// getWebServer can only reach it then.
		if (null != servletExceptionClass) {
			method = ObjectHelper.safeMethodOf("org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext", "getWebServer");
		}
		servletWebServerMethod = method;
		
		actuatorEndpointClass = ObjectHelper.safeClassOf("org.springframework.boot.actuate.endpoint.web.PathMappedEndpoints");
		actuatorBasePathMethod = ObjectHelper.safeMethodOf(actuatorEndpointClass, "getBasePath");
				
		// Calls NativeDetector reflectively as a static method. When it cannot be resolved or
		// returns nothing, the flag is false.
		method = ObjectHelper.safeMethodOf("org.springframework.core.NativeDetector", "inNativeImage");
		Object result = ObjectHelper.safeInvokeMethod(method, null);
		IN_NATIVE_IMAGE = null != result ? (Boolean) result : Boolean.FALSE;
		
		// Each library version is read through a static method looked up by name. An absent
		// library yields null, and putVersion then leaves it out.
		String hibernateVersion 	= (String) ObjectHelper.safeInvokeMethod(ObjectHelper.safeMethodOf("org.hibernate.Version", "getVersionString"), null);
		String springBootVersion 	= (String) ObjectHelper.safeInvokeMethod(ObjectHelper.safeMethodOf("org.springframework.boot.SpringBootVersion", Strings.METHOD_GET_VERSION), null);
		String springVersion 		= (String) ObjectHelper.safeInvokeMethod(ObjectHelper.safeMethodOf("org.springframework.core.SpringVersion", Strings.METHOD_GET_VERSION), null);
		String javaVersion			= System.getProperty("java.version");
		String alsazoVersion		= AlsazoVersion.getVersion();
		
		// Joins the Quartz version from up to three parts. Major "2", minor "3" and iteration "1"
		// give "2.3.1". A missing part is left out together with its dot, and nothing is built
		// without a major.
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
		
		// Entries go in under a group id with the version and a display name, in the order of
		// these calls.
		VersionInfo info = new VersionInfo();
		putVersion(alsazoVersion, 	info, "net.alsazo", 		"Alsazo");
		
		putVersion(javaVersion, 	info, "java", 				"Java");
		putVersion(springVersion, 	info, "org.springframework","Spring Framework");
		putVersion(springBootVersion, info, "org.springframework.boot", "Spring Boot");
		putVersion(hibernateVersion, info, "org.hibernate.orm", "Hibernate");
		
		putVersion(jedisVersion, 	info, "redis.clients", 		"Jedis");
		putVersion(quartzVersion, 	info, "org.quartz-scheduler", "Quartz");
		putVersion(kafkaVersion, 	info, "org.apache.kafka", 	"Kafka");
			
		// Each version source runs in its own try block, including linkage errors from optional
		// classes. A failure in one then does not block the others, and does not escape the static
		// initializer, which would leave the whole class unusable.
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
		// The map is only a scratch buffer for merging; versionInfo keeps the merged result.
		mapVersions.clear();
		versionInfo = VersionInfo.unmodifiable(info);
	}
	
	private static void putVersion(String version, VersionInfo info, String id, String name) {
		// A null version is skipped, so only libraries that were detected appear.
		ObjectHelper.runIf(null != version, () -> info.put(id,  Option.of(version, name)));
	}
	
	static boolean isReactive(ApplicationContext applicationContext) {
		// True only when the reactive context class was found at load time and the given context
		// is that class or a subclass of it. Without the class every application counts as
		// servlet.
		return null != reactiveGenericClass && reactiveGenericClass.isAssignableFrom(applicationContext.getClass());
	}
	
	// A null class, meaning it could not be loaded, is skipped. Zero or one bean passes, and two
	// or more throw, naming the type.
	private static <T> void onlyOneBeanAllowed(ApplicationContext applicationContext, Class<T> clazz) {
		if (null != clazz) {
			Map<String, ?> beans = applicationContext.getBeansOfType(clazz);
			ErrorHelper.throwIf(
				beans.size() > 1,
				() -> StringHelper.format("Bean type '{}' only one instance allowed", clazz.getName())
			);
		}
	}
	
}
