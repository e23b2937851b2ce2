/*
 * Reflectively touches the constructors, methods and fields of given classes by calling each with
 * all-null arguments and ignoring every failure, and writes the names of the Serializable classes
 * among them to a JSON file. It also post-processes native-image metadata JSON: pretty-printing,
 * merging those recorded names into the serialization entries, and removing reflection, resource
 * and bundle entries that match exclude rules. Every metadata entry point takes either one
 * combined file or a directory holding the six standard config files below, and does nothing when
 * the path is neither. The helpers convertToClasses and addToClasses build the class sets fed to
 * registerMetadata, optionally adding each class's superclass and interfaces.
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
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.alsazo.springboot.object.StringList;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.task.TaskRun;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

final class NativeImageHelper0 {
	
	private static final Logger log = LoggerFactory.getLogger(NativeImageHelper0.class);
	
	private NativeImageHelper0() {}

	private static final String FILE_JNI 					= "jni-config.json";
	private static final String FILE_PREDEFINED_CLASSES 	= "predefined-classes-config.json";
	private static final String FILE_PROXY 					= "proxy-config.json";
	private static final String FILE_REFLECT 				= "reflect-config.json";
	private static final String FILE_RESOURCE 				= "resource-config.json";
	private static final String FILE_SERIALIZATION 			= "serialization-config.json";
	
	/**
	 * The StringSet collapses duplicate names, and a null type is skipped entirely. Every type is
	 * registered before the file is written, so the file lists only names gathered in this run. A
	 * failed write is logged only when isWarn is set and is otherwise silent.
	 */
	static void registerMetadata(Collection<Class<?>> types, File serializationFile, boolean isWarn) {
    	TaskRun.run(() -> {
    		StringSet serialization = new StringSet();
    		for (Class<?> type : types) {
        		ObjectHelper.runIf(type != null, () -> {
        			registerClass(type, true);    	    	 
            		ObjectHelper.runIf(ObjectHelper.isAssignable(Serializable.class, type), () -> serialization.add(type.getName()));
        		});   		
        	}  
    		try {
    			FrameworkHelper.defaultDataMapper().writeTo(serializationFile, serialization, 0, true);
    		} catch (Exception e) {
    			ObjectHelper.runIf(isWarn, () -> log.warn("Save serialization '{}': {}", serializationFile, e.getMessage()));
    		}    		
    	});
    }
    
    /**
     * With isAll the declared members of every visibility are used, but only those of this class
     * itself. Otherwise only public members are used, including inherited ones.
     */
    static void registerClass(Class<?> type, boolean isAll) {
    	registerConstructors(type, isAll);
    	registerMethods(type, isAll);
    	registerFields(type, isAll);
    }

    static void registerConstructors(Class<?> type, boolean isAll) {
    	Constructor<?>[] constructors = null;
		try {
			constructors = ObjectHelper.<Constructor<?>[]>callOrElse(isAll, type::getDeclaredConstructors, type::getConstructors);
		} catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | Exception e) {}
    	if (constructors != null) {
	    	for (Constructor<?> constructor : constructors) {
	    		try {	    			
	    			// Every parameter receives null, so a constructor with a primitive parameter
	    			// throws IllegalArgumentException, and an abstract class throws
	    			// InstantiationException. Both are caught, and any instance that is created is
	    			// discarded.
	    			Object[] args = new Object[constructor.getParameterCount()];
	    			for (int i = 0; i < args.length; i++) {
	    				args[i] = null;
	    			}
	        		ObjectHelper.setAccessible(constructor, true).newInstance(args);
	    		} catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | Exception e) {}
	    	}
    	}
    }      
       
	/**
	 * Matched by name only, so an overload or a static method with one of these names declared in
	 * the type is skipped as well.
	 */
	private static final List<String> objectMethodNames = Arrays.asList("equals", "hashCode", "toString", "wait", "notify", "notifyAll", "getClass");
    
    static void registerMethods(Class<?> type, boolean isAll) {
    	Method[] methods = null;
		try {
			methods = ObjectHelper.<Method[]>callOrElse(isAll, type::getDeclaredMethods, type::getMethods);
		} catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | Exception e) {}
    	if (methods != null) {
	    	for (Method method : methods) {
	    		if (!objectMethodNames.contains(method.getName())) {
		    		try {		    			
		    			Object[] args = new Object[method.getParameterCount()];
		    			for (int i = 0; i < args.length; i++) {
		    				args[i] = null;
		    			}
		    			// With a null target only static methods actually run. Instance methods
		    			// throw NullPointerException inside invoke, which is caught, and every
		    			// result is discarded.
		    			ObjectHelper.setAccessible(method, true).invoke(null, args);
		    		} catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | Exception e) {}
	    		}
	    	}
    	}
    }
    
    static void registerFields(Class<?> type, boolean isAll) {
    	Field[] fields = null;
		try {
			fields = ObjectHelper.<Field[]>callOrElse(isAll, type::getDeclaredFields, type::getFields);
		} catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | Exception e) {}
    	if (fields != null) {
	    	for (Field field : fields) {
	    		// An instance field fails the read with NullPointerException, so isRead stays
	    		// false and no write is attempted.
	    		Object value = null;
	    		boolean isRead = false;
	    		try {
	    			// Reading with a null target succeeds only for static fields.
	    			value = ObjectHelper.setAccessible(field, true).get(null);
	    			isRead = true;
	    		} catch (NoClassDefFoundError | NoSuchFieldError | Exception e) {}
	    		try {	    			
        			// Writes back the value just read, only when the read succeeded. For final
        			// fields this is expected to fail and is ignored.
        			if (isRead) {
        				ObjectHelper.setFieldValue(ObjectHelper.setAccessible(field, true), null, value);
        			}
        		} catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | Exception e) {}
	    	}
    	}
    }

    /**
     * Null or empty names give a new empty set. Classes are loaded with initialization, through
     * loader when given, otherwise through Class.forName's default loader, and the LinkedHashSet
     * keeps first-seen order without duplicates. Unloadable names are logged when isWarn is set
     * and skipped. With includeParentClass only direct parents are added. For example, ArrayList
     * adds AbstractList, List, RandomAccess, Cloneable and Serializable.
     */
    static Collection<Class<?>> convertToClasses(boolean includeParentClass, Collection<String> classNames, ClassLoader loader, boolean isWarn) {
		return ObjectHelper.callOrElse(
			(classNames != null && !classNames.isEmpty()), 
			() -> {
				Set<Class<?>> classes = new LinkedHashSet<>();
				for (String className : classNames) {
					try {
						Class<?> type = ObjectHelper.callOrElse(
							(loader != null), 
							() -> Class.forName(className, true, loader), 
							() -> Class.forName(className)
						);
						classes.add(type);
						ObjectHelper.callIf(
							includeParentClass, 
							() -> {
								ObjectHelper.runIf(
									(null != type.getSuperclass() && !Object.class.equals(type.getSuperclass())), 
									() -> classes.add(type.getSuperclass())
								);
								classes.addAll(Arrays.asList(type.getInterfaces()));
								return null;
							}
						);							
					} catch (NoClassDefFoundError e) { 
						ObjectHelper.runIf(isWarn, () -> log.warn("{}: Not found '{}'", className, e.getMessage()));
					} catch (Exception e) {
						ObjectHelper.runIf(isWarn, () -> log.warn("{}: {}", className, e.getMessage()));
					}			
				}
				return classes;				
			}, 
			LinkedHashSet::new
		);		
	}
    
    /**
     * Applies the same parent expansion as convertToClasses to already-loaded types. Nothing
     * happens when either the target collection or the varargs array is null.
     */
    static void addToClasses(boolean includeParentClass, Collection<Class<?>> classes, Class<?>... types) {
    	ObjectHelper.runIf(
			(classes != null && types != null), 
			() -> {
		    	for (Class<?> type : types) {
		    		classes.add(type);
		    		ObjectHelper.runIf(
		    			includeParentClass, 
			    		() -> {
			    			ObjectHelper.runIf(
				    			(null != type.getSuperclass() && !Object.class.equals(type.getSuperclass())), 
				    			() -> classes.add(type.getSuperclass())
				    		);
			    			classes.addAll(Arrays.asList(type.getInterfaces()));
			    		}
		    		);
		    	}
			}
		);  	
    }
    
    /**
     * Any failure gives null: an unknown class name, no bean of that type, or several candidate
     * beans. A wrong T is not checked here and fails later at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    static <T> T getBean(ApplicationContext applicationContext, String classname) {
    	try {
    		Class<?> type = ObjectHelper.classOf(classname);
    		return (T)applicationContext.getBean(type);
    	} catch (NoClassDefFoundError | Exception e) {}
    	return null;
    }
    
    @SuppressWarnings("unchecked")
    static <T> T getBean(ApplicationContext applicationContext, Class<?> type) {
    	try {            		
    		return (T)applicationContext.getBean(type);
    	} catch (NoClassDefFoundError | Exception e) {}
    	return null;            	
    }

    /**
     * Returns true on the first rule that matches. Null or empty excludes always give false.
     */
    static boolean isExcludeType(String type, NativeImageHelper.ExcludeType... excludes) {
    	return ObjectHelper.callOrElse(
			(excludes != null && excludes.length != 0),
			() -> {
				for (NativeImageHelper.ExcludeType exclude : excludes) {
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
	 * A single file is rewritten in place. For a directory, each of the six standard files that
	 * exists is rewritten, and missing ones are skipped.
	 */
	static void beautifyMetadata(File metadataFile) {
		ObjectMapper mapper = FrameworkHelper.defaultDataMapper().mapper(0);
		ObjectHelper.callOrElse(
			metadataFile.isFile(), 
			() -> beautifyMetadataAsFile(mapper, metadataFile), 
			() -> ObjectHelper.callIf(metadataFile.isDirectory(), () -> beautifyMetadataAsDirectory(mapper, metadataFile))
		);
	}

	private static void beautifyFile(ObjectMapper mapper, File file) {
		ObjectHelper.callIf(
			file.isFile(),
			() -> {
				// The file is parsed into a tree and written back with the default pretty printer,
				// so only its layout changes.
				JsonNode node = mapper.readTree(file);
				mapper.writerWithDefaultPrettyPrinter().writeValue(file, node);
				return null;
			}
		); 
	}

	/**
	 * Returns Void so it can serve as a callOrElse or callIf branch.
	 */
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

	public static void mergeSerializationToMetadata(File serializationFile, File metadataFile, NativeImageHelper.ExcludeType... excludes) {
		ObjectMapper mapper = FrameworkHelper.defaultDataMapper().mapper(0);
		// Reads the names written by registerMetadata. A missing file yields an empty set, so only
		// the exclusion step has any effect.
		StringSet serializations = ObjectHelper.callOrElse(serializationFile.isFile(), () -> mapper.readValue(serializationFile, StringSet.class), StringSet::empty);
		ObjectHelper.callOrElse(
			metadataFile.isFile(),
			() -> mergeSerializationMetadataAsFile(metadataFile, mapper, serializations, excludes),
			() -> ObjectHelper.callIf(metadataFile.isDirectory(), () -> mergeSerializationAsDirectory(metadataFile, mapper, serializations, excludes))
		);
	}

	/**
	 * Handles the combined layout, in which "reflection" and "serialization" are arrays of objects
	 * keyed by "type". The file is always rewritten, even when nothing changed.
	 */
	private static Void mergeSerializationMetadataAsFile(File file, ObjectMapper mapper, StringSet serializations, NativeImageHelper.ExcludeType... excludes) throws Exception {
		// Remove excluded
		ObjectNode node = mapper.readValue(file, ObjectNode.class);
		String keyref = "reflection";
		// A missing "reflection" key is created as an empty array, so the written file always
		// contains it.
		Iterator<JsonNode> elements = ObjectHelper.<Iterator<JsonNode>>callOrElse(node.has(keyref), () -> node.get(keyref).elements(), () -> node.putArray(keyref).elements());
		while (elements.hasNext()) {
			JsonNode element = elements.next();
			// Each reflection entry must have a "type" member. Otherwise get returns null and
			// asText throws.
			String type = element.get("type").asText();
			ObjectHelper.runIf(isExcludeType(type, excludes), elements::remove);				
		}

		// Serializations
		String keyser = "serialization";
		StringSet types =  new StringSet();
		ObjectHelper.runIf(
			node.has(keyser),
			() -> {
				Iterator<JsonNode> items = node.get(keyser).elements();
				while (items.hasNext()) {
					JsonNode item = items.next();
					String type = item.get("type").asText();
					types.add(type);
				}
			}
		);
		// Union of existing and recorded names, deduplicated by the set. For example, existing [b,
		// a] plus recorded {a, c} is written as [a, b, c] after sorting.
		types.addAll(serializations);
		ObjectHelper.runIf(
			!types.isEmpty(), 
			() -> {
				StringList list = new StringList(types); 
				types.clear();
				Collections.sort(list);
				// Removing the key before putArray moves "serialization" to the end of the object.
				// When both sources are empty, the key is left as it was.
				node.remove(keyser);
				ArrayNode jserials = node.putArray(keyser);
				for (String type : list) {
					jserials.addObject().put("type", type);
				}
			}
		);
		// writing
		mapper.writerWithDefaultPrettyPrinter().writeValue(file, node);
		return null;
	}

	/**
	 * Handles the directory layout. reflect-config.json is a top-level array keyed by "name", and
	 * serialization-config.json holds a "types" array keyed by "name". Each file is processed only
	 * if it exists, and the reflect file is rewritten whenever it exists.
	 */
	private static Void mergeSerializationAsDirectory(File directory, ObjectMapper mapper, StringSet serializations, NativeImageHelper.ExcludeType... excludes) {
		// Remove excluded
		File reflectFile = new File(directory, FILE_REFLECT);
		ObjectHelper.callIf(
			reflectFile.isFile(),
			() -> {
				JsonNode node = mapper.readTree(reflectFile);
				Iterator<JsonNode> elements = node.elements();
				while (elements.hasNext()) {
					JsonNode element = elements.next();
					String name = element.get("name").asText();
					ObjectHelper.runIf(isExcludeType(name, excludes), elements::remove);				
				}
				mapper.writerWithDefaultPrettyPrinter().writeValue(reflectFile, node);
				return null;
			}
		);

		// Serializations
		File serializationFile = new File(directory, FILE_SERIALIZATION);
		return ObjectHelper.callIf(
			serializationFile.isFile(),
			() -> {
				ObjectNode node = mapper.readValue(serializationFile, ObjectNode.class);
				String keytyp = "types";
				StringSet types = ObjectHelper.<StringSet>callOrElse(
					node.has(keytyp), 
					() -> {
						StringSet set = new StringSet();
						Iterator<JsonNode> items = node.get(keytyp).elements();
						while (items.hasNext()) {
							JsonNode item = items.next();
							String type = item.get("name").asText();
							set.add(type);
						}
						return set;
					},
					StringSet::new
				);
				// The same union, sort and replace as in the combined layout, applied to "types".
				types.addAll(serializations);
				ObjectHelper.runIf(
					!types.isEmpty(), 
					() -> {
						StringList list = new StringList(types); 
						types.clear();
						Collections.sort(list);
						node.remove(keytyp);
						ArrayNode jserials = node.putArray(keytyp);
						for (String type : list) {
							jserials.addObject().put("name", type);
						}
					}
				);
				// writing
				mapper.writerWithDefaultPrettyPrinter().writeValue(serializationFile, node);
				return null;
			}
		);
	}


	/**
	 * A matching entry is dropped by comparing its pattern text against the exclude rules.
	 */
	static void excludeResourceFromMetadata(File metadataFile, NativeImageHelper.ExcludeType... excludes) {
		ObjectMapper mapper = FrameworkHelper.defaultDataMapper().mapper(0);
		ObjectHelper.callOrElse(
			metadataFile.isFile(),
			() -> excludeResourceFromMetadataAsFile(metadataFile, mapper, excludes),
			() -> ObjectHelper.callIf(metadataFile.isDirectory(), () -> excludeResourceFromMetadataAsDirectory(metadataFile, mapper, excludes))
		);
	}

	/**
	 * The combined layout stores resources as an array of objects keyed by "glob". The file is
	 * left untouched when that array is absent.
	 */
	private static Void excludeResourceFromMetadataAsFile(File file, ObjectMapper mapper, NativeImageHelper.ExcludeType... excludes) throws Exception {
		ObjectNode node = mapper.readValue(file, ObjectNode.class);
		String keyResources = "resources";
		return ObjectHelper.callIf(
			(node.has(keyResources) && node.get(keyResources).isArray()),
			() -> {
				Iterator<JsonNode> elements = node.get(keyResources).elements();
				while (elements.hasNext()) {
					JsonNode element = elements.next();
					String type = element.get("glob").asText();
					ObjectHelper.runIf(isExcludeType(type, excludes), elements::remove);				
				}
				mapper.writerWithDefaultPrettyPrinter().writeValue(file, node);
				return null;
			}
		);
	}

	/**
	 * The directory layout nests entries under "resources" and "includes", keyed by "pattern".
	 * Unlike the combined layout, the file is rewritten whenever it exists, even when no
	 * "includes" were found.
	 */
	private static Void excludeResourceFromMetadataAsDirectory(File directory, ObjectMapper mapper, NativeImageHelper.ExcludeType... excludes) {
		File resourceFile = new File(directory, FILE_RESOURCE);
		return ObjectHelper.callIf(
			resourceFile.isFile(),
			() -> {
				ObjectNode node = mapper.readValue(resourceFile, ObjectNode.class);
				String keyResources = "resources";
				String keyIncludes = "includes";
				ObjectHelper.callIf(
					(node.has(keyResources) && node.get(keyResources).has(keyIncludes)), 
					() -> {
						Iterator<JsonNode> elements = node.get(keyResources).get(keyIncludes).elements();
						while (elements.hasNext()) {
							JsonNode element = elements.next();
							String type = element.get("pattern").asText();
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

	static void excludeBundleFromMetadata(File metadataFile, NativeImageHelper.ExcludeType... excludes) {
		ObjectMapper mapper = FrameworkHelper.defaultDataMapper().mapper(0);
		ObjectHelper.callOrElse(
			metadataFile.isFile(),
			() -> excludeBundleFromMetadataAsFile(metadataFile, mapper, excludes),
			() -> ObjectHelper.callIf(metadataFile.isDirectory(), () -> excludeBundleFromMetadataAsDirectory(metadataFile, mapper, excludes))
		);
	}

	/**
	 * The combined layout has a top-level "bundles" array keyed by "name". The file is rewritten
	 * only when that array exists.
	 */
	private static Void excludeBundleFromMetadataAsFile(File file, ObjectMapper mapper, NativeImageHelper.ExcludeType... excludes) throws Exception {
		ObjectNode node = mapper.readValue(file, ObjectNode.class);
		String keyBundles = "bundles";
		return ObjectHelper.callIf(
			(node.has(keyBundles) && node.get(keyBundles).isArray()),
			() -> {
				Iterator<JsonNode> elements = node.get(keyBundles).elements();
				while (elements.hasNext()) {
					JsonNode element = elements.next();
					String type = element.get("name").asText();
					ObjectHelper.runIf(isExcludeType(type, excludes), elements::remove);				
				}
				mapper.writerWithDefaultPrettyPrinter().writeValue(file, node);
				return null;
			}
		);
	}

	private static Void excludeBundleFromMetadataAsDirectory(File directory, ObjectMapper mapper, NativeImageHelper.ExcludeType... excludes) {
		// In the directory layout the bundle entries live in resource-config.json, so this reads
		// the same file as the resource exclusion.
		File bundleFile = new File(directory, FILE_RESOURCE);
		return ObjectHelper.callIf(
			bundleFile.isFile(),
			() -> {
				ObjectNode node = mapper.readValue(bundleFile, ObjectNode.class);
				String keyBundles = "bundles";
				ObjectHelper.callIf(
					(node.has(keyBundles) && node.get(keyBundles).isArray()), 
					() -> {
						Iterator<JsonNode> elements = node.get(keyBundles).elements();
						while (elements.hasNext()) {
							JsonNode element = elements.next();
							String type = element.get("name").asText();
							ObjectHelper.runIf(isExcludeType(type, excludes), elements::remove);				
						}
						return null;
					}
				);
				mapper.writerWithDefaultPrettyPrinter().writeValue(bundleFile, node);
				return null;
			}
		);
	}

}
