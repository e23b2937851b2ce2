/*
 * Static entry point for framework utilities. Most methods forward to FrameworkHelper0 for
 * context, bean and server queries, or to FrameworkHelper1 for resources, configuration parsing,
 * digests, errors and property copying. getRequestInfos chooses WebFluxHelper or WebMvcHelper
 * depending on whether the context is reactive. Three process-wide defaults, a DataMapper, a
 * BinarySerializer and a PathMatcher, are built by FrameworkHelper1 on first read unless a setter
 * installed one first. Hibernate settings are filtered against a key set loaded once when the
 * class initializes, and handler annotations are looked up on the method, then the bean type, then
 * the declaring class.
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

import net.alsazo.springboot.annotation.ApiSkip;
import net.alsazo.springboot.annotation.Body;
import net.alsazo.springboot.annotation.Public;
import net.alsazo.springboot.entity.EntitySoftDelete;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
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
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.util.PathMatcher;
import org.springframework.web.method.HandlerMethod;

public final class FrameworkHelper {
	
	public static final String PACKAGE = "net.alsazo.springboot";
	
	public static final String SHA1 = "sha1";
	public static final String SHA256 = "sha256";
	
	private FrameworkHelper() {}
	
	/**
	 * 
	 * @param context
	 * @return boolean
	 */
	public static boolean isVirtualThreadEnabled(ApplicationContext context) {
		return FrameworkHelper0.isVirtualThreadEnabled(context);
	}
	
	/**
	 * 
	 * @param context
	 */
	public static void checkDependencies(ApplicationContext context) {
		FrameworkHelper0.checkDependencies(context);
	}
	
	/**
	 * Built once when the class initializes; all four Hibernate methods keep only keys found in
	 * this set.
	 */
	private static final StringSet hibernateKeys = FrameworkHelper0.getHibernateKeys();
	
	/**
	 * 
	 * @param environment
	 * @param base
	 * @return Map
	 */
	public static Map<String, Object> getHibernateSettings(Environment environment, String base) {
		// Each key is read as base + "." + key, so base "db" and key k read property "db.k"; the
		// result is keyed by the bare key k, and missing properties are left out.
		Map<String, Object> map = new LinkedHashMap<>();
		for (String key: hibernateKeys) {
			Object value = environment.getProperty(base + "." + key);
			if (value != null) {
				map.put(key, value);
			}
		}
		return map;
	}
	
	/**
	 * 
	 * @param config
	 * @return Map
	 */
	public static Map<String, Object> getHibernateSettings(Map<String, ?> config) {
		// Unlike the Properties overload, null values are kept here, and entries come out in the
		// config map's iteration order.
		Map<String, Object> map = new LinkedHashMap<>();
		for (Map.Entry<String, ?> entry: config.entrySet()) {
			if (hibernateKeys.contains(entry.getKey())) {
				map.put(entry.getKey(), entry.getValue());
			}
		}
		return map;
	}
	
	/**
	 * 
	 * @param environment
	 * @param base
	 * @return Properties
	 */
	public static Properties getHibernateProperties(Environment environment, String base) {
		// value + "" turns each property value into its string form, because Properties holds
		// strings.
		Properties properties = new Properties();
		for (String key: hibernateKeys) {
			Object value = environment.getProperty(base + "." + key);
			if (value != null) {
				properties.setProperty(key, value + "");
			}
		}
		return properties;
	}
	
	/**
	 * 
	 * @param config
	 * @return Properties
	 */
	public static Properties getHibernateProperties(Map<String, ?> config) {
		Properties properties = new Properties();
		for (Map.Entry<String, ?> entry: config.entrySet()) {
			// Null values are skipped because Properties, a Hashtable, rejects null values.
			if (hibernateKeys.contains(entry.getKey()) && entry.getValue() != null) {
				properties.setProperty(entry.getKey(), entry.getValue() + "");
			}
		}
		return properties;
	}
	
	/**
	 * 
	 * @param resolver
	 * @param path
	 * @return Resource
	 */
	public static Resource getResource(ResourcePatternResolver resolver, String path) {
		return FrameworkHelper1.getResource(resolver, path);
	}
	
	/**
	 * 
	 * @param path
	 * @return Resource
	 */
	public static Resource getResource(String path) {
		// Passes a null resolver, which leaves the choice of resolver to FrameworkHelper1.
		return FrameworkHelper1.getResource(null, path); 
	}
	
	
	/**
	 * 
	 * @param resolver
	 * @param pattern
	 * @return Resource[]
	 */
	@SuppressWarnings("deprecation")
	public static Resource[] getResources(ResourcePatternResolver resolver, String pattern) {
		return FrameworkHelper1.getResources(resolver, pattern); 
	}
	
	/**
	 * 
	 * @param pattern
	 * @return Resource[]
	 */
	public static Resource[] getResources(String pattern) {
		return FrameworkHelper1.getResources(null, pattern); 
	}
	
	/**
	 * 
	 * @param bytes
	 * @param type
	 * @return T
	 * @throws Exception
	 */
	public static <T> T loadConfiguration(byte[] bytes, Class<T> type) throws Exception {
		return FrameworkHelper1.loadConfiguration(bytes, type);
	}
	
	/**
	 * 
	 * @param resource
	 * @param type
	 * @return T
	 * @throws Exception
	 */
	public static <T> T loadConfiguration(Resource resource, Class<T> type) throws Exception {
		// Reads the resource's whole content into memory and then parses it with the byte[]
		// overload.
		return loadConfiguration(resource.getContentAsByteArray(), type);
	}
	
	/**
	 * 
	 * @param path
	 * @param type
	 * @return T
	 * @throws Exception
	 */
	public static <T> T loadConfiguration(String path, Class<T> type) throws Exception {
		// The path is used as given, with no replacePath call, so callers that need placeholders
		// resolved call replacePath first, as GridHelper0.definition does.
		Resource resource = getResource(path);
		return loadConfiguration(resource, type);
	}
	
	/**
	 * 
	 * @param mapper
	 */
	public static void setDefaultDataMapper(DataMapper mapper) {
		// A null mapper is rejected, so once this setter has run, defaultDataMapper returns the
		// installed mapper and never builds one.
		ErrorHelper.throwNull(mapper, "dataMapper cannot be null");
		defaultDataMapper = mapper;
	}
	
	private static DataMapper defaultDataMapper;
	
	/**
	 * 
	 * @return DataMapper
	 */
	public static DataMapper defaultDataMapper() {
		// Built on the first call when no setter has run; a later setDefaultDataMapper call
		// replaces the built instance.
		if (defaultDataMapper == null) {
			defaultDataMapper = FrameworkHelper1.dataMapper();
		}
		return defaultDataMapper;
	}
	
	/**
	 * 
	 * @param serializer
	 */
	public static void setDefaultBinarySerializer(BinarySerializer serializer) {
		ErrorHelper.throwNull(serializer, "binarySerializer cannot be null");
		defaultBinarySerializer = serializer;
	}
	
	private static BinarySerializer defaultBinarySerializer;
	
	/**
	 * 
	 * @return BinarySerializer
	 */
	public static BinarySerializer defaultBinarySerializer() {
		// Same lazy rule as defaultDataMapper: FrameworkHelper1 builds the serializer only if none
		// has been set.
		if (defaultBinarySerializer == null) {
			defaultBinarySerializer = FrameworkHelper1.binarySerializer();
		}
		return defaultBinarySerializer;
	}
	
	/**
	 * 
	 * @param matcher
	 */
	public static void setDefaultPathMatcher(PathMatcher matcher) {
		ErrorHelper.throwNull(matcher, "pathMatcher cannot be null");
		defaultPathMatcher = matcher;
	}
	
	private static PathMatcher defaultPathMatcher;
	
	/**
	 * 
	 * @return PathMatcher
	 */
	public static PathMatcher defaultPathMatcher() {
		// Same lazy rule: FrameworkHelper1 supplies the matcher only if setDefaultPathMatcher has
		// not already installed one.
		if (defaultPathMatcher == null) {
			defaultPathMatcher = FrameworkHelper1.pathMatcher();
		}
		return defaultPathMatcher;
	}
	
	/**
	 * 
	 * @param context
	 * @return boolean
	 */
	public static boolean isReactiveApplication(ApplicationContext context) {
		return FrameworkHelper0.isReactive(context);
	}
	
	/**
	 * 
	 * @param context
	 * @param beanName
	 * @param includeEmptyMethod
	 * @return List<RequestInfo>
	 */
	public static List<RequestInfo> getRequestInfos(ApplicationContext context, String beanName, boolean includeEmptyMethod) {
		// Reactive contexts list WebFlux handlers and all others list WebMvc handlers, so each
		// call returns results from only one stack.
		boolean reactive = FrameworkHelper0.isReactive(context);
		if (reactive) {
			return WebFluxHelper.getRequestInfos(context, beanName, includeEmptyMethod);
		}
		return WebMvcHelper.getRequestInfos(context, beanName, includeEmptyMethod);
	}
	
	/**
	 * 
	 * @param context
	 * @return ApplicationInfo
	 */
	public static ApplicationInfo getApplicationInfo(ApplicationContext context) {
		return FrameworkHelper0.getApplicationInfo(context);
	}
	
	/**
	 * 
	 * @return VersionInfo
	 */
	public static VersionInfo getVersionInfo() {
		return FrameworkHelper0.getVersionInfo();
	}
	
	/**
	 * 
	 * @param context
	 * @return List<BeanInfo>
	 */
	public static List<BeanInfo> getBeanInfos(ApplicationContext context) {
		return FrameworkHelper0.getBeanInfos(context);
	}
	
	/**
	 * 
	 * @return boolean
	 */
	public static boolean inNativeImage() {
		return FrameworkHelper0.inNativeImage();
	}
	
	/**
	 * 
	 * @param context
	 * @param type
	 * @param name
	 * @param instance
	 * @throws Exception
	 */
	public static void registerBean(ApplicationContext context, Class<?> type, String name, Object instance) throws Exception {
		FrameworkHelper0.registerBean(context, type, name, instance);
	}
	
	/**
	 * 
	 * @param context
	 * @param name
	 * @throws Exception
	 */
	public static void removeBean(ApplicationContext context, String name) throws Exception {
		FrameworkHelper0.removeBean(context, name);
	}
	
	/**
	 * 
	 * @param handler
	 * @return boolean
	 */
	public static boolean isBodyRequest(HandlerMethod handler) {
		Body body = getAnnotation(Body.class, handler);
		// The handler is a body request only when a Body annotation is found and its request flag
		// is true; an annotation with request false counts as not a body request.
		return body != null && body.request();
	}
	
	/**
	 * 
	 * @param handler
	 * @return boolean
	 */
	public static boolean isBodyReadable(Object handler) {
		// Handlers that are not a HandlerMethod give false without an annotation lookup.
		if (ObjectHelper.isInstance(HandlerMethod.class, handler)) {
			return isBodyRequest((HandlerMethod) handler);
		}
		return false;
	}
	
	/**
	 * 
	 * @param handler
	 * @return boolean
	 */
	public static boolean isBodyResponse(HandlerMethod handler) {
		Body body = getAnnotation(Body.class, handler);
		return body != null && body.response();
	}
	
	/**
	 * 
	 * @param handler
	 * @return boolean
	 */
	public static boolean isBodyWritable(Object handler) {
		// As in isBodyReadable, handlers that are not a HandlerMethod give false.
		if (ObjectHelper.isInstance(HandlerMethod.class, handler)) {
			return isBodyResponse((HandlerMethod) handler);
		}
		return false;
	}
	
	/**
	 * 
	 * @return WebServer
	 */
	public static WebServer getWebServer(ApplicationContext context) {
		return FrameworkHelper0.getWebServer(context);
	}
	
	/**
	 * 
	 * @return int
	 */
	public static int getPort(ApplicationContext context) {
		return FrameworkHelper0.getPort(context);
	}
	
	/**
	 * if not as EntitySoftDelete, true only for null
	 * @param entity
	 * @return boolean
	 */
	public static boolean isDeleted(Object entity) {
		// For a soft-delete entity, deleted means deletedOn is set, e.g. an entity with a null
		// deletedOn gives false.
		if (ObjectHelper.isInstance(EntitySoftDelete.class, entity)) {
			return ((EntitySoftDelete) entity).getDeletedOn() != null;
		}
		return entity == null;
	}
	
	
	/**
	 * 
	 * @param <T>
	 * @param type
	 * @param handler
	 * @return <T>
	 */
	public static <T extends Annotation> T getAnnotation(Class<T> type, HandlerMethod handler) {
		// The first match wins: an annotation on the method overrides one on the bean's runtime
		// type, which overrides one on the declaring class; a null handler gives null.
		T annotation = null;
		if (handler != null) {
			annotation = handler.getMethod().getAnnotation(type);
			if (annotation == null) {
				annotation = handler.getBeanType().getAnnotation(type);
				if (annotation == null) {
					annotation = handler.getMethod().getDeclaringClass().getAnnotation(type);
				}
			}	
		}
		return annotation;
	}
	
	/**
	 * 
	 * @param handler
	 * @return boolean
	 */
	public static boolean isPublic(HandlerMethod handler) {
		Public anno = getAnnotation(Public.class, handler);
		// A Public annotation with value false counts the same as no annotation.
		return anno != null && anno.value();
	}
	
	/**
	 * 
	 * @param handler
	 * @return boolean
	 */
	public static boolean isApiSkip(HandlerMethod handler) {
		ApiSkip anno = getAnnotation(ApiSkip.class, handler);
		return anno != null && anno.value();
	}
	
	/**
	 * 
	 * @param path
	 * @return
	 */
	public static String replacePath(String path) {
		// Uses normalized true by default.
		return replacePath(path, true);
	}
	
	/**
	 * 
	 * @param path
	 * @param normalized
	 * @return String
	 */
	public static String replacePath(String path, boolean normalized) {
		return FrameworkHelper1.replacePath(path, normalized);
	}
	
	/**
	 * 
	 * @param algorithm
	 * @param keyword
	 * @return
	 */
	public static String digest(String algorithm, String keyword) {
		return FrameworkHelper1.digest(algorithm, keyword);
	}
	
	/**
	 * 
	 * @param keyword
	 * @param factor
	 * @param length
	 * @return String
	 */
	public static String encryptToBase64(String keyword, Integer factor, Integer length) {
		return FrameworkHelper1.encryptToBase64(keyword, factor, length);
	}
	
	/**
	 * 
	 * @param keyword
	 * @param factor
	 * @return String
	 */
	public static String encryptToBase64(String keyword, Integer factor) {
		// A null length, and in the one-argument overload also a null factor, leave both to
		// FrameworkHelper1.
		return encryptToBase64(keyword, factor, null);
	}
	
	/**
	 * 
	 * @param keyword
	 * @return String
	 */
	public static String encryptToBase64(String keyword) {
		return encryptToBase64(keyword, null, null);
	}
	
	/**
	 * 
	 * @param value
	 * @return String
	 */
	public static String decryptFromBase64(String value) {
		return FrameworkHelper1.decryptFromBase64(value);
	}
	
	/**
	 * 
	 * @param throwable
	 * @param deep
	 * @return
	 */
	public static Result getErrorAsResult(Throwable throwable, int deep) {
		return FrameworkHelper1.getErrorAsResult(throwable, deep);
	}
	
	/**
	 * 
	 * @param throwable
	 * @return
	 */
	public static Result getErrorAsResult(Throwable throwable) {
		// A deep of 0 is passed to the two-argument overload.
		return FrameworkHelper1.getErrorAsResult(throwable, 0);
	}
	
	/**
	 * 
	 * @param manager
	 * @param identity
	 * @return TrxManagerInfo
	 */
	public static TrxManagerInfo getTrxManagerInfo(EntityTrxManager manager, String identity) {
		// A null or empty identity selects the default transaction manager info instead of a named
		// one.
		if (identity != null && !identity.isEmpty()) {
			return manager.getTrxManagerInfo(identity);
		}
		return manager.getDefaultTrxManagerInfo();
	}
	
	/**
	 * 
	 * @param source
	 * @param target
	 * @param skipNull
	 * @param ignoreProperties
	 */
	public static void copyProperties(Object source, Object target, boolean skipNull, String... ignoreProperties) {
		FrameworkHelper1.copyProperties(source, target, skipNull, ignoreProperties);
	}
	
	/**
	 * 
	 * @param source
	 * @param target
	 * @param ignoreProperties
	 */
	public static void copyProperties(Object source, Object target, String... ignoreProperties) {
		// skipNull false means null source values are also passed to the copy, apart from the
		// ignored properties.
		copyProperties(source, target, false, ignoreProperties);
	}
	
	/**
	 * 
	 * @param param
	 * @param context
	 * @return String
	 */
	public static String createStorageKeyPrefix(StorageKeyParam param, ApplicationContext context) {
		String keyPrefix = "";
		// Example: separator unset gives "~"; app id enabled with id "app" and prefix "grid" give
		// "app~grid~".
		String separator = ObjectHelper.useOrDefault(param.getSeparator(), "~");
		
		if (Boolean.TRUE.equals(param.getAppIdEnabled()) && context != null && context.getId() != null) {
			keyPrefix += context.getId() + separator;
		}
		
		String skpPrefix = ObjectHelper.useOrDefault(param.getPrefix(), "");
		if (!skpPrefix.isEmpty()) {
			keyPrefix += skpPrefix + separator;
		}
		
		// Encryption applies only to a non-empty prefix, so with no app id and no prefix the
		// result stays "" and no digest is taken; otherwise, as in the "app~grid~" example, the
		// prefix becomes the SHA-1 digest of that text plus the separator.
		if (!keyPrefix.isEmpty() && Boolean.TRUE.equals(param.getEncryptEnabled())) {
			keyPrefix = digest(SHA1, keyPrefix) + separator;
		}
		
		return keyPrefix;
	}
	
	/**
	 * 
	 * @param endpoint
	 * @return URL
	 * @throws MalformedURLException
	 * @throws URISyntaxException 
	 */
	public static URL getURL(String endpoint) throws MalformedURLException, URISyntaxException {
		// Parsing through URI first means bad syntax throws URISyntaxException, and URI.toURL
		// throws IllegalArgumentException when the endpoint is not absolute.
		URI uri = new URI(endpoint);
		return uri.toURL();
	}
	
	/**
	 * 
	 * @param context
	 * @return String
	 */
	public static String getActuatorBasePath(ApplicationContext context) {
		return FrameworkHelper0.getActuatorBasePath(context);
	}
	
	/**
	 * 
	 * @param count
	 * @return String
	 */
	public static String randomAlphanumeric(int count) {
		return FrameworkHelper1.randomAlphanumeric(count);
	}
	
}
