package net.alsazo.springboot.helper;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.alsazo.springboot.annotation.ApiSkip;
import net.alsazo.springboot.annotation.Body;
import net.alsazo.springboot.annotation.Public;
import net.alsazo.springboot.entity.EntitySoftDelete;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.ApplicationInfo;
import net.alsazo.springboot.object.BeanInfo;
import net.alsazo.springboot.object.ClassScannerInput;
import net.alsazo.springboot.object.RequestInfo;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StorageKeyParam;
import net.alsazo.springboot.object.VersionInfo;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.springframework.boot.web.server.WebServer;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.util.PathMatcher;
import org.springframework.web.method.HandlerMethod;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class FrameworkHelper {

	public static final String PACKAGE 	= "net.alsazo.springboot";

	// Algorithm names passed to digest.
	public static final String SHA1 	= "sha1";
	public static final String SHA256	= "sha256";
	
	private FrameworkHelper() { }

	public static boolean isVirtualThreadEnabled(ApplicationContext context) {
		return FrameworkHelper0.isVirtualThreadEnabled(context);
	}
	
	public static void checkDependencies(ApplicationContext context) {
		FrameworkHelper0.checkDependencies(context);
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

	public static <T> T loadConfiguration(Resource resource, Class<T> clazz) throws Exception {
		byte[] src = FrameworkHelper.toByteArray(resource);
		return FrameworkHelper.loadConfiguration(src, clazz);
	}

	// Resolves the location, reads all bytes, then parses them, so the whole resource is held in
	// memory.
	public static  <T> T loadConfiguration(String location, Class<T> clazz) throws Exception {
		Resource resource = FrameworkHelper.getResource(location);
		return FrameworkHelper.loadConfiguration(resource, clazz);
	}
	
	private static DataMapper defaultDataMapper;
	
	// Null is rejected so the lazy getter never falls back to rebuilding after an explicit set.
	public static void setDefaultDataMapper(DataMapper dataMapper) {
		ErrorHelper.throwNull(dataMapper, () -> "dataMapper cannot be null");
		FrameworkHelper.defaultDataMapper = dataMapper;
	}
	
	// Fills the default lazily on first use. A later setDefaultDataMapper call replaces it,
	// including the value already handed out here.
	public static DataMapper defaultDataMapper() {
		if (FrameworkHelper.defaultDataMapper == null) {
			FrameworkHelper.defaultDataMapper = FrameworkHelper1.dataMapper();
		}
		return FrameworkHelper.defaultDataMapper;
	}
	
	private static BinarySerializer defaultBinarySerializer;
	
	public static void setDefaultBinarySerializer(BinarySerializer binarySerializer) {
		ErrorHelper.throwNull(binarySerializer, () -> "binarySerializer cannot be null");
		FrameworkHelper.defaultBinarySerializer = binarySerializer;
	}
	
	// Same lazy pattern as defaultDataMapper: created on first use, replaced by the setter.
	public static BinarySerializer defaultBinarySerializer() {
		if (FrameworkHelper.defaultBinarySerializer == null) {
			FrameworkHelper.defaultBinarySerializer = FrameworkHelper1.binarySerializer();
		}
		return FrameworkHelper.defaultBinarySerializer;
	}
	
	private static PathMatcher defaultPathMatcher;
	
	public static void setDefaultPathMatcher(PathMatcher pathMatcher) {
		ErrorHelper.throwNull(pathMatcher, () -> "pathMatcher cannot be null");
		FrameworkHelper.defaultPathMatcher = pathMatcher;
	}
	
	// Same lazy pattern as defaultDataMapper: created on first use, replaced by the setter.
	public static PathMatcher defaultPathMatcher() {
		if (FrameworkHelper.defaultPathMatcher == null) {
			FrameworkHelper.defaultPathMatcher = FrameworkHelper1.pathMatcher();
		}
		return FrameworkHelper.defaultPathMatcher;
	}
	
	public static boolean isReactiveApplication(ApplicationContext context) {
		return FrameworkHelper0.isReactive(context);
	}
	
	// Dispatches to the WebFlux or WebMvc lookup depending on the application type, with the same
	// arguments.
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
	
	public static ApplicationInfo getApplicationInfo(ApplicationContext context) {
		return FrameworkHelper0.getApplicationInfo(context);
	}
	
	public static VersionInfo getVersionInfo() {
		return FrameworkHelper0.getVersionInfo();
	}
	
	public static List<BeanInfo> getBeanInfos(ApplicationContext context) {
		return FrameworkHelper0.getBeanInfos(context);
	}
	
	public static boolean inNativeImage() {
		return FrameworkHelper0.inNativeImage();
	}
	
	public static <T> T getBean(
		ApplicationContext context, 
		Class<T> type
	) {
		return FrameworkHelper0.getBean(context, type);
	}
	
	public static <T> T getBean(
		ApplicationContext context, 
		String name, 
		Class<T> type
	) {
		return FrameworkHelper0.getBean(context, name, type);
	}
	
	public static <T> T getBean(
		ApplicationContext context, 
		String name
	) {
		return FrameworkHelper0.getBean(context, name);
	}
	
	public static <T> Collection<T> getBeans(ApplicationContext context, Class<T> type) {
		return FrameworkHelper0.getBeans(context, type);
	}
	
	public static <T> Collection<T> getBeans(ApplicationContext context, Class<T> type, boolean mostPriority) {
		return FrameworkHelper0.getBeans(context, type, mostPriority);
	}
	
	public static <T> Map<String, T> getMapBean(ApplicationContext context, Class<T> type) {
		return FrameworkHelper0.getMapBean(context, type);
	}
	
	public static void registerBean(
		ApplicationContext context,
		Class<?> clazz,
		String name,
		Object instance
	) throws Exception {
		FrameworkHelper0.registerBean(context, clazz, name, instance);
	}
	
	public static void removeBean(
		ApplicationContext context,
		String name
	) throws Exception {
		FrameworkHelper0.removeBean(context, name);
	}
	
	public static boolean isBodyRequest(HandlerMethod handlerMethod) {
		Body body = FrameworkHelper.getAnnotation(Body.class, handlerMethod);
		// The annotation alone is not enough; its request flag must also be true.
		return body != null && body.request();
	}
	
	// Handlers that are not a HandlerMethod, such as resource handlers, never have a readable
	// body.
	public static boolean isBodyReadable(Object handler) {
		return (ObjectHelper.isInstance(HandlerMethod.class, handler) && isBodyRequest((HandlerMethod) handler));
	}
	
	public static boolean isBodyResponse(HandlerMethod handlerMethod) {
		Body body = FrameworkHelper.getAnnotation(Body.class, handlerMethod);
		return body != null && body.response();
	}

	// Handlers that are not a HandlerMethod never have a writable body.
	public static boolean isBodyWritable(Object handler) {
		return (ObjectHelper.isInstance(HandlerMethod.class, handler) && isBodyResponse((HandlerMethod) handler));
	}
	
	public static WebServer getWebServer(ApplicationContext context) {
		return FrameworkHelper0.getWebServer(context);
	}
	
	public static int getPort(ApplicationContext context) {
		return FrameworkHelper0.getPort(context);
	}
	
	// Null counts as deleted; a soft-delete entity counts as deleted once deletedOn is set; any
	// other entity counts as live.
	public static boolean isDeleted(Object entity) {
		if (ObjectHelper.isInstance(EntitySoftDelete.class, entity)) {
			return ((EntitySoftDelete) entity).getDeletedOn() != null;
		}
		return entity == null;
	}
	
	// Lookup order is the method, then the bean type, then the method's declaring class, and the
	// first hit wins. The bean type can be a subclass of the declaring class, so its annotation
	// takes precedence. A null handlerMethod yields null.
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
	
	public static boolean isPublic(HandlerMethod handlerMethod) {
		// A method-level @Public(false) is found before any class-level @Public(true), so it makes
		// the endpoint non-public.
		Public $public = FrameworkHelper.getAnnotation(Public.class, handlerMethod);
		return $public != null && $public.value();
	}
	
	public static boolean isApiSkip(HandlerMethod handlerMethod) {
		// An @ApiSkip present with value false counts the same as no annotation.
		ApiSkip apiSkip = FrameworkHelper.getAnnotation(ApiSkip.class, handlerMethod);
		return apiSkip != null && apiSkip.value();
	}
	
	public static String replacePath(String path) {
		// Normalization is on by default.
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
	
	public static String encryptToBase64(String value, Integer factor) {
		// A null length is passed on for FrameworkHelper1 to handle.
		return FrameworkHelper.encryptToBase64(value, factor, null);
	}
	
	public static String encryptToBase64(String value) {
		// Both factor and length are passed as null.
		return FrameworkHelper.encryptToBase64(value, null, null);
	}
	
	public static String decryptFromBase64(String value) {
		return FrameworkHelper1.decryptFromBase64(value);
	}
	
	public static Result getErrorAsResult(Throwable error, int deep) {
		return FrameworkHelper1.getErrorAsResult(error, deep);
	}
	
	public static Result getErrorAsResult(Throwable error) {
		// Starts at depth 0.
		return FrameworkHelper1.getErrorAsResult(error, 0);
	}
	
	// A null or empty name selects the default transaction manager. entityTrxManager itself must
	// not be null.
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
	
	// skipNull is false here, so null source properties overwrite values in the target.
	public static void copyProperties(Object source, Object target, String... ignoreProperties) {
		FrameworkHelper.copyProperties(source, target, false, ignoreProperties);
	}
	
	// Builds "[appId+sep][prefix+sep]" with "~" as the default separator. For example, appId "app"
	// and prefix "cache" give "app~cache~". With encryption on, the result becomes
	// sha1("app~cache~") + "~". When neither part applies, the result is "" and no digest is
	// taken.
	public static String createStorageKeyPrefix(StorageKeyParam storageKeyParam, ApplicationContext applicationContext) {
		String keyPrefix = "";
		String separator = (String) ObjectHelper.useOrDefault(storageKeyParam.getSeparator(), "~");
		// The application id is added only when the flag is exactly TRUE; a null flag counts as
		// off.
		if (Boolean.TRUE.equals(storageKeyParam.getAppIdEnabled()) && applicationContext != null && applicationContext.getId() != null) {
			keyPrefix += applicationContext.getId() + separator;
		}
		String skpPrefix = (String) ObjectHelper.useOrDefault(storageKeyParam.getPrefix(), "");
		if (!skpPrefix.isEmpty()) {
			keyPrefix += skpPrefix + separator;
		} 
		// The empty check keeps an empty prefix empty instead of turning it into a digest of
		// nothing.
		if (!keyPrefix.isEmpty() && Boolean.TRUE.equals(storageKeyParam.getEncryptEnabled())) {
			keyPrefix = FrameworkHelper.digest(FrameworkHelper.SHA1, keyPrefix) + separator;
		}
		return keyPrefix;
	}
	
	// Parsing goes through URI first, so bad syntax fails with URISyntaxException before any URL
	// is built. URI.toURL also requires an absolute URI.
	public static URL getURL(String endpoint) throws MalformedURLException, URISyntaxException {
		return new URI(endpoint).toURL();
	}
	
	public static String getActuatorBasePath(ApplicationContext applicationContext) {
		return FrameworkHelper0.getActuatorBasePath(applicationContext);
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
	
}
