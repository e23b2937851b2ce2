/*
 * Applies a MapperProperties configuration to a Jackson ObjectMapper in one static setup call.
 * That call switches each listed feature on or off, sets the annotation introspector and
 * serialization inclusion when they are given, registers the Java time module when it could be
 * loaded, and can let Jackson find more modules. The time module is looked up once, reflectively,
 * in the static initializer and shared by every mapper passed to setup.
 */
package net.alsazo.springboot.mapper;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.DatatypeFeature;

import java.util.Collection;
import java.util.Map;

import net.alsazo.springboot.helper.ObjectHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class MapperHelper {

	private static final Logger log = LoggerFactory.getLogger(MapperHelper.class);
	
	/**
	 * Null when the jsr310 module class could not be loaded or created; setup then skips
	 * registering it.
	 */
	private static final Module javaTimeModule;
	
	/**
	 * Anonymous subclasses keep the generic target type at runtime so Jackson can read it from the
	 * reference.
	 */
	static final TypeReference<Collection> typeRefCollection = new TypeReference<Collection>() {};
	static final TypeReference<Object[]> typeRefArray = new TypeReference<Object[]>() {};
		
	static {
		Module module = null;
		try {
			module = (Module)ObjectHelper.newInstance(ObjectHelper.classOf("com.fasterxml.jackson.datatype.jsr310.JavaTimeModule"));
		} catch (Exception e) {
			// Any exception from the lookup or creation is only logged as a warning, leaving the
			// module null instead of failing class initialization.
			log.warn("MapperHelper: {}", e.getMessage());
		}
		javaTimeModule = module;
	}
	
	private MapperHelper() {
		
	}
	
	static void setup(ObjectMapper mapper, MapperProperties properties) {		
		Map<Object, Boolean> features = properties.getMapperFeatures();
		if (features != null) {
			// Each key is checked against six Jackson feature types in turn, and a key of any
			// other type is skipped without notice. Only Boolean.TRUE enables a feature, so a
			// false or null value disables it.
			for (Map.Entry<Object, Boolean> entry : features.entrySet()) {
				if (ObjectHelper.isInstance(MapperFeature.class, entry.getKey())) {
					mapper.configure((MapperFeature)entry.getKey(), Boolean.TRUE.equals(entry.getValue()));
					
				} else if (ObjectHelper.isInstance(SerializationFeature.class, entry.getKey())) {
					mapper.configure((SerializationFeature)entry.getKey(), Boolean.TRUE.equals(entry.getValue()));
					
				} else if (ObjectHelper.isInstance(DeserializationFeature.class, entry.getKey())) {
					mapper.configure((DeserializationFeature)entry.getKey(), Boolean.TRUE.equals(entry.getValue()));
					
				} else if (ObjectHelper.isInstance(DatatypeFeature.class, entry.getKey())) {
					mapper.configure((DatatypeFeature)entry.getKey(), Boolean.TRUE.equals(entry.getValue()));
					
				} else if (ObjectHelper.isInstance(JsonParser.Feature.class, entry.getKey())) {
					mapper.configure((JsonParser.Feature)entry.getKey(), Boolean.TRUE.equals(entry.getValue()));
					
				} else if (ObjectHelper.isInstance(JsonGenerator.Feature.class, entry.getKey())) {
					mapper.configure((JsonGenerator.Feature)entry.getKey(), Boolean.TRUE.equals(entry.getValue()));
				
				}				
			}			
		}
		
		if (properties.getAnnotationIntrospector() != null) {
			mapper.setAnnotationIntrospector(properties.getAnnotationIntrospector());
			
		}
		
		if (properties.getSerializationInclusion() != null) {
			mapper.setSerializationInclusion(properties.getSerializationInclusion());
			
		}
		
		if (javaTimeModule != null) {
			mapper.registerModule(javaTimeModule);
			
		}
		
		// Runs after the explicit time module registration, and only an explicit TRUE triggers
		// Jackson's module discovery.
		if (Boolean.TRUE.equals(properties.getFindAndRegisterModules())) {
			mapper.findAndRegisterModules();
			
		}
	};
	
	
	
}
