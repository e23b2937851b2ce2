package net.alsazo.springboot.helper;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;

import org.springframework.context.ApplicationContext;

/**
 * Private helper of NativeImageHelper.Module: the class names of each module, found by scanning its
 * packages and, where a context is given, the classes of the context's beans that belong to it.
 */
final class NativeImageHelper1 {

	private static final String ROOT = "net.alsazo.springboot.";

	private static final String[] COMMON = { "object", "helper", "definition", "annotation", "exception", "bean",
			"context", "util", "support", "launcher", "future", "module" };

	private NativeImageHelper1() {}

	static Collection<String> allModuleClassNames(ApplicationContext applicationContext) {
		Set<String> names = new LinkedHashSet<>();
		names.addAll(getJdkClassNames());
		names.addAll(getCommonClassNames());
		names.addAll(getAdminClassNames(applicationContext));
		names.addAll(getAmazonS3ClassNames());
		names.addAll(getApiClassNames(applicationContext));
		names.addAll(getAuditClassNames(applicationContext));
		names.addAll(getCacheClassNames(applicationContext));
		names.addAll(getCrudClassNames(applicationContext));
		names.addAll(getEntityClassNames(applicationContext));
		names.addAll(getFilterClassNames(applicationContext));
		names.addAll(getGridClassNames());
		names.addAll(getHtmlUnitClassNames());
		names.addAll(getInitClassNames());
		names.addAll(getInterceptorClassNames(applicationContext));
		names.addAll(getJobClassNames());
		names.addAll(getKafkaClassNames());
		names.addAll(getMailClassNames());
		names.addAll(getMapperClassNames(applicationContext));
		names.addAll(getMessageClassNames(applicationContext));
		names.addAll(getRedisClassNames());
		names.addAll(getReportClassNames());
		names.addAll(getRestClassNames(applicationContext));
		names.addAll(getSecurityClassNames(applicationContext));
		names.addAll(getSerializerClassNames(applicationContext));
		names.addAll(getSingletonClassNames());
		names.addAll(getSysParamClassNames());
		names.addAll(getTaskClassNames());
		names.addAll(getWebClassNames(applicationContext));
		names.addAll(getJsonWebTokenClassNames());
		names.addAll(getImageIOClassNames());
		return names;
	}

	/**
	 * The JDK types of the fields declared by the common classes.
	 */
	static Collection<String> getJdkClassNames() {
		Set<String> names = new LinkedHashSet<>();
		for (Class<?> type : NativeImageHelper.convertToClasses(getCommonClassNames())) {
			try {
				for (Field field : type.getDeclaredFields()) {
					Class<?> fieldType = field.getType();
					while (fieldType.isArray()) {
						fieldType = fieldType.getComponentType();
					}
					if (fieldType.getName().startsWith("java.")) {
						names.add(fieldType.getName());
					}
				}
			} catch (NoClassDefFoundError | Exception ignore) {
				// a class whose fields cannot be read adds nothing
			}
		}
		return names;
	}

	static Collection<String> getCommonClassNames() {
		return scan(null, COMMON);
	}

	static Collection<String> getAdminClassNames(ApplicationContext applicationContext) {
		return scan(applicationContext, "admin");
	}

	static Collection<String> getAmazonS3ClassNames() {
		return scan(null, "amazon");
	}

	static Collection<String> getApiClassNames(ApplicationContext applicationContext) {
		return scan(applicationContext, "api");
	}

	static Collection<String> getAuditClassNames(ApplicationContext applicationContext) {
		return scan(applicationContext, "audit");
	}

	static Collection<String> getCacheClassNames(ApplicationContext applicationContext) {
		return scan(applicationContext, "cache");
	}

	static Collection<String> getCrudClassNames(ApplicationContext applicationContext) {
		return scan(applicationContext, "crud");
	}

	static Collection<String> getEntityClassNames(ApplicationContext applicationContext) {
		return scan(applicationContext, "entity", "converter", "generator");
	}

	static Collection<String> getFilterClassNames(ApplicationContext applicationContext) {
		return scan(applicationContext, "filter");
	}

	static Collection<String> getGridClassNames() {
		return scan(null, "grid");
	}

	static Collection<String> getHtmlUnitClassNames() {
		return scan(null, "htmlunit");
	}

	static Collection<String> getInitClassNames() {
		return scan(null, "init");
	}

	static Collection<String> getInterceptorClassNames(ApplicationContext applicationContext) {
		return scan(applicationContext, "interceptor");
	}

	static Collection<String> getJobClassNames() {
		return scan(null, "job");
	}

	static Collection<String> getKafkaClassNames() {
		return scan(null, "kafka");
	}

	static Collection<String> getMailClassNames() {
		return scan(null, "mail");
	}

	static Collection<String> getMapperClassNames(ApplicationContext applicationContext) {
		return scan(applicationContext, "mapper");
	}

	static Collection<String> getMessageClassNames(ApplicationContext applicationContext) {
		return scan(applicationContext, "message");
	}

	static Collection<String> getRedisClassNames() {
		return scan(null, "redis");
	}

	static Collection<String> getReportClassNames() {
		return scan(null, "report");
	}

	static Collection<String> getRestClassNames(ApplicationContext applicationContext) {
		return scan(applicationContext, "rest");
	}

	static Collection<String> getSecurityClassNames(ApplicationContext applicationContext) {
		return scan(applicationContext, "security");
	}

	static Collection<String> getSerializerClassNames(ApplicationContext applicationContext) {
		return scan(applicationContext, "serializer");
	}

	static Collection<String> getSingletonClassNames() {
		return scan(null, "singleton");
	}

	static Collection<String> getSysParamClassNames() {
		return scan(null, "sysparam");
	}

	static Collection<String> getTaskClassNames() {
		return scan(null, "task");
	}

	static Collection<String> getWebClassNames(ApplicationContext applicationContext) {
		return scan(applicationContext, "advice", "config", "writer", "wrapper");
	}

	static Collection<String> getJsonWebTokenClassNames() {
		return NativeImageHelper.allClassNameInPackage("io.jsonwebtoken");
	}

	/**
	 * The image reader and writer providers registered with ImageIO, and the plug-ins they name.
	 */
	static Collection<String> getImageIOClassNames() {
		Set<String> names = new LinkedHashSet<>();
		IIORegistry registry = IIORegistry.getDefaultInstance();
		registry.getServiceProviders(ImageReaderSpi.class, false).forEachRemaining(spi -> {
			names.add(spi.getClass().getName());
			names.add(spi.getPluginClassName());
		});
		registry.getServiceProviders(ImageWriterSpi.class, false).forEachRemaining(spi -> {
			names.add(spi.getClass().getName());
			names.add(spi.getPluginClassName());
		});
		return names;
	}

	/**
	 * The classes of the module's packages, then the classes of the context's beans that are of a
	 * module type, such as an application's subclass of a module's controller.
	 */
	private static Collection<String> scan(ApplicationContext applicationContext, String... modules) {
		String[] packages = new String[modules.length];
		for (int i = 0; i < modules.length; i++) {
			packages[i] = ROOT + modules[i];
		}
		Set<String> names = new LinkedHashSet<>(NativeImageHelper.allClassNameInPackage(packages));
		if (applicationContext != null) {
			List<Class<?>> types = List.copyOf(NativeImageHelper.convertToClasses(names));
			for (String beanName : applicationContext.getBeanDefinitionNames()) {
				Class<?> beanType = applicationContext.getType(beanName);
				if (beanType != null && !names.contains(beanType.getName())) {
					for (Class<?> type : types) {
						if (type.isAssignableFrom(beanType)) {
							names.add(beanType.getName());
							break;
						}
					}
				}
			}
		}
		return names;
	}

}
