/*
 * A static helper facade for a Spring Boot application. It covers Hibernate settings, resource and
 * configuration loading, handler annotations, storage key prefixes, encoding and async runs. Most
 * methods pass straight through to FrameworkHelper0 or FrameworkHelper1. The class holds three
 * pieces of shared static state: a whitelist of Hibernate keys loaded once when the class
 * initializes, and two defaults, the data mapper and the binary serializer. Each default is used
 * as set, or is filled on first read. Annotation lookups for a handler check the method, then the
 * bean type, then the declaring class.
 */
package net.alsazo.springboot.helper;

import java.lang.annotation.Annotation;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.alsazo.springboot.annotation.ApiSkip;
import net.alsazo.springboot.annotation.Body;
import net.alsazo.springboot.annotation.Public;
import net.alsazo.springboot.entity.EntitySoftDelete;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.ApplicationInfo;
import net.alsazo.springboot.object.BeanInfo;
import net.alsazo.springboot.object.RequestInfo;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StorageKeyParam;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.VersionInfo;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.springframework.boot.web.server.WebServer;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.web.method.HandlerMethod;

public final class FrameworkHelper {
	
	public static final String PACKAGE = "net.alsazo.springboot";
	
	public static final String SHA1	 	= "sha1";
	public static final String SHA256	= "sha256";
	
	/**
	 * This whitelist decides which keys the four getHibernate methods keep; any key outside it is
	 * dropped silently.
	 */
	private static final StringSet hibernateKeys = FrameworkHelper0.getHibernateKeys();
	
	/**
	 * This stays null until setDefaultDataMapper sets it or defaultDataMapper() fills it on first
	 * read.
	 */
	private static DataMapper defaultDataMapper;
	
	private static BinarySerializer defaultBinarySerializer;
	
	/**
	 * The private constructor means the class is never instantiated; callers use only its static
	 * members.
	 */
	private FrameworkHelper() {}
	
	public static void checkDependencies(ApplicationContext applicationContext) {
		FrameworkHelper0.checkDependencies(applicationContext);
	}

	/**
	 * For each whitelisted key k, this reads the property prefix + "." + k; with prefix "app.db"
	 * it looks up "app.db.k". Absent properties are left out, and the LinkedHashMap keeps the
	 * iteration order of the key set.
	 */
	public static Map<String, Object> getHibernateSettings(Environment environment, String prefix) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (String key: hibernateKeys) {
			Object value = environment.getProperty(prefix + "." + key);
			if (value != null) {
				map.put(key, value);
			}
		}
		return map;
	}
	
	/**
	 * This keeps only the entries whose key is whitelisted, and null values are copied as they
	 * are, unlike in the Properties overload.
	 */
	public static Map<String, Object> getHibernateSettings(Map<String, ?> settings) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (Map.Entry<String, ?> entry: settings.entrySet()) {
			if (hibernateKeys.contains(entry.getKey())) {
				map.put(entry.getKey(), entry.getValue());
			}
		}
		return map;
	}
	
	public static Properties getHibernateProperties(Environment environment, String prefix) {
		Properties props = new Properties();
		for (String key: hibernateKeys) {
			Object value = environment.getProperty(prefix + "." + key);
			if (value != null) {
				// Properties holds only strings, so each value is turned into text by
				// concatenation.
				props.setProperty(key, value + "");
			}
		}
		return props;
	}
	
	public static Properties getHibernateProperties(Map<String, ?> settings) {
		Properties props = new Properties();
		for (Map.Entry<String, ?> entry: settings.entrySet()) {
			// A null value is skipped here, because concatenating it would store the literal text
			// "null".
			if (hibernateKeys.contains(entry.getKey()) && entry.getValue() != null) {
				props.setProperty(entry.getKey(), entry.getValue() + "");
			}
		}
		return props;
	}
	
	public static PathMatchingResourcePatternResolver getResourcePatternResolver() {
		return FrameworkHelper1.getResourcePatternResolver();
	}
	
	/**
	 * Get resource
	 * @param resource - resource
	 * @return content of the resource as byte array
	 * @throws Exception - error
	 */
	public static byte[] getResourceAsByteArray(Resource resource) throws Exception {
		return FrameworkHelper1.getResourceAsByteArray(resource);
	}
	
	/**
	 * Get resource
	 * @param path - resource path
	 * @return content of the resource as byte array
	 * @throws Exception - error
	 */
	public static byte[] getResourceAsByteArray(String path) throws Exception {
		return FrameworkHelper1.getResourceAsByteArray(path);
	}
	
	public static <T> T loadConfiguration(byte[] resource, Class<T> type) throws Exception {
		return FrameworkHelper1.loadConfiguration(resource, type);
	}
	
	/**
	 * This reads the resource fully into bytes, then parses it with the byte-array overload.
	 */
	public static <T> T loadConfiguration(Resource resource, Class<T> type) throws Exception {
		byte[] b = getResourceAsByteArray(resource);
		return loadConfiguration(b, type);
	}
	
	/**
	 * The path is resolved and read into bytes first, so a lookup failure surfaces here before any
	 * parsing starts.
	 */
	public static <T> T loadConfiguration(String path, Class<T> type) throws Exception {
		byte[] b = getResourceAsByteArray(path);
		return loadConfiguration(b, type);
	}
	
	public static void setDefaultDataMapper(DataMapper instance) {
		// Null is rejected, so the stored default is only ever replaced by another instance.
		ErrorHelper.throwIf(null == instance, "dataMapper cannot be null");
		defaultDataMapper = instance;
	}
	
	public static DataMapper defaultDataMapper() {
		// Without an explicit instance, the first call builds one from FrameworkHelper1 and caches
		// it, and later calls reuse it. A later setter call replaces the cached one.
		if (defaultDataMapper == null) {
			defaultDataMapper = FrameworkHelper1.dataMapper();
		}
		return defaultDataMapper;
	}
	
	public static void setDefaultBinarySerializer(BinarySerializer instance) {
		ErrorHelper.throwIf(null == instance, "binarySerializer cannot be null");
		defaultBinarySerializer = instance;
	}
	
	public static BinarySerializer defaultBinarySerializer() {
		// The serializer uses the same lazy fill as the data mapper: built once on first use
		// unless a setter has supplied one.
		if (defaultBinarySerializer == null) {
			defaultBinarySerializer = FrameworkHelper1.binarySerializer();
		}
		return defaultBinarySerializer;
	}
	
	public static boolean isReactiveApplication(ApplicationContext applicationContext) {
		return FrameworkHelper0.isReactive(applicationContext);
	}
	
	public static List<RequestInfo> getRequestInfos(
		ApplicationContext applicationContext,
		String handlerMappingName,
		boolean hideNoOperationMapping
	) {
		// The reactive check picks the WebFlux or the Web MVC collector, and both receive the same
		// arguments.
		boolean reactive = FrameworkHelper0.isReactive(applicationContext);
		return reactive
			? WebFluxHelper.getRequestInfos(applicationContext, handlerMappingName, hideNoOperationMapping)
			: WebMvcHelper.getRequestInfos(applicationContext, handlerMappingName, hideNoOperationMapping);
	}
	
	public static ApplicationInfo getApplicationInfo(ApplicationContext applicationContext) {
		return FrameworkHelper0.getApplicationInfo(applicationContext);
	}
	
	public static VersionInfo getVersionInfo() {
		return FrameworkHelper0.getVersionInfo();
	}
	
	public static List<BeanInfo> getBeanInfos(ApplicationContext applicationContext) {
		return FrameworkHelper0.getBeanInfos(applicationContext);
	}
	
	public static Boolean inNativeImage() {
		return FrameworkHelper0.inNativeImage();
	}
	
	public static void registerBean(ApplicationContext applicationContext, Class<?> type, String name, Object bean) throws Exception {
		FrameworkHelper0.registerBean(applicationContext, type, name, bean);
	}
	
	public static void removeBean(ApplicationContext applicationContext, String name) throws Exception {
		FrameworkHelper0.removeBean(applicationContext, name);
	}
	
	public static Boolean isBodyRequest(HandlerMethod handlerMethod) {
		Body anBody = getAnnotation(Body.class, handlerMethod);
		// This returns Boolean null when no @Body is found, so callers can tell "not annotated"
		// apart from an explicit false.
		return anBody != null ? anBody.request() : null;
	}
	
	public static Boolean isRequestReadable(Object handler) {
		// A handler that is not a HandlerMethod yields null rather than false.
		return ObjectHelper.isInstance(HandlerMethod.class, handler) ? isBodyRequest((HandlerMethod) handler) : null;
	}
	
	public static Boolean isBodyResponse(HandlerMethod handlerMethod) {
		Body anBody = getAnnotation(Body.class, handlerMethod);
		return anBody != null ? anBody.response() : null;
	}
	
	public static Boolean isResponseWritable(Object handler) {
		// This mirrors isRequestReadable for the response side: a non-HandlerMethod handler or a
		// missing @Body yields null.
		return ObjectHelper.isInstance(HandlerMethod.class, handler) ? isBodyResponse((HandlerMethod) handler) : null;
	}
	
	public static WebServer getWebServer(ApplicationContext applicationContext) {
		return FrameworkHelper0.getWebServer(applicationContext);
	}
	
	public static int getPort(ApplicationContext applicationContext) {
		return FrameworkHelper0.getPort(applicationContext);
	}
	
	/**
	 * Null counts as deleted; a soft-delete entity counts as deleted once deletedOn is set; any
	 * other entity counts as live.
	 */
	public static boolean isDeleted(Object entity) {
		// A null entity is never an EntitySoftDelete instance, so it falls through to the final
		// check and counts as deleted.
		if (ObjectHelper.isInstance(EntitySoftDelete.class, entity)) {
			return ((EntitySoftDelete) entity).getDeletedOn() != null;
		}
		return entity == null;
	}
	
	public static <T extends Annotation> T getAnnotation(Class<T> anClass, HandlerMethod handlerMethod) {
		T ann = null;
		// The first match wins, in this order: the method itself, then the handler's bean type,
		// then the class that declares the method. A null handlerMethod yields null.
		if (handlerMethod != null) {
			ann = handlerMethod.getMethod().getAnnotation(anClass);
			if (ann == null) {
				ann = handlerMethod.getBeanType().getAnnotation(anClass);
				if (ann == null) {
					ann = handlerMethod.getMethod().getDeclaringClass().getAnnotation(anClass);
				}
			}
		}
		return ann;
	}
	
	public static boolean isPublic(HandlerMethod handlerMethod) {
		Public accessible = getAnnotation(Public.class, handlerMethod);
		// A missing annotation counts as not public; only an annotation whose value is true makes
		// the handler public.
		return accessible != null && accessible.value();
	}
		
	public static boolean isApiSkip(HandlerMethod handlerMethod) {
		ApiSkip skip = getAnnotation(ApiSkip.class, handlerMethod);
		return skip != null && skip.value();
	}
	
	public static String replacePath(String value) {
		// The single-argument form always uses the forward direction.
		return replacePath(value, true);
	}
	
	public static String replacePath(String value, boolean forward) {
		return FrameworkHelper1.replacePath(value, forward);
	}
	
	public static String digest(String algorithm, String text) {
		return FrameworkHelper1.digest(algorithm, text);
	}
	
	public static String encryptToBase64(String text, Integer factor, Integer mode) {
		return FrameworkHelper1.encryptToBase64(text, factor, mode);
	}
		
	public static String encryptToBase64(String text, Integer factor) {
		// The factor is passed on and the mode is given as null, leaving its handling to
		// FrameworkHelper1.
		return encryptToBase64(text, factor, null);
	}
	
	public static String encryptToBase64(String text) {
		return encryptToBase64(text, null, null);
	}
	
	public static String decryptFromBase64(String text) {
		return FrameworkHelper1.decryptFromBase64(text);
	}
	
	public static Result getErrorAsResult(Throwable t, int depth) {
		return FrameworkHelper1.getErrorAsResult(t, depth);
	}
		
	public static Result getErrorAsResult(Throwable t) {
		// This is the same as calling the two-argument form with a depth of 0.
		return FrameworkHelper1.getErrorAsResult(t, 0);
	}
	
	public static TrxManagerInfo getTrxManagerInfo(EntityTrxManager trxManager, String key) {
		// A null or empty key selects the default transaction manager info; any other key is
		// looked up by name.
		if (key == null || key.isEmpty()) {
	    	return trxManager.getDefaultTrxManagerInfo();
	    }
		return trxManager.getTrxManagerInfo(key);
	}
	
	public static void copyNonNullProperties(Object source, Object target, String... ignoreProperties) {
		FrameworkHelper1.copyNonNullProperties(source, target, ignoreProperties);
	}
	
	/**
	 * Example: the separator is null, so "~" is used; appIdEnabled is true, the context id is
	 * "app" and the prefix is "cache", which gives "app~cache~". With encryption on, the result
	 * becomes the SHA-1 digest of "app~cache~" followed by "~". Null flags count as false through
	 * Boolean.TRUE.equals.
	 */
	public static String createStorageKeyPrefix(StorageKeyParam keyParam, ApplicationContext applicationContext) {
		String prefix = "";
		String par = ObjectHelper.useOrDefault(keyParam.getSeparator(), "~");
		if (Boolean.TRUE.equals(keyParam.getAppIdEnabled())) {
			if (applicationContext != null && applicationContext.getId() != null) {
				prefix += applicationContext.getId() + par;
			}
		}
		String text = ObjectHelper.useOrDefault(keyParam.getPrefix(), "");
		if (!text.isEmpty()) {
			prefix += text + par;
		}
		// An empty prefix is returned as "" even with encryption enabled, so a digest is never
		// taken of empty text.
		if (!prefix.isEmpty()) {
			if (Boolean.TRUE.equals(keyParam.getEncryptEnabled())) {
				prefix = FrameworkHelper.digest(SHA1, prefix) + par;
			}
		}
		return prefix;
	}
	
	public static URL getURL(String endpoint) throws MalformedURLException, URISyntaxException {
		// Parsing as a URI first makes syntax errors surface as URISyntaxException before the
		// conversion to a URL.
		URI uri = new URI(endpoint);
		return uri.toURL();
	}
	
	public static void runAsync(Runnable fn) {
		if (fn != null) {
			// Each call gets its own single-thread executor. The finally block shuts it down after
			// the task, so the thread does not linger between calls.
			ExecutorService executorService = Executors.newSingleThreadExecutor();
			executorService.execute(() -> {
				try {
					fn.run();
				} catch (Exception e) {
					// This exception is thrown on the worker thread, so it never reaches the
					// caller of runAsync. A null Runnable is ignored without starting a thread.
					throw ResultRuntimeException.of(e);
				} finally {
					executorService.shutdownNow();
				}
			});
		}
	}
	
	public static String getActuatorBasePath(ApplicationContext applicationContext) {
	    return FrameworkHelper0.getActuatorBasePath(applicationContext);
	}
	
	public static String randomAlphanumeric(int length) {
		return FrameworkHelper1.randomAlphanumeric(length);
	}
	
}
