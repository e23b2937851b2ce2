/*
 * Exercises reflective access for a set of classes and post-processes native-image metadata JSON.
 * For the first part, registerMetadata runs registerClass on each class, which calls each
 * constructor found, invokes methods with a null receiver and reads and rewrites static fields. It
 * also collects the names of Serializable types into a separate file. For the second part, each
 * public operation takes a metadata target that is either one JSON file or a directory holding the
 * config files named by the constants. It dispatches to an AsFile or AsDirectory variant and does
 * nothing when the path is neither. Those variants read the JSON with one mapper, drop entries
 * that isExcludeType matches, merge in the collected serialization names and write the result back
 * pretty-printed in place.
 */
package net.alsazo.springboot.helper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.helper.NativeImageHelper.ExcludeType;
import net.alsazo.springboot.object.StringList;
import net.alsazo.springboot.object.StringSet;

import org.reflections.ReflectionUtils;
import org.springframework.context.ApplicationContext;

@Slf4j
final class NativeImageHelper0 {

	/**
	 * These are the fixed file names the directory variants look for inside a metadata directory;
	 * a file that is absent there is skipped, not created.
	 */
	private static final String FILE_JNI 				= "jni-config.json";
	private static final String FILE_PREDEFINED_CLASSES = "predefined-classes-config.json";
	private static final String FILE_PROXY 				= "proxy-config.json";
	private static final String FILE_REFLECT 			= "reflect-config.json";
	private static final String FILE_RESOURCE 			= "resource-config.json";
	private static final String FILE_SERIALIZATION 		= "serialization-config.json";
	
	private NativeImageHelper0() {}

	/**
	 * The whole pass is handed to FrameworkHelper.runAsync, so the caller gets no result back.
	 * Failures per class are swallowed inside registerClass, and a failed final write is logged
	 * only when isWarn is true.
	 */
	static void registerMetadata(final Collection<Class<?>> types, final File serializationFile, final boolean isWarn) {
		FrameworkHelper.runAsync(() -> {
			final StringSet serialization = new StringSet();
			for (final Class<?> type : types) {
				// Null entries are skipped for registration, while isAssignable separately decides
				// whether the type's name goes into the serialization set.
				ObjectHelper.runIf(type != null, () -> registerClass(type, true));
				ObjectHelper.runIf(
					ObjectHelper.isAssignable(Serializable.class, type), 
					() -> serialization.add(type.getName())
				);
			}
			try {
				// The collected names are written to serializationFile, which
				// mergeSerializationToMetadata later reads back as a StringSet.
				FrameworkHelper.defaultDataMapper().writeTo(serializationFile, serialization, 0, true);
			} catch (Exception e) {
				ObjectHelper.runIf(isWarn, () -> log.warn("Save serialization '{}': {}", serializationFile, e.getMessage()));
			}
		});
	}

	/**
	 * Constructors, then methods, then fields are touched, and each step catches its own failures,
	 * so one failing kind does not stop the others. isAll chooses between the ReflectionUtils
	 * getAll lookups, which also walk supertypes, and the plain lookups.
	 */
	static void registerClass(final Class<?> type, final boolean isAll) {
		registerConstructors(type, isAll);
		registerMethods(type, isAll);
		registerFields(type, isAll);
	}
	
	static void registerConstructors(final Class<?> type, final boolean isAll) {
		Set<Constructor> constructors = Collections.emptySet();
		try {
			constructors = ObjectHelper.<Set<Constructor>>callOrElse(
				isAll,
				() -> ReflectionUtils.getAllConstructors(type, c -> true), 
				() -> ReflectionUtils.getConstructors(type, c -> true)
			);
		} catch (final NoClassDefFoundError | Exception e) {
			// If the lookup itself fails, for example because a referenced class cannot be loaded,
			// the type is logged and skipped; unlike registerMetadata, this warning is not gated
			// by isWarn.
			log.warn("Constructors -> {}: {}", type, e.getMessage());
			return;
		}
		for (final Constructor constructor : constructors) {
			try {
				// Every argument is null, so constructors with primitive parameters fail with
				// IllegalArgumentException, and abstract types or bodies that reject null throw
				// too. Each such failure is swallowed and the loop moves on. A no-arg constructor
				// gets an array of length 0, and the created instance is discarded.
				final Object[] args = new Object[constructor.getParameterCount()];
				for (int i = 0; i < args.length; i ++) {
					args[i] = null;
				}
				constructor.newInstance(args);
			} catch (final NoClassDefFoundError | Exception ignore) {}
		}
	}
	
	@SuppressWarnings("rawtypes")
	static void registerMethods(final Class<?> type, final boolean isAll) {
		Set<Method> methods = Collections.emptySet();
		try {
			methods = ObjectHelper.<Set<Method>>callOrElse(
				isAll,
				() -> ReflectionUtils.getAllMethods(type, m -> true), 
				() -> ReflectionUtils.getMethods(type, m -> true)
			);
		} catch (final NoClassDefFoundError | NoSuchMethodError | Exception e) {
			log.warn("Methods -> {}: {}", type, e.getMessage());
			return;
		}
		for (final Method method : methods) {
			try {
				final Object[] args = new Object[method.getParameterCount()];
				for (int i = 0; i < args.length; i ++) {
					args[i] = null;
				}
				// With a null receiver only static methods can run; instance methods throw, and
				// the catch swallows that. In effect each static method found is called with
				// all-null arguments, and any side effects it has take place.
				method.invoke(null, args);
			} catch (final NoClassDefFoundError | NoSuchMethodError | Exception ignore) {}
		}
	}
	
	static void registerFields(final Class<?> type, final boolean isAll) {
		Set<Field> fields = Collections.emptySet();
		try {
			fields = ObjectHelper.<Set<Field>>callOrElse(
				isAll,
				() -> ReflectionUtils.getAllFields(type, f -> true), 
				() -> ReflectionUtils.getFields(type, f -> true)
			);
		} catch (final NoClassDefFoundError | Exception e) {
			log.warn("Fields -> {}: {}", type, e.getMessage());
			return;
		}
		for (final Field field : fields) {
			// get(null) only succeeds for static fields. The read and the write are tried
			// separately; the write puts back the value just read, and only when the read succeeded.
			Object value = null;
			boolean isRead = false;
			// setAccessible comes before the read so that non-public static fields can be read
			// too; a failure in any of the three steps leaves isRead false.
			try { field.setAccessible(true); value = field.get(null); isRead = true; }	catch (final NoClassDefFoundError | NoSuchFieldError | Exception ignore) {}
			if (isRead) {
				try { ObjectHelper.setFieldValue(field, null, value); } 	catch (final NoClassDefFoundError | NoSuchFieldError | Exception ignore) {}
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	public static Collection<Class<?>> convertToClasses(final Collection<String> classNames, final ClassLoader loader, final boolean isWarn) {
		return ObjectHelper.callOrElse(
			classNames == null, 
			Collections::emptySet, 
			() -> {
				final Set<Class<?>> classes = new LinkedHashSet<>();
				for (final String className : classNames) {
					try {
						// With a loader, forName initialises the class through that loader;
						// without one, the one-argument form uses this class's own loader and also
						// initialises it. Static initialisers therefore run in both cases.
						final Class type = ObjectHelper.callOrElse(
							loader != null, 
							() -> Class.forName(className, true, loader),
							() -> Class.forName(className)
						);
			        	classes.add(type);
					} catch (final NoClassDefFoundError e) {
						ObjectHelper.runIf(isWarn, () -> log.warn("{}: Not found '{}'", className, e.getMessage()));
					} catch (final Exception e) {
						ObjectHelper.runIf(isWarn, () -> log.warn("{}: {}", className, e.getMessage()));
					}
				}
				return classes;
			}
		);
	}
	
	@SuppressWarnings("unchecked")
	static <T> T getBean(final ApplicationContext applicationContext, final String classname) {
		try {
			final Class<?> type = ObjectHelper.classOf(classname);
			return (T)applicationContext.getBean(type);
		} catch (final NoClassDefFoundError | Exception _no) {
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	static <T> T getBean(final ApplicationContext applicationContext, final Class<?> type) {
		try {
			return (T)applicationContext.getBean(type);
		} catch (final NoClassDefFoundError | Exception _no) {
			return null;
		}
	}
	
	/**
	 * Null or empty excludes mean nothing is excluded. Otherwise the first ExcludeType whose
	 * isExclude accepts the string ends the scan with true. The same check serves class names,
	 * resource globs and patterns, and bundle names below.
	 */
	static boolean isExcludeType(final String type, final ExcludeType... excludes) {
		return ObjectHelper.<Boolean>callOrElse(
				excludes != null && excludes.length != 0, 
				() -> {
					for (final ExcludeType exclude : excludes) {
						if (exclude.isExclude(type)) {
							return true;
						}
					}
					return false;
				},
				() -> false
		);
	}
	
	/**
	 * A single file is reformatted in place, and in a directory each of the six named config files
	 * is reformatted if present; any other path, including a missing one, is left alone.
	 */
	static void beautifyMetadata(final File metadataFile) {
		final ObjectMapper mapper = FrameworkHelper.<ObjectMapper>defaultDataMapper().mapper(0);
		ObjectHelper.callOrElse(
				metadataFile.isFile(),
				() -> beautifyMetadataAsFile(mapper, metadataFile),
				() -> ObjectHelper.<Void>callIf(
						metadataFile.isDirectory(), 
						() -> beautifyMetadataAsDirectory(mapper, metadataFile)
				)
		);
	}
	
	private static void beautifyFile(final ObjectMapper mapper, final File file) {
		ObjectHelper.callIf(
			file.isFile(), 
			() -> {
				// The whole tree is read before writing because the output goes to the file it
				// came from; the content stays the same and only the layout becomes
				// pretty-printed.
				final JsonNode node = mapper.readTree(file);
				mapper.writerWithDefaultPrettyPrinter().writeValue(file, node);
				return null;
			}
		);
	}
	
	private static Void beautifyMetadataAsFile(final ObjectMapper mapper, final File file) {
		beautifyFile(mapper, file);
		return null;
	}
	
	private static Void beautifyMetadataAsDirectory(final ObjectMapper mapper, final File directory) {
		beautifyFile(mapper, new File(directory, FILE_JNI));
		beautifyFile(mapper, new File(directory, FILE_PREDEFINED_CLASSES));
		beautifyFile(mapper, new File(directory, FILE_PROXY));
		beautifyFile(mapper, new File(directory, FILE_REFLECT));
		beautifyFile(mapper, new File(directory, FILE_RESOURCE));
		beautifyFile(mapper, new File(directory, FILE_SERIALIZATION));
		return null;
	}
	
	public static void mergeSerializationToMetadata(final File serializationFile, final File metadataFile, final ExcludeType... excludes) {
		final ObjectMapper mapper = FrameworkHelper.<ObjectMapper>defaultDataMapper().mapper(0);
		// A missing serialization file yields StringSet.empty(), so the merge still runs; it then
		// only filters excludes and sorts the names already present.
		final StringSet serializations = ObjectHelper.callOrElse(
				serializationFile.isFile(), 
				() -> mapper.readValue(serializationFile, StringSet.class), 
				StringSet::empty
		);
		ObjectHelper.callOrElse(
				metadataFile.isFile(),
				() -> mergeSerializationMetadataAsFile(metadataFile, mapper, serializations, excludes),
				() -> ObjectHelper.<Void>callIf(
						metadataFile.isDirectory(), 
						() -> mergeSerializationAsDirectory(metadataFile, mapper, serializations, excludes)
				)
		);
	}
	
	/**
	 * Expects one combined JSON object: a "reflection" array whose entries carry a "type" field,
	 * and a "serialization" array of {"type": name} objects. Each entry read must have that field,
	 * or get returns null and the call fails.
	 */
	private static Void mergeSerializationMetadataAsFile(final File file, final ObjectMapper mapper, final StringSet serializations, final ExcludeType... excludes) throws Exception {
		// reflect config
		final ObjectNode node = mapper.readValue(file, ObjectNode.class);
		final String keyref = "reflection";
		// When "reflection" is absent, putArray adds an empty array, so the rewritten file always
		// contains that key even though there is nothing to filter.
		final Iterator<JsonNode> elements = ObjectHelper.callOrElse(
			node.has(keyref), 
			() -> node.get(keyref).elements(), 
			() -> node.putArray(keyref).elements()
		);
		while(elements.hasNext()) {
			final JsonNode element = elements.next();
			final String type = element.get("type").asText();
			// Removing through the iterator edits the array held by node, so the exclusions reach
			// the file written at the end.
			ObjectHelper.runIf(isExcludeType(type, excludes), elements::remove);
		}
		// serialization config
		final String keyser = "serialization";
		// Excludes apply only to reflection entries; serialization names, both existing and new,
		// are kept as they are.
		final StringSet types = new StringSet();
		ObjectHelper.runIf(
			node.has(keyser), 
			() -> {
				final Iterator<JsonNode> items = node.get(keyser).elements();
				while(items.hasNext()) {
					final JsonNode item = items.next();
					final String serialType = item.get("type").asText();
					types.add(serialType);
				}
			}
		);
		// Existing and newly collected names are combined before sorting. For example, an existing
		// "b.Y" plus the new name "a.X" is rewritten as [{"type":"a.X"},{"type":"b.Y"}].
		types.addAll(serializations);
		ObjectHelper.runIf(
			!types.isEmpty(), 
			() -> {
				// Sorting runs on a StringList copy in natural String order. The old array is
				// removed and recreated so its entries do not remain beside the sorted ones. When
				// types is empty, this block is skipped and any existing array is kept as it was.
				final StringList list = new StringList(types);
				types.clear();
				
				Collections.sort(list);
				
				node.remove(keyser);
				final ArrayNode jserials = node.putArray(keyser);
				for (final String serialType : list) {
					jserials.addObject().put("type", serialType);
				}
			}
		);
		// The file is rewritten even when nothing was removed or added.
		mapper.writerWithDefaultPrettyPrinter().writeValue(file, node);
		return null;
	}
	
	/**
	 * The directory layout splits the same data. reflect-config.json is a top-level array whose
	 * entries use "name", and serialization-config.json is an object with a "types" array of
	 * {"name": ...} entries.
	 */
	private static Void mergeSerializationAsDirectory(final File directory, final ObjectMapper mapper, final StringSet serializations, final ExcludeType... excludes) {
		// reflect config
		final File reflectFile = new File(directory, FILE_REFLECT);
		// The result of this step is discarded; a missing reflect-config.json skips only the
		// filtering, and the serialization merge below still runs.
		ObjectHelper.callIf(
			reflectFile.isFile(), 
			() -> {
				final JsonNode node = mapper.readTree(reflectFile);
				// elements() here walks the top-level array itself, and removal through the
				// iterator changes the tree written back right after.
				final Iterator<JsonNode> elements = node.elements();
				while (elements.hasNext()) {
					final JsonNode element = elements.next();
					final String name = element.get("name").asText();
					ObjectHelper.runIf(isExcludeType(name, excludes), elements::remove);
				}
				mapper.writerWithDefaultPrettyPrinter().writeValue(reflectFile, node);
				return null;
			}
		);
		// serialization config
		final File serializationFile = new File(directory, FILE_SERIALIZATION);
		return ObjectHelper.<Void>callIf(
			serializationFile.isFile(),
			() -> {
				final ObjectNode node = mapper.readValue(serializationFile, ObjectNode.class);
				final String keytyp = "types";
				// When "types" is absent, a fresh empty set starts the merge, so the collected
				// names alone become the new array.
				final StringSet types = ObjectHelper.<StringSet>callOrElse(
					node.has(keytyp), 
					() -> {
						final StringSet set = new StringSet();
						final Iterator<JsonNode> items = node.get(keytyp).elements();
						while(items.hasNext()) {
							final JsonNode item = items.next();
							final String type = item.get("name").asText();
							set.add(type);
						}
						return set;
					}, 
					StringSet::new
				);
				types.addAll(serializations);
				ObjectHelper.runIf(
					!types.isEmpty(), 
					() -> {
						final StringList list = new StringList(types);
						types.clear();
						Collections.sort(list);
						// This is the same rebuild as in the single-file form but keyed by "types"
						// and "name"; for example, an existing "b.Y" plus the new "a.X" becomes
						// entries a.X then b.Y.
						node.remove(keytyp);
						final ArrayNode jserials = node.putArray(keytyp);
						for (final String type : list) {
							jserials.addObject().put("name", type);
						}
					}
				);
				mapper.writerWithDefaultPrettyPrinter().writeValue(serializationFile, node);
				return null;
			}
		);
	}
	
	/**
	 * Dispatches like beautifyMetadata: a file goes to the single-file form, a directory goes to
	 * its resource-config.json, and anything else is ignored.
	 */
	static void excludeResourceFromMetadata(final File metadataFile, final ExcludeType... excludes) {
		final ObjectMapper mapper = FrameworkHelper.<ObjectMapper>defaultDataMapper().mapper(0);
		ObjectHelper.callOrElse(
				metadataFile.isFile(),
				() -> excludeResourceFromMetadataAsFile(metadataFile, mapper, excludes),
				() -> ObjectHelper.<Void>callIf(
						metadataFile.isDirectory(), 
						() -> excludeResourceFromMetadataAsDirectory(metadataFile, mapper, excludes)
				)
		);
	}
	
	private static Void excludeResourceFromMetadataAsFile(final File file, final ObjectMapper mapper, final ExcludeType... excludes) throws Exception {
		final ObjectNode node = mapper.readValue(file, ObjectNode.class);
		final String keyResources = "resources";
		// Only a "resources" value that is an array is filtered, by each entry's "glob"; when the
		// key is missing or not an array, nothing is written and the file stays untouched.
		return ObjectHelper.<Void>callIf(
			node.has(keyResources) && node.get(keyResources).isArray(), 
			() -> {
				final Iterator<JsonNode> elements = node.get(keyResources).elements();
				while (elements.hasNext()) {
					final JsonNode element = elements.next();
					final String type = element.get("glob").asText();
					ObjectHelper.runIf(isExcludeType(type, excludes), elements::remove);
				}
				mapper.writerWithDefaultPrettyPrinter().writeValue(file, node);
				return null;
			}
		);
	}
	
	private static Void excludeResourceFromMetadataAsDirectory(final File directory, final ObjectMapper mapper, final ExcludeType... excludes) {
		final File resourceFile = new File(directory, FILE_RESOURCE);
		return ObjectHelper.<Void>callIf(
			resourceFile.isFile(), 
			() -> {
				final ObjectNode node = mapper.readValue(resourceFile, ObjectNode.class);
				final String keyResources = "resources";
				final String keyIncludes = "includes";
				// In the directory form the patterns sit under resources.includes and are matched
				// by "pattern". Unlike the single-file form, the file is rewritten whenever it
				// exists, even if that path is missing.
				ObjectHelper.callIf(
					node.has(keyResources) && node.get(keyResources).has(keyIncludes),
					() -> {
						final Iterator<JsonNode> elements = node.get(keyResources).get(keyIncludes).elements();
						while (elements.hasNext()) {
							final JsonNode element = elements.next();
							final String type = element.get("pattern").asText();
							ObjectHelper.runIf(isExcludeType(type, excludes), elements::remove);
						}
						return null;
					}
				);
				mapper.writerWithDefaultPrettyPrinter().writeValue(resourceFile, node);
				return null;
			}
		);
	}
	
	/**
	 * Uses the same dispatch as the resource exclusion, but targets bundle entries matched by
	 * their "name".
	 */
	static void excludeBundleFromMetadata(final File metadataFile, final ExcludeType... excludes) {
		final ObjectMapper mapper = FrameworkHelper.<ObjectMapper>defaultDataMapper().mapper(0);
		ObjectHelper.callOrElse(
				metadataFile.isFile(),
				() -> excludeBundleFromMetadataAsFile(metadataFile, mapper, excludes),
				() -> ObjectHelper.<Void>callIf(
						metadataFile.isDirectory(), 
						() -> excludeBundleFromMetadataAsDirectory(metadataFile, mapper, excludes)
				)
		);
	}
	
	private static Void excludeBundleFromMetadataAsFile(final File file, final ObjectMapper mapper, final ExcludeType... excludes) throws Exception {
		final ObjectNode node = mapper.readValue(file, ObjectNode.class);
		final String keyBundles = "bundles";
		// Only a top-level "bundles" array is filtered; if it is missing or not an array, the file
		// is not rewritten.
		return ObjectHelper.<Void>callIf(
			node.has(keyBundles) && node.get(keyBundles).isArray(), 
			() -> {
				final Iterator<JsonNode> elements = node.get(keyBundles).elements();
				while (elements.hasNext()) {
					final JsonNode element = elements.next();
					final String type = element.get("name").asText();
					ObjectHelper.runIf(isExcludeType(type, excludes), elements::remove);
				}
				mapper.writerWithDefaultPrettyPrinter().writeValue(file, node);
				return null;
			}
		);
	}

	private static Void excludeBundleFromMetadataAsDirectory(final File directory, final ObjectMapper mapper, final ExcludeType... excludes) {
		// No constant names a separate bundle file, so this reads and rewrites
		// resource-config.json, the same file excludeResourceFromMetadata edits; running both
		// applies both filters to that file.
		final File bundleFile = new File(directory, FILE_RESOURCE);
		return ObjectHelper.<Void>callIf(
			bundleFile.isFile(), 
			() -> {
				final ObjectNode node = mapper.readValue(bundleFile, ObjectNode.class);
				final String keyBundles = "bundles";
				ObjectHelper.callIf(
					node.has(keyBundles) && node.get(keyBundles).isArray(),
					() -> {
						final Iterator<JsonNode> elements = node.get(keyBundles).elements();
						while (elements.hasNext()) {
							final JsonNode element = elements.next();
							final String type = element.get("name").asText();
							ObjectHelper.runIf(isExcludeType(type, excludes), elements::remove);
						}
						return null;
					}
				);
				// The file is written back whenever it exists, whether or not a bundles array was
				// found.
				mapper.writerWithDefaultPrettyPrinter().writeValue(bundleFile, node);
				return null;
			}
		);
	}
}
