/*
 * Exercises reflection on a set of classes and post-processes the JSON metadata files that a
 * native-image build reads. registerMetadata passes each class to registerClass, which touches its
 * constructors, methods and fields, and saves the names of the Serializable classes to a file;
 * mergeSerializationToMetadata later reads that list back and merges it into the metadata. The
 * metadata target is either one JSON file or a directory holding the per-kind config files named
 * by the constants. The beautify, merge and two exclude operations each check which kind of target
 * they got, skip a path that is neither, and rewrite the edited JSON pretty-printed in place, with
 * isExcludeType deciding which entries are dropped.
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.launcher.WebLauncher;
import net.alsazo.springboot.object.StringList;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.task.TaskRun;

import org.springframework.context.ApplicationContext;

@Slf4j
@SuppressWarnings({ "rawtypes", "unchecked" })
final class NativeImageHelper0 {
	
	// Names of the per-kind config files inside a metadata directory. beautifyMetadataAsDirectory
	// uses all six, while the merge and exclude steps use only the reflect, serialization and
	// resource ones.
	private static final String FILE_JNI						= "jni-config.json";
	private static final String FILE_PREDEFINED_CLASSES			= "predefined-classes-config.json";
	private static final String FILE_PROXY						= "proxy-config.json";
	private static final String FILE_REFLECT					= "reflect-config.json";
	private static final String FILE_RESOURCE					= "resource-config.json";
	private static final String FILE_SERIALIZATION				= "serialization-config.json"; 
	
	private NativeImageHelper0() {}
	
	// Runs reflection over each distinct given class, using declared members of any access, then
	// writes the names of the classes assignable to Serializable to serializationFile. A write
	// failure is never thrown and is logged only when isWarn is set. The input is copied into a
	// set first, so duplicates are processed once and the caller's collection is not modified.
	static void registerMetadata(Collection<Class<?>> types, File serializationFile, boolean isWarn) {
		TaskRun.run(() -> {
			final long start = System.currentTimeMillis();
			log.info("{}", StringHelper.lazy(() -> "START - Register native metadata"));
			final Set<Class<?>> classes = new HashSet<>(types);
			// The launcher class and any null element are skipped; removing null from a HashSet is
			// allowed and does nothing if null is absent.
			classes.remove(WebLauncher.class);
			classes.remove(null);
			final StringSet serialization = new StringSet();
			for (Class<?> clazz : classes) {
				registerClass(clazz, true);
				ObjectHelper.runIf(ObjectHelper.isAssignable(Serializable.class, clazz), () -> serialization.add(clazz.getName()));
			}
			classes.clear();
			log.info("{}", StringHelper.lazy(() -> StringHelper.format("FINISH - Register native metadata in {} ms", System.currentTimeMillis() - start)));
			try {
				FrameworkHelper.defaultDataMapper().writeTo(serializationFile, serialization, 0, true);
			} catch (Exception e) {
				ObjectHelper.runIf(isWarn,
					() -> log.warn("{}", StringHelper.lazy(() -> StringHelper.format("Save serialization '{}': {}", serializationFile, "" + e)))
				);
			}
		});
	}
	
	// Constructors first, then methods, then fields. With isAll, declared members of any access
	// are used; otherwise only the public ones that the Class API returns.
	static void registerClass(Class<?> clazz, boolean isAll) {
		registerConstructors(clazz, isAll);
		registerMethods(clazz, isAll);
		registerFields(clazz, isAll);			
	}
	
	static void registerConstructors(Class<?> clazz, boolean isAll) {
		Constructor[] constructors = null;
		try {
			// If listing the constructors fails, for example because a parameter type cannot be
			// loaded, the class is skipped without any message.
			constructors = (Constructor[])ObjectHelper.callOrElse(isAll, clazz::getDeclaredConstructors, clazz::getConstructors);
		} catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | Exception e) {
		}
		if (constructors != null) {
			for (Constructor constructor : constructors) { 
				try {
					// Every parameter gets null. Constructors with primitive parameters therefore
					// fail in newInstance, and others may throw inside their body; each such
					// failure is swallowed. A no-arg constructor really creates an instance.
					Object[] args = new Object[constructor.getParameterCount()];
					for (int i = 0; i < args.length; i++) {
						args[i] = null;
					}
					ObjectHelper.setAccessible(constructor, true).newInstance(args);
				} catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | Exception e) {
				};
			}
		}
	}
	
	static void registerMethods(Class<?> clazz, boolean isAll) {
		Method[] methods = null;
		try {
			methods = ObjectHelper.callOrElse(isAll, clazz::getDeclaredMethods, clazz::getMethods);
		} catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | Exception e) {
		}
		if (methods != null) {
			for (Method method : methods) {
				try {
					Object[] args = new Object[method.getParameterCount()];
					for (int i = 0; i < args.length; i++) {
						args[i] = null;
					}
					// A null target means only static methods can actually run; instance methods
					// throw from invoke and are ignored. Static methods really execute with their
					// side effects, so a static no-arg method runs once per call of this method.
					ObjectHelper.setAccessible(method, true).invoke(null, args);
				} catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | Exception e) {
				};
			}
		}
	}
	
	static void registerFields(Class<?> clazz, boolean isAll) {
		Field[] fields = null;
		try {
			fields = ObjectHelper.callOrElse(isAll, clazz::getDeclaredFields, clazz::getFields);
		} catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | Exception e) {
		}
		if (fields != null) {
			for (Field field : fields) {
				Object value = null;
				boolean isRead = false;
				try {
					// get(null) succeeds only for static fields. Instance fields throw here, leave
					// isRead false and are skipped for the write.
					value = ObjectHelper.setAccessible(field, true).get(null);
					isRead = true;
				} catch (NoClassDefFoundError | NoSuchFieldError | Exception e) {
				}
				try {
					// The value just read is written back unchanged, so a write access happens
					// without changing state. Writes that fail are ignored.
					if (isRead) {
						ObjectHelper.setFieldValue(ObjectHelper.setAccessible(field, true), null, value);
					}
				} catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | Exception x) {
				}
			}
		}
	}
	
	// Loads each named class, keeping first-seen order and dropping duplicates through the
	// LinkedHashSet. A null or empty name list gives a new empty set. Names that fail to load are
	// skipped, with a warning only when isWarn is set.
	static Collection<Class<?>> convertToClasses(
		boolean includeParentClass,
		Collection<String> classNames, 
		ClassLoader loader, 
		boolean isWarn	
	) {
		return ObjectHelper.callOrElse(classNames != null && !classNames.isEmpty(), () -> {
			final Set<Class<?>> classes = new LinkedHashSet<>();
			for (String className : classNames) {
				try {
					final Class<?> clazz = ObjectHelper.callOrElse(
						loader != null,
						() -> {
							// Both forms of Class.forName initialize the class, so static
							// initializers run during this conversion.
							return Class.forName(className, true, loader);
						},
						() -> {
							return Class.forName(className);
						}
					);
					classes.add(clazz);
					ObjectHelper.callIf(includeParentClass, () -> {
						ObjectHelper.runIf(null != clazz.getSuperclass() && !Object.class.equals(clazz.getSuperclass()), 
							() -> classes.add(clazz.getSuperclass())
						);
						classes.addAll(Arrays.asList(clazz.getInterfaces()));
						return null;
					});
				} catch (NoClassDefFoundError e) {
					// NoClassDefFoundError is an Error and needs its own catch. Other Errors are
					// not caught and leave this method.
					ObjectHelper.runIf(isWarn,
						() -> log.warn("{}", StringHelper.lazy(() -> StringHelper.format("Class '{}' not found: {}", className, "" + e)))
					);
				} catch (Exception e) {
					ObjectHelper.runIf(isWarn,
						() -> log.warn("{}", StringHelper.lazy(() -> StringHelper.format("Class '{}': {}", className, "" + e)))
					);
				}
			}
			return classes;
		},
		LinkedHashSet::new);
	}
	
	// Same direct-parent expansion as convertToClasses, but for already loaded types, which are
	// added into the caller's collection. Nothing happens when either argument is null.
	static void addToClasses(boolean includeParentClass, Collection<Class<?>> classes, Class<?>... types) {
		ObjectHelper.runIf(classes != null && types != null,
			() -> {
				for (Class<?> type : types) {
					classes.add(type);
					ObjectHelper.runIf(includeParentClass, () -> {
						ObjectHelper.runIf(null != type.getSuperclass() && !Object.class.equals(type.getSuperclass()), () -> {
							classes.add(type.getSuperclass());
						});
						classes.addAll(Arrays.asList(type.getInterfaces()));
					});
				}
			}
		);
	}
	
	
	// Resolves the class by name and looks it up in the context. Any Exception or
	// NoClassDefFoundError along the way yields null instead of a bean.
	static <T> T getBean(ApplicationContext applicationContext, String classname) {
		try {
			Class<?> type = ObjectHelper.classOf(classname);
			return (T) FrameworkHelper.getBean(applicationContext, type);
		} catch (NoClassDefFoundError | Exception e) {
			return null;
		}
	}
	
	// Same null-on-failure lookup for a type that is already resolved.
	static <T> T getBean(ApplicationContext applicationContext, Class<?> type) {
		try {
			return (T) FrameworkHelper.getBean(applicationContext, type);
		} catch (NoClassDefFoundError | Exception e) {
			return null;
		}		
	}
	
	// Returns true as soon as one rule matches type. With a null or empty rule array nothing is
	// excluded.
	static boolean isExcludeType(String type, NativeImageHelper.ExcludeType... excludes) {
		return ObjectHelper.callOrElse(
			excludes != null && excludes.length != 0,
			() -> {
				for (NativeImageHelper.ExcludeType exclude : excludes) {
					if (exclude.isExclude(type)) {
						return true;
					}
				}
				return false;
			},
			() -> {
				return false;
			}
		);	
	}
	
	// Pretty-prints one JSON file, or each of the six known config files that exist in a
	// directory.
	static void beautifyMetadata(File metadataFile) {
		ObjectMapper mapper = ((ObjectMapper)FrameworkHelper.defaultDataMapper().mapper(0));
		ObjectHelper.callOrElse(metadataFile.isFile(),
			() -> { return beautifyMetadataAsFile(mapper, metadataFile); },
			() -> { return ObjectHelper.callIf(metadataFile.isDirectory(), () -> { return beautifyMetadataAsDirectory(mapper, metadataFile); }); }
		);
	}
	
	private static void beautifyFile(ObjectMapper mapper, File file) {
		ObjectHelper.callIf(file.isFile(), () -> {
			JsonNode node = mapper.readTree(file);
			// The whole tree is read before the same file is overwritten, so the content stays the
			// same and only the layout changes.
			mapper.writerWithDefaultPrettyPrinter().writeValue(file, node);
			return null;
		});		
	}
	
	private static Void beautifyMetadataAsFile(ObjectMapper mapper, File file) {
		beautifyFile(mapper, file);
		return null;
	}
	
	private static Void beautifyMetadataAsDirectory(ObjectMapper mapper, File directory) {
		beautifyFile(mapper, new File(directory, FILE_JNI));
		beautifyFile(mapper, new File(directory, FILE_PREDEFINED_CLASSES));
		beautifyFile(mapper, new File(directory, FILE_PROXY));
		beautifyFile(mapper, new File(directory, FILE_REFLECT));
		beautifyFile(mapper, new File(directory, FILE_RESOURCE));
		beautifyFile(mapper, new File(directory, FILE_SERIALIZATION));
		return null;
	}
	
	// Reads the names saved by registerMetadata as a string set, or an empty set if that file is
	// missing. It then removes reflection entries that match excludes and merges the names into
	// the serialization entries, either in the single metadata file or in the directory's
	// serialization config. Existing serialization entries and the saved names are not filtered by
	// excludes.
	public static void mergeSerializationToMetadata(
		File serializationFile,
		File metadataFile,
		NativeImageHelper.ExcludeType... excludes
	) {
		ObjectMapper mapper = ((ObjectMapper)FrameworkHelper.defaultDataMapper().mapper(0));
		final StringSet serializations = ObjectHelper.callOrElse(
			serializationFile.isFile(),
			() -> { return mapper.readValue(serializationFile, StringSet.class); },
			() -> { return StringSet.empty(); }
		);
		ObjectHelper.callOrElse(
			metadataFile.isFile(),
			() -> { return mergeSerializationMetadataAsFile(metadataFile, mapper, serializations, excludes); },
			() -> { return ObjectHelper.callIf(metadataFile.isDirectory(), () -> { return mergeSerializationAsDirectory(metadataFile, mapper, serializations, excludes); }); }
		);	
	}
	
	private static Void mergeSerializationMetadataAsFile(
		File file,
		ObjectMapper mapper,
		StringSet serializations,
		NativeImageHelper.ExcludeType... excludes
	) throws Exception {
		final ObjectNode node = mapper.readValue(file, ObjectNode.class);
		final String keyref = "reflection";
		// A missing reflection key gets an empty array, so the loop below has nothing to do and
		// the written file then holds an empty reflection array.
		final Iterator<JsonNode> elements = ObjectHelper.callOrElse(
			node.has(keyref), 
			() -> { return node.get(keyref).elements(); }, 
			() -> { return node.putArray(keyref).elements(); }
		);
		// Removing through the iterator deletes the entry from the JSON array in place. Each entry
		// is read by its type field.
		while (elements.hasNext()) {
			JsonNode element = elements.next();
			String type = element.get("type").asText();
			ObjectHelper.runIf(isExcludeType(type, excludes), () -> elements.remove());
        }
		// Existing serialization types and the saved names are combined in one set, so a name
		// present in both appears only once.
		final String keyser = "serialization";
		final StringSet types = new StringSet();
		ObjectHelper.runIf(node.has(keyser),
			() -> {
				final Iterator<JsonNode> items = node.get(keyser).elements();
				while (items.hasNext()) {
					JsonNode item = items.next();
					String type = item.get("type").asText();
					types.add(type);
				}
			}
		);
		types.addAll(serializations);
		// When both sources are empty, the serialization key stays as it was, either absent or an
		// empty array.
		ObjectHelper.runIf(!types.isEmpty(), 
			() -> {
				StringList list = new StringList(types);
				types.clear();
				// Sorting in natural String order gives stable output. For example, {"b.Y","a.X"}
				// is written as [{"type":"a.X"},{"type":"b.Y"}].
				Collections.sort(list);
				node.remove(keyser);
				ArrayNode jserials = node.putArray(keyser);
				for (String type : list) {
					jserials.addObject()
							.put("type", type)
					;
				}
			}
		);
        // The file is rewritten even when nothing changed.
        mapper.writerWithDefaultPrettyPrinter().writeValue(file, node);		
		return null;
	}
	
	// Handles the split config files. reflect-config.json is a top-level array whose entries carry
	// name, and serialization-config.json keeps its entries under types, also keyed by name rather
	// than type.
	private static Void mergeSerializationAsDirectory(
		File directory,
		ObjectMapper mapper,
		StringSet serializations,
		NativeImageHelper.ExcludeType... excludes
	) {
		// reflect-config.json
		File reflectFile = new File(directory, FILE_REFLECT);
		ObjectHelper.callIf(reflectFile.isFile(), 
			() -> {
				final JsonNode node = mapper.readTree(reflectFile);
				final Iterator<JsonNode> elements = node.elements();
				while (elements.hasNext()) {
					JsonNode element = elements.next();
					String name = element.get("name").asText();
					ObjectHelper.runIf(isExcludeType(name, excludes), () -> elements.remove());
				}
				mapper.writerWithDefaultPrettyPrinter().writeValue(reflectFile, node);
				return null;
			}
		);
		File serializationFile = new File(directory, FILE_SERIALIZATION);
		return ObjectHelper.callIf(
			serializationFile.isFile(), 
			() -> {
				final ObjectNode node = mapper.readValue(serializationFile, ObjectNode.class);
				final String keytyp = "types";
				final StringSet types = ObjectHelper.callOrElse(
					node.has(keytyp), 
					() -> {
						final StringSet set = new StringSet();
						final Iterator<JsonNode> items = node.get(keytyp).elements();
						while (items.hasNext()) {
							JsonNode item = items.next();
							String type = item.get("name").asText();
							set.add(type);
						}
						return set;
					},
					() -> {
						return new StringSet();
					}
				);
				// Same union and sort as in the single-file case. If the serialization file is
				// missing, nothing is created and the saved names are not written anywhere.
				types.addAll(serializations);
				ObjectHelper.runIf(!types.isEmpty(), 
					() -> {
						StringList list = new StringList(types);
						types.clear();
						Collections.sort(list);
						node.remove(keytyp);
						ArrayNode jserials = node.putArray(keytyp);
						for (String type : list) {
							jserials.addObject()
									.put("name", type)
							;
						}
					}
				);
				mapper.writerWithDefaultPrettyPrinter().writeValue(serializationFile, node);
				return null;
			}
		);
	}
	
	// Removes resource entries whose pattern matches any exclude rule, either from a single
	// metadata file or from the directory's resource config.
	static void excludeResourceFromMetadata(		
		File metadataFile,
		NativeImageHelper.ExcludeType... excludes
	) {
		ObjectMapper mapper = ((ObjectMapper)FrameworkHelper.defaultDataMapper().mapper(0));
		ObjectHelper.callOrElse(
			metadataFile.isFile(),
			() -> { return excludeResourceFromMetadataAsFile(metadataFile, mapper, excludes); },
			() -> { return ObjectHelper.callIf(metadataFile.isDirectory(), () -> { return excludeResourceFromMetadataAsDirectory(metadataFile, mapper, excludes); }); }
		);	
	}
	
	private static Void excludeResourceFromMetadataAsFile(
		File file,
		ObjectMapper mapper,
		NativeImageHelper.ExcludeType... excludes
	) throws Exception {
		final ObjectNode node = mapper.readValue(file, ObjectNode.class);
		final String keyResources = "resources";
		// In the single-file layout, resources is an array of objects with a glob. Entries without
		// a glob are kept, and the file is rewritten only when the resources array exists.
		return ObjectHelper.callIf(
			node.has(keyResources) && node.get(keyResources).isArray(),
			() -> {
				Iterator<JsonNode> elements = node.get(keyResources).elements();
				while (elements.hasNext()) {
					JsonNode element = elements.next();
					ObjectHelper.runIf(element.has("glob"), 
						() -> {
							String type = element.get("glob").asText();
							ObjectHelper.runIf(isExcludeType(type, excludes), () -> elements.remove());
						}
					);
		        }
				mapper.writerWithDefaultPrettyPrinter().writeValue(file, node);
				return null;
			}
		);
	}
	
	private static Void excludeResourceFromMetadataAsDirectory(
		File directory,
		ObjectMapper mapper,
		NativeImageHelper.ExcludeType... excludes
	) {
		// resource-config.json
		File resourceFile = new File(directory, FILE_RESOURCE);
		return ObjectHelper.callIf(resourceFile.isFile(), 
			() -> {
				final ObjectNode node = mapper.readValue(resourceFile, ObjectNode.class);
				final String keyResources = "resources";
				final String keyIncludes = "includes";
				// In the directory layout, patterns sit under resources.includes. The file below
				// is rewritten whenever it exists, even when that path is absent.
				ObjectHelper.callIf(
					node.has(keyResources) && node.get(keyResources).has(keyIncludes),
					() -> {
						Iterator<JsonNode> elements = node.get(keyResources).get(keyIncludes).elements();
						while (elements.hasNext()) {
							JsonNode element = elements.next();
							String type = element.get("pattern").asText();
							ObjectHelper.runIf(isExcludeType(type, excludes), () -> elements.remove());
				        }
						return null;
					}		
				);
				mapper.writerWithDefaultPrettyPrinter().writeValue(resourceFile, node);
				return null;
			}
		);
	}
	
	// Removes resource bundle entries whose name matches an exclude rule. In the directory layout
	// the bundles live in the same resource config as the resource patterns.
	static void excludeBundleFromMetadata(
		File metadataFile,
		NativeImageHelper.ExcludeType... excludes
	) {
		ObjectMapper mapper = ((ObjectMapper)FrameworkHelper.defaultDataMapper().mapper(0));
		ObjectHelper.callOrElse(
			metadataFile.isFile(),
			() -> { return excludeBundleFromMetadataAsFile(metadataFile, mapper, excludes); },
			() -> { return ObjectHelper.callIf(metadataFile.isDirectory(), () -> { return excludeBundleFromMetadataAsDirectory(metadataFile, mapper, excludes); }); }
		);	
	}
	
	private static Void excludeBundleFromMetadataAsFile(
		File file,
		ObjectMapper mapper,
		NativeImageHelper.ExcludeType... excludes
	) throws Exception {
		final ObjectNode node = mapper.readValue(file, ObjectNode.class);
		final String keyBundles = "bundles";
		// Only a bundles array is edited; otherwise the file is left untouched.
		return ObjectHelper.callIf(
			node.has(keyBundles) && node.get(keyBundles).isArray(),
			() -> {
				Iterator<JsonNode> elements = node.get(keyBundles).elements();
				while (elements.hasNext()) {
					JsonNode element = elements.next();
					String type = element.get("name").asText();
					ObjectHelper.runIf(isExcludeType(type, excludes), () -> elements.remove());
		        }
				mapper.writerWithDefaultPrettyPrinter().writeValue(file, node);
				return null;
			}
		);
	}
	
	private static Void excludeBundleFromMetadataAsDirectory(
		File directory,
		ObjectMapper mapper,
		NativeImageHelper.ExcludeType... excludes
	) {
		// resource-config.json
		File bundleFile = new File(directory, FILE_RESOURCE);
		return ObjectHelper.callIf(bundleFile.isFile(), 
			() -> {
				final ObjectNode node = mapper.readValue(bundleFile, ObjectNode.class);
				final String keyBundles = "bundles";
				ObjectHelper.callIf(
					node.has(keyBundles) && node.get(keyBundles).isArray(),
					() -> {
						Iterator<JsonNode> elements = node.get(keyBundles).elements();
						while (elements.hasNext()) {
							JsonNode element = elements.next();
							String type = element.get("name").asText();
							ObjectHelper.runIf(isExcludeType(type, excludes), () -> elements.remove());
				        }
						return null;
					}
				);
				// Written back whenever the file exists, even without a bundles array.
				mapper.writerWithDefaultPrettyPrinter().writeValue(bundleFile, node);
				return null;
			}
		);
	}
	
}
