/*
 * Static helpers shared across the framework: they filter configuration down to a fixed set of
 * Hibernate keys, register servlet filters, throw failures as unchecked or Result-carrying
 * exceptions, load classes and build objects reflectively, and read bytes from URLs, files or the
 * classpath. They also read @Body, @Public and @ApiSkip off handler methods, expand path
 * placeholders, hash text and reversibly scramble strings into Base64. Several methods only
 * delegate to FrameworkUtil0, WebMvcUtil, WebFluxUtil or ErrorUtil. The one piece of shared state
 * is the key set loaded when the class initializes.
 */
package net.alsazo.springboot.util;

import java.io.File;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import net.alsazo.springboot.annotation.ApiSkip;
import net.alsazo.springboot.annotation.Body;
import net.alsazo.springboot.annotation.Public;
import net.alsazo.springboot.entity.EntitySoftDelete;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.exception.ResultException;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.object.ApplicationInfo;
import net.alsazo.springboot.object.BeanInfo;
import net.alsazo.springboot.object.RequestInfo;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.VersionInfo;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.web.server.WebServer;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.method.HandlerMethod;

public final class FrameworkUtil {

	private FrameworkUtil() {
	}
	
	public static final String	PACKAGE = "net.alsazo.springboot";
	
	public static final Character YES = 'Y';
	public static final Character NO  = 'N';
	
	/**
	 * Filled once at class initialization; every getHibernate method keeps only keys found in this
	 * set.
	 */
	private static final Set<String> hibernateKeys;
	
	static {
		hibernateKeys = FrameworkUtil0.getHibernateKeys();
	}
	
	public static void checkDependecies(ApplicationContext context) {
		FrameworkUtil0.checkDependecies(context);
	}
	
	/**
	 * For each known key k the property read is prefix + "." + k, so prefix "app.db" reads
	 * "app.db." + k; keys without a value are left out.
	 */
	public static Map<String, Object> getHibernateSettings(Environment environment, String prefix) {
		Map<String, Object> settings = new LinkedHashMap<>();
		for (String key : hibernateKeys) {
			Object val = environment.getProperty(prefix + "." + key);
			if (val != null) {
				settings.put(key, val);
			}
		}
		return settings;
	}
	
	/**
	 * Keeps the input map's order and copies null values as they are.
	 */
	public static Map<String, Object> getHibernateSettings(Map<String, ?> properties) {
		Map<String, Object> settings = new LinkedHashMap<>();
		for (Entry<String, ?> entry : properties.entrySet()) {
			if (hibernateKeys.contains(entry.getKey())) {
				settings.put(entry.getKey(), entry.getValue());
			}
		}
		return settings;
	}
	
	public static Properties getHibernateProperties(Environment environment, String prefix) {
		Properties properties = new Properties();
		for (String key : hibernateKeys) {
			Object val = environment.getProperty(prefix + "." + key);
			if (val != null) {
				properties.setProperty(key, val + "");
			}
		}
		return properties;
	}
	
	/**
	 * Null values are skipped because Properties, being a Hashtable, rejects them.
	 */
	public static Properties getHibernateProperties(Map<String, ?> settings) {
		Properties properties = new Properties();
		for (Entry<String, ?> entry : settings.entrySet()) {
			if (hibernateKeys.contains(entry.getKey()) && entry.getValue() != null) {
				properties.setProperty(entry.getKey(), entry.getValue() + "");
			}
		}
		return properties;
	}
		
	/**
	 * The Environment is handed to the filter before registration; order sets its position in the
	 * filter chain.
	 */
	public static <T extends GenericFilterBean> FilterRegistrationBean<T> createFilterBean(
			Environment env, T filter, int order, String... patterns) {
		filter.setEnvironment(env);		
		FilterRegistrationBean<T> bean = new FilterRegistrationBean<T>();
		bean.setFilter(filter);
		bean.addUrlPatterns(patterns);
		bean.setOrder(order);
		return bean;
	}
	
	/**
	 * Each exception variant throws rather than returns; the return type lets callers write throw
	 * FrameworkUtil.exception(...) so the compiler sees the branch end.
	 */
	public static RuntimeException exception(Throwable t) {
		throw new RuntimeException(t);
	}
	
	public static RuntimeException exception(String message) {
		throw new RuntimeException(message);
	}
	
	public static RuntimeException exception(Result result) {
		throw new ResultRuntimeException(result);
	}
	
	public static void throwIf(boolean condition, Result result) {
		if (condition) {
			FrameworkUtil.exception(result);
		}
	}
	
	public static void throwIf(boolean condition, String errorCode, String errorMessage) {
		throwIf(condition, Result.error(errorCode, errorMessage));
	}
	
	public static void throwIf(boolean condition, String errorMessage) {
		if (condition) {
			FrameworkUtil.exception(errorMessage);
		}
	}
	
	/**
	 * Wraps a ClassNotFoundException or any other loading failure in an unchecked
	 * RuntimeException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> classOf(String name, boolean initialize, ClassLoader loader) {
		try {
			return (Class<T>)Class.forName(name, initialize, loader);
		} catch (Exception ex) {
			throw FrameworkUtil.exception(ex);
		}		
	}
	
	@SuppressWarnings("unchecked")
	public static <T> Class<T> classOf(String name) {
		try {
			return (Class<T>)Class.forName(name);
		} catch (Exception ex) {
			throw FrameworkUtil.exception(ex);
		}		
	}
	
	public static <T> T newInstance(Class<?> clazz, Class<?>[] parameterTypes, Object... args) throws Exception {
		@SuppressWarnings("unchecked")
		T instance = (T)clazz.getConstructor(parameterTypes).newInstance(args);
		return instance;
	}
	
	/**
	 * The signature comes from each argument's runtime class, so the match is exact: an Integer
	 * argument needs an Integer parameter, not int; each argument must be non-null. With args null
	 * the types stay null, which getConstructor treats as the no-argument constructor.
	 */
	public static <T> T newInstance(Class<?> clazz, Object... args) throws Exception {
		Class<?>[] parameterTypes = null;
		if (args != null) {
			parameterTypes = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++) {
				parameterTypes[i] = args[i].getClass();
			}
		}
		return newInstance(clazz, parameterTypes, args);
	}
	
	public static <T> T newInstance(String name, Class<?>[] parameterTypes, Object... args) throws Exception {
		return newInstance(classOf(name), parameterTypes, args);
	}
	
	public static <T> T newInstance(String name, Object... args) throws Exception {
		return newInstance(classOf(name), args);
	}
	
	public static byte[] resourceBytes(String resource) throws Exception {
		byte[] content  = null;
		String resPath  = resource != null ? resource.trim() : "";
		if (resPath.isEmpty()) {
			content = new byte[0];
		} else if (resPath.startsWith("https://") || resPath.startsWith("http://")) {
			URL url = new URL(resPath);
			try (InputStream inputStream = url.openStream()) {
				content = IOUtils.toByteArray(inputStream);
			}
		} else {
			if (resPath.startsWith("file:")) {
				String path = resPath.substring("file:".length());
				content = FileUtils.readFileToByteArray(new File(path));
			} else {
				if (resPath.startsWith("classpath:")) {
					resPath = resPath.substring("classpath:".length());
				}
				ClassPathResource cpr = new ClassPathResource(resPath);
				try (InputStream inputStream = cpr.getInputStream()) {
					content = IOUtils.toByteArray(inputStream);
				}
			}
		}
		return content;
	}
	
	public static boolean isReactiveApplication(ApplicationContext context) {
		return FrameworkUtil0.isReactive(context);
	}
	
	public static List<RequestInfo> getRequestInfos(
            ApplicationContext context,
            boolean includeEmptyMethod) {
				
		// Reactive applications take their request mappings from WebFlux, all others from Spring
		// MVC.
		boolean isReactive = FrameworkUtil0.isReactive(context);
		if (isReactive) {
			return WebFluxUtil.getRequestInfos(context, includeEmptyMethod);
		}
		return WebMvcUtil.getRequestInfos(context, includeEmptyMethod);
	}
	
	public static Boolean isBodyRequest(HandlerMethod handlerMethod) {
		Body body = FrameworkUtil0.getAnnotation(Body.class, handlerMethod);
		return body != null ? body.request() : null;
	}
	
	public static Boolean isRequestReadable(Object handler) {
		if (handler instanceof HandlerMethod) {
			return isBodyRequest((HandlerMethod)handler);
		}
		return null;
	}
	
	public static Boolean isBodyResponse(HandlerMethod handlerMethod) {
		Body body = FrameworkUtil0.getAnnotation(Body.class, handlerMethod);
		return body != null ? body.response() : null;
	}
	
	public static Boolean isResponseWritable(Object handler) {
		if (handler instanceof HandlerMethod) {
			return isBodyResponse((HandlerMethod)handler);
		}
		return null;
	}
	
	public static WebServer getWebServer(ApplicationContext context) {
		return FrameworkUtil0.getWebServer(context);
	}
	
	public static int getPort(ApplicationContext context) {
		return FrameworkUtil0.getPort(context);
	}
	
	/**
	 * A soft-delete entity is deleted once deletedOn is set; any other non-null object is not
	 * deleted, while null counts as deleted.
	 */
	public static boolean isDeleted(Object entity) {
		if (entity instanceof EntitySoftDelete) {
			return ((EntitySoftDelete)entity).getDeletedOn() != null;
		}
		return entity == null;
	}
	
	/**
	 * Null and 'N' give false, 'Y' true, and any other character throws; the == tests compare
	 * boxed references, and autoboxed 'Y' and 'N' come from Character's shared cache.
	 */
	public static boolean isTrue(Character yn) {
		if (yn == null) {
			return false;
		}
		if (FrameworkUtil.YES == yn) {
			return true;
		}
		if (FrameworkUtil.NO == yn) {
			return false;
		}
		throw exception("Undefined boolean character: " + yn);
	}
	
	public static <T extends Annotation> T getAnnotation(Class<T> clazz, HandlerMethod handlerMethod) {
		return FrameworkUtil0.getAnnotation(clazz, handlerMethod);
	}
	
	public static boolean isPublic(HandlerMethod handlerMethod) {
		Public anPublic = FrameworkUtil0.getAnnotation(Public.class, handlerMethod);
		return anPublic != null && anPublic.value();
	}
	
	public static boolean isApiSkip(HandlerMethod handlerMethod) {
		ApiSkip anApiSkip = FrameworkUtil.getAnnotation(ApiSkip.class, handlerMethod);
		return anApiSkip != null && anApiSkip.value();
	}
	
	public static String replacePath(String path) {
		return replacePath(path, true);
	}
	
	/**
	 * With normalizedSlash both slash kinds become the platform separator, so
	 * "{user.dir}/logs\\app" ends in "logs", separator, "app".
	 */
	public static String replacePath(String path, boolean normalizedSlash) {
		if (path != null) {
			path = path
				.replace("{user.home}", 	System.getProperty("user.home"))
				.replace("{java.home}", 	System.getProperty("java.home"))				
				.replace("{java.io.tmpdir}", System.getProperty("java.io.tmpdir"))
				.replace("{user.dir}", 		System.getProperty("user.dir"));
			if (normalizedSlash) {
				path = path.replace("\\", "/").replace("/", File.separator);
			}
		}
		return path;
	}
	
	/**
	 * Hashes the text's bytes in the default charset; adding 0x100 forces three hex digits and
	 * substring(1) drops the leading 1, so byte 0x0a gives 266, "10a", then "0a". Null text gives
	 * "".
	 */
	public static String digest(String algorithm, String text) {
		String result = "";
		if (text != null) {
			try {
				MessageDigest md = MessageDigest.getInstance(algorithm);
				byte[] hashInBytes = md.digest(text.getBytes()); 
				StringBuilder sb = new StringBuilder(); 
				for (byte b : hashInBytes) { 
					sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
				}
				result = sb.toString();
			} catch (Exception ex) {
				throw exception(ex);
			}
		} 
		return result;
	}
	
	public static ApplicationInfo getApplicationInfo(ApplicationContext context) {
		return FrameworkUtil0.getApplicationInfo(context);
	}
	
	public static VersionInfo getVersionInfo(ApplicationContext context) {
		return FrameworkUtil0.getVersionInfo(context);
	}
	
	public static List<BeanInfo> getBeanInfos(ApplicationContext applicationContext) {
		return FrameworkUtil0.getBeanInfos(applicationContext);
	}
	
	public static <T> T getOrDefault(T value, T defaultValue) {
		if (value != null) {
			return value;
		}
		return defaultValue;
	}
	
	/**
	 * Adds factor (default 64, allowed 0 to 255) to the first length bytes, or to all bytes when
	 * length is null, negative or 0, wrapping through the byte cast; a length above the byte count
	 * throws. For "A" with factor 64, 65 + 64 = 129 becomes byte 0x81 and the payload "gQ==".
	 */
	public static String encryptToBase64(String str, Integer factor, Integer length) {
		if (factor == null) factor = 64;
		if (factor < 0 || factor >= 256) {
			throw exception("Invalid factor: " + factor + " (0 - 255)");
		}
		if (length == null || length < 0) length = 0;
		byte[] bytes = str.getBytes();
		if (bytes.length < length) {
			throw exception("Invalid length: " + length);
		}
		if (length == 0) {
			for (int i=0; i<bytes.length; i++) {
				bytes[i] = (byte)(factor + bytes[i]);
			}
		} else {
			for (int i = 0; i < length; i++) {
				bytes[i] = (byte)(factor + bytes[i]);
			}
		}
		String content = Base64.getEncoder().encodeToString(bytes);
		// The frame is a 36-character UUID, factor, "$", payload, "@", length, e.g. uuid +
		// "64$gQ==@0"; the random UUID makes repeated calls on the same input differ.
		content = (StringUtils.leftPad(UUID.randomUUID().toString(), 36, ' ')) + factor + "$" + content + "@" + length;
		content = Base64.getEncoder().encodeToString(content.getBytes());
		return content;
	}
	
	public static String encryptToBase64(String str, Integer factor) {
		return encryptToBase64(str, factor, null);
	}
	
	public static String encryptToBase64(String str) {
		return encryptToBase64(str, null, null);
	}
	
	/**
	 * Reverses encryptToBase64: skips the 36-character prefix, reads factor before the first "$"
	 * and length after the last "@", decodes the payload between them and subtracts factor from
	 * the same bytes; malformed input is rethrown unchecked.
	 */
	public static String decryptFromBase64(String str) {
		try {
			String sdec = new String(Base64.getDecoder().decode(str)).substring(36);
			int idx = sdec.indexOf("$");
			Integer factor = Integer.parseInt(sdec.substring(0, idx));
			sdec = sdec.substring(idx + 1);
			idx  = sdec.lastIndexOf("@");
			Integer length = Integer.parseInt(sdec.substring(idx + 1));
			sdec = sdec.substring(0, idx);
			byte[] decode  = Base64.getDecoder().decode(sdec.substring(0, idx));
			if (length == 0) {
				for (int i = 0; i < decode.length; i++) {
					decode[i] = (byte) (decode[i] - factor);
				}
			} else {
				for (int i = 0; i < length; i++) {
					decode[i] = (byte) (decode[i] - factor);
				}
			}
			return new String(decode);
		} catch (Exception ex) {
			throw exception(ex);
		}
	}

	/**
	 * A ResultException or ResultRuntimeException found by ErrorUtil.getCause hands back its own
	 * Result; any other cause becomes an error Result built from ErrorUtil.getErrors.
	 */
	public static Result getErrorAsResult(Throwable t) {
		Throwable ex = ErrorUtil.getCause(t);
		Result result = null;
		if (ex instanceof ResultException) {
			result = ((ResultException)ex).getResult();
		} else if (ex instanceof ResultRuntimeException) {
			result = ((ResultRuntimeException)ex).getResult();
		} else {
			result = Result.error(ErrorUtil.getErrors(ex, true));
		}
		return result;
	}
	
	/**
	 * A null or empty name selects the default transaction manager info.
	 */
	public static TrxManagerInfo getTrxManagerInfo(EntityTrxManager entityTrxManager, String name) {
		if (name == null || name.isEmpty()) {
			return entityTrxManager.getDefaultTrxManagerInfo();
		}
		return entityTrxManager.getTrxManagerInfo(name);		
	}
		
}
