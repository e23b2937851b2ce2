/*
 * Shared static helpers that load classpath resources, read configuration bytes, scan class names
 * and apply small text transforms. A static block builds the binary serializer and a synchronized
 * cache of Spring resource pattern resolvers keyed by class loader, with the null key holding a
 * default resolver. Lookups by location go through that cache. The string-location lookups try the
 * default resolver first, then the loaders of types 4, 3 and 0, and stop at the first hit. Class
 * scanning yields names that convertToClasses then loads, optionally adding each class's direct
 * supertypes.
 */
package net.alsazo.springboot.helper;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.alsazo.springboot.exception.ResultException;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.mapper.YamlMapper;
import net.alsazo.springboot.mapper.YamlMapperImpl;
import net.alsazo.springboot.object.ClassScannerInput;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.serializer.BinarySerializer;
import net.alsazo.springboot.serializer.DataMapperBinarySerializer;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.PathMatcher;

final class FrameworkHelper1 {

	private FrameworkHelper1() {
	}

	// Class loader types tried, in order, after the default resolver
	private static final int[] classLoaderTypes 		= new int[] { 4, 3, 0 };
	private static final Resource[] emptyResources 		= new Resource[0];
	
	/**
	 * Cache of resolvers per class loader. HashMap allows the null key used for the default
	 * resolver, and the synchronized wrapper lets concurrent lookups share the map.
	 */
	private static final Map<ClassLoader, ResourcePatternResolver> resourcePatternResolvers;

	private static final YamlMapper yamlMapper 			= new YamlMapperImpl();
	private static final DataMapper dataMapper 			= new DataMapperImpl();
	private static final PathMatcher pathMatcher 		= new AntPathMatcher();
	private static final BinarySerializer binarySerializer;

	static {
		DataMapperBinarySerializer dataMapperBinarySerializer = new DataMapperBinarySerializer();
		try {
			// The serializer must finish its setup before use; a failure aborts class
			// initialization with the wrapped exception.
			dataMapperBinarySerializer.afterPropertiesSet();
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
		binarySerializer = dataMapperBinarySerializer;
		resourcePatternResolvers 	= Collections.synchronizedMap(new HashMap<>());
		for (int i = 0; i <= 4; i++) {
			ClassLoader classLoader 	= ObjectHelper.getClassLoader(i);
			if (classLoader != null) {
				resourcePatternResolvers.put(classLoader, new PathMatchingResourcePatternResolver(classLoader));
			}
		}
		resourcePatternResolvers.put(null, new PathMatchingResourcePatternResolver());
	}

	/**
	 * Returns the resource's full content, or an empty array when the resource is null or not
	 * readable.
	 */
	static byte[] toByteArray(Resource resource) {
		return ObjectHelper.callOrElse(
			resource != null && resource.isReadable(),	
			() -> {
				ObjectHelper.skip();
				return resource.getContentAsByteArray();
			},
			() -> new byte[0]
		);
	}
	
	static byte[] toByteArray(InputStream inputStream) {
		return ObjectHelper.callOrElse(
			inputStream != null,
			() -> FileCopyUtils.copyToByteArray(inputStream),
			() -> new byte[0]
		);
	}
	
	/**
	 * A cache hit returns the shared resolver. A miss builds a resolver for that loader and stores
	 * it, so later calls reuse it.
	 */
	private static ResourcePatternResolver getResourcePatternResolver(ClassLoader classLoader) {
		ResourcePatternResolver resolver = resourcePatternResolvers.get(classLoader);
		if (resolver != null) {
			return resolver;
		}
		resolver = new PathMatchingResourcePatternResolver(classLoader);
		resourcePatternResolvers.put(classLoader, resolver);
		return resolver;
	}
	
	static Resource getResource(ResourcePatternResolver resourcePatternResolver, String location) {
		return ObjectHelper.callOrElse(
			null != resourcePatternResolver,
			() -> resourcePatternResolver.getResource(location),
			() -> getResourcePatternResolver(null).getResource(location)
		); 
	}
	
	static Resource getResource(ClassLoader classLoader, String location) {
		ResourcePatternResolver resolver = getResourcePatternResolver(classLoader);
		return ObjectHelper.callIf(
			null != resolver, 
			() -> resolver.getResource(location)
		);
	}
	
	/**
	 * Probes the default resolver, then loader types 4, 3 and 0 in that order. A resource that
	 * resolves but does not exist is passed over, and null is returned when none exists.
	 */
	static Resource getResource(String location) {
		Resource resource = getResource((ClassLoader)null, location);
		if (resource != null && resource.exists()) {
			return resource;
		}
		for (int classLoaderType: classLoaderTypes) {
			resource = getResource(ObjectHelper.getClassLoader(classLoaderType), location);
			if (resource != null && resource.exists()) {
				return resource;
			}
		}
		return null;
	}
	
	static Resource[] getResources(ResourcePatternResolver resourcePatternResolver, String locationPattern) {
		return ObjectHelper.callOrElse(
			null != resourcePatternResolver,
			() -> resourcePatternResolver.getResources(locationPattern),
			() -> getResourcePatternResolver(null).getResources(locationPattern)
		); 
	}
	
	static Resource[] getResources(ClassLoader classLoader, String locationPattern) {
		ResourcePatternResolver resolver = getResourcePatternResolver(classLoader);
		return ObjectHelper.callOrElse(
			null == resolver, 
			() -> emptyResources,
			() -> resolver.getResources(locationPattern)
		);
	}
	
	/**
	 * Uses the same search order as getResource, but a hit here means a non-empty array. Returns
	 * the shared empty array when every resolver finds nothing.
	 */
	static Resource[] getResources(String locationPattern) {
		Resource[] resources = getResources((ClassLoader)null, locationPattern);
		if (resources != null && resources.length != 0) {
			return resources;
		}
		for (int classLoaderType: classLoaderTypes) {
			resources = getResources(ObjectHelper.getClassLoader(classLoaderType), locationPattern);
			if (resources != null && resources.length != 0) {
				return resources;
			}
		}
		return emptyResources;
	}
	
	/**
	 * Tries YAML first and falls back to the DataMapper format. Only when both fail does it throw
	 * a ResultException, which carries the messages ErrorHelper extracts from both errors (limit 3
	 * each), YAML ones first.
	 */
	static <T> T loadConfiguration(byte[] bytes, Class<T> type) throws Exception {
		try {
			return yamlMapper.read(bytes, type);
		} catch (Exception firstError) {
			List<Message> error = ErrorHelper.getErrors(firstError, 3);			
			try {
				return dataMapper.read(bytes, type);
			} catch (Exception secondError) {
				error.addAll(ErrorHelper.getErrors(secondError, 3));
				throw ResultException.of(Result.error(error));
			}
		}
	}
	
	static DataMapper dataMapper() {
		return dataMapper;
	}
	
	static BinarySerializer binarySerializer() {
		return binarySerializer;
	}
	
	static PathMatcher pathMatcher() {
		return pathMatcher;
	}
	
	/**
	 * Expands the four placeholders to the JVM system properties of the same name. When normalized
	 * is set, backslashes become forward slashes and then every slash becomes File.separator, so
	 * mixed separators end up uniform for the platform.
	 */
	static String replacePath(String text, boolean normalized) {
		if (text != null) {
			text = text.replace("{user.home}", System.getProperty("user.home"))
					   .replace("{java.home}", System.getProperty("java.home"))
					   .replace("{java.io.tmpdir}", System.getProperty("java.io.tmpdir"))
					   .replace("{user.dir}", System.getProperty("user.dir"));
			if (normalized) {
				text = text.replace("\\", "/").replace("/", File.separator);
			}
		}
		return text;
	}
	
	/**
	 * Returns a lowercase hex string of the digest of the text's default-charset bytes, or "" for
	 * null text. An unknown algorithm is rethrown via ErrorHelper.
	 */
	static String digest(String algorithm, String text) {
		String result = "";
		if (text != null) {
			try {
				MessageDigest md = MessageDigest.getInstance(algorithm);
				byte[] digest = md.digest(text.getBytes());
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < digest.length; i++) {
					// Adding 0x100 forces three hex digits and substring(1) keeps the last two,
					// which gives zero padding: byte 0x0a becomes 266, then "10a", then "0a".
					sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
				}
				result = sb.toString();
			} catch (Exception e) {
				throw ErrorHelper.exception(e);
			}
		}
		return result;
	}
	
	/**
	 * Shifts the text's bytes by factor (default 64, must be 0-255) and returns Base64 of: uuid,
	 * factor, "$", Base64 content, "@", size. A null or negative length means 0, which shifts
	 * every byte. A positive length shifts only that many leading bytes and must not exceed the
	 * byte count, so "abc" with length 5 throws.
	 */
	static String encryptToBase64(String text, Integer factor, Integer length) {
		Integer theFactor = ObjectHelper.useOrDefault(factor, 64);
		if (theFactor < 0 || theFactor >= 256) {
			throw ErrorHelper.exception(() -> "Invalid factor: " + theFactor + " (0 - 255)");
		}
		Integer size = (length != null && length >= 0) ? length : 0;
		byte[] bytes = text.getBytes();
		if (bytes.length < size) {
			throw ErrorHelper.exception(() -> "Invalid length: " + size);
		}
		if (size == 0) {
			for (int i = 0; i < bytes.length; i++) {
				// The addition wraps within a byte: 'A' (65) plus factor 64 gives 129, stored as
				// -127. Subtracting the same factor restores 65.
				bytes[i] = (byte)(theFactor + bytes[i]);
			}
		} else {
			for (int i = 0; i < size; i++) {
				bytes[i] = (byte)(theFactor + bytes[i]);
			}
		}
		String content = 
				Base64
				.getEncoder()
				.encodeToString(bytes);
		// A random UUID string is 36 characters, the fixed-width head that decryptFromBase64 skips
		// with substring(36).
		String prefix = StringHelper.leftPad(UUID.randomUUID().toString(), 36, ' ') + theFactor + "$";
		return 
			Base64
			.getEncoder()
			.encodeToString((prefix + content + "@" + size).getBytes());
	}
	
	/**
	 * Reverses the encryptToBase64 layout. It drops the 36-character head, parses the factor
	 * before the first "$" and the size after the last "@", then subtracts the factor from the
	 * bytes selected by size. Any parse or decode failure is rethrown via ErrorHelper.
	 */
	static String decryptFromBase64(String text) {
		try {
			String decoded = new String(Base64.getDecoder().decode(text)).substring(36);
			int idx = decoded.indexOf("$");
			Integer factor = Integer.parseInt(decoded.substring(0, idx));
			decoded = decoded.substring(idx + 1);
			idx = decoded.lastIndexOf("@");
			Integer size = Integer.parseInt(decoded.substring(idx + 1));
			decoded = decoded.substring(0, idx);
			byte[] bytes = Base64.getDecoder().decode(decoded.substring(0, idx));
			if (size == 0) {
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = (byte)(bytes[i] - factor);
				}
			} else {
				for (int i = 0; i < size; i++) {
					bytes[i] = (byte)(bytes[i] - factor);
				}
			}
			return new String(bytes);
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	/**
	 * Copies bean properties from source to target with Spring BeanUtils, skipping the named
	 * properties; a null source copies nothing. With skipNull, every source property whose value
	 * is null is added to the ignore set first, so the existing target values stay in place.
	 */
	static void copyProperties(Object source, Object target, boolean skipNull, String... ignoreProperties) {
		ErrorHelper.throwNull(target, () -> "target cannot be null");
		if (source != null) {
			StringSet ignores =	ObjectHelper.callOrElse(
				null != ignoreProperties,
				() -> new StringSet(Arrays.asList(ignoreProperties)),
				StringSet::empty
			);
			ObjectHelper.runIf(
				skipNull,
				() -> {
					BeanWrapper bean = new BeanWrapperImpl(source);
					PropertyDescriptor[] pds = bean.getPropertyDescriptors();
					for (PropertyDescriptor pd: pds) {
						Object value = bean.getPropertyValue(pd.getName());
						ObjectHelper.runIf(
							null == value,
							() -> ignores.add(pd.getName())
						);
					}
				}
			);
			BeanUtils.copyProperties(source, target, ignores.toArray(new String[0]));
		}
	}
	
	/**
	 * Walks the cause chain from the given throwable. The first ResultException or
	 * ResultRuntimeException found returns its own Result and discards the gathered messages;
	 * otherwise each cause adds a numbered message. A deep of 0 or less means no limit. With deep
	 * 2 and the chain A, B, ResultException, the loop stops after ERR-1 and ERR-2 and never
	 * reaches the Result.
	 */
	static Result getErrorAsResult(Throwable throwable, int deep) {
		List<Message> errors = new ArrayList<>();
		for (Throwable ex = throwable; ex != null && (deep <= 0 || errors.size() < deep); ex = ex.getCause()) {
			if (ObjectHelper.isInstance(ResultException.class, ex)) {
				errors.clear();
				return ((ResultException)ex).getResult();
			} else if (ObjectHelper.isInstance(ResultRuntimeException.class, ex)) {
				errors.clear();
				return ((ResultRuntimeException)ex).getResult();
			} else {
				errors.add(Message.of("ERR-" + (errors.size() + 1), ex.getMessage()));
			}
		}
		return Result.error(errors);
	}
	
	static String randomAlphanumeric(int count) {
		return RandomStringUtils.secure().nextAlphanumeric(count);
	}
	
	/**
	 * Returns an empty set when no packages are given. Reflection TRUE delegates to
	 * OrgReflections. Otherwise classpath*: patterns scan each package, recursively unless nested
	 * is FALSE, and names keep discovery order without duplicates.
	 */
	static Collection<String> getAllClassNameInPackage(ClassScannerInput classScannerInput) {
		ClassScannerInput input = ObjectHelper.useOrDefault(classScannerInput, ClassScannerInput::new);
		boolean reflection 		= Boolean.TRUE.equals(input.getReflection());
		return ObjectHelper.callOrElse(
			null != input.getPackages() && !input.getPackages().isEmpty(),
			() -> ObjectHelper.callOrElse(
				reflection,
				() -> OrgReflections.getAllClassNameInPackage(input),
				() -> {
					ClassLoader classLoader = input.getClassLoader();
					boolean nested = !Boolean.FALSE.equals(input.getNested());
					Set<String> classNames = new LinkedHashSet<>();
					for (String packageName: input.getPackages()) {
						String pkgRes = packageName.replace(".", "/");
						Resource[] resources = ObjectHelper.callOrElse(
							nested, 
							() -> getResources(classLoader, "classpath*:" + pkgRes + "/**/*.class"), 
							() -> getResources(classLoader, "classpath*:" + pkgRes + "/*.class")
						);
						for (Resource resource: resources) {
							String resUri = resource.getURI().toString();
							// Searching only after the last "!/" stops a package path that appears
							// in the jar file's own path from being matched.
							int idx = resUri.indexOf(pkgRes, resUri.lastIndexOf("!/") + 1);
							if (idx != -1) {
								// The name starts at the first occurrence of the package path in
								// the URI, inside the jar when there is one. For example,
								// ".../classes/com/app/Foo.class" with package com.app gives
								// "com.app.Foo".
								String className = resUri.substring(idx).replace(".class", "").replace("/", ".");
								classNames.add(className);
							}
						}
					}
					return classNames;
				}
			),
			LinkedHashSet::new
		);
	}
	
	/**
	 * Loads each name, using the given loader when one is present. A name that fails to load is
	 * reported to onError, or skipped silently without one, and the loop continues. With
	 * includeParentClass, only the direct superclass (never Object) and the directly declared
	 * interfaces are added, not their ancestors.
	 */
	static Collection<Class<?>> convertToClasses(Collection<String> classNames, ClassLoader classLoader, boolean includeParentClass, BiConsumer<String, Throwable> onError) {
		return ObjectHelper.callOrElse(
			classNames != null && !classNames.isEmpty(),
			() -> {
				Set<Class<?>> classes = new LinkedHashSet<>();
				for (String className: classNames) {
					try {
						Class<?> type = ObjectHelper.callOrElse(
							classLoader != null,
							() -> ObjectHelper.safeClassOf(className, true, classLoader),
							() -> ObjectHelper.safeClassOf(className)
						);
						classes.add(type);
						ObjectHelper.callIf(
							includeParentClass,
							() -> {
								ObjectHelper.runIf(
									null != type.getSuperclass() && !Object.class.equals(type.getSuperclass()),
									() -> classes.add(type.getSuperclass())
								);
								classes.addAll(Arrays.asList(type.getInterfaces()));
								return null;
							}
						);
					} catch (NoClassDefFoundError e) {
						ObjectHelper.runIf(
							null != onError,
							() -> onError.accept(className, e)
						);
					} catch (Exception e) {
						ObjectHelper.runIf(
							null != onError,
							() -> onError.accept(className, e)
						);
					}
				}
				return classes;
			},
			LinkedHashSet::new
		);
	}
	
	/**
	 * Adds each non-null type to classes, adding direct supertypes the same way convertToClasses
	 * does. Nothing happens when classes or types is null.
	 */
	static void addToClasses(Collection<Class<?>> classes, boolean includeParentClass, Class<?>... types) {
		ObjectHelper.runIf(
			classes != null && types != null,
			() -> {
				for (Class<?> type: types) {
					ObjectHelper.runIf(
							type != null, 
							() -> {
								classes.add(type);
								ObjectHelper.runIf(
									includeParentClass, 
									() -> {
										ObjectHelper.runIf(
											null != type.getSuperclass() && !Object.class.equals(type.getSuperclass()),
											() -> classes.add(type.getSuperclass())
										);
										classes.addAll(Arrays.asList(type.getInterfaces()));
									}
								);
							}
						);
					}	
			}
		);
	}
	
}
