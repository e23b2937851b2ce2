/*
 * Applies a MapperProperties configuration to a Jackson ObjectMapper, which includes XmlMapper as
 * a subclass. It also holds the shared type references that DataMapperImpl.copy uses. The static
 * initializer loads JavaTimeModule by class name, so java.time support works only when that module
 * is present; otherwise the failure is logged as a warning and the module stays null. setup
 * applies feature flags, then the introspector, then the inclusion, then modules.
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

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.helper.ObjectHelper;

@Slf4j
@SuppressWarnings("deprecation")
final class MapperHelper {

	private MapperHelper() {}
	
	/**
	 * One instance is shared by every mapper this class configures.
	 */
	private static final Module javaTimeModule;
	
	static final TypeReference<Collection> typeRefCollection = new TypeReference<Collection>() {};
	static final TypeReference<Object[]> typeRefArray = new TypeReference<Object[]>() {};
	
	static {
		Module javaTimeModuleEi = null;
		try {
			// Loading by name avoids a compile-time dependency on the jsr310 datatype module.
			javaTimeModuleEi = (Module) ObjectHelper.newInstance(ObjectHelper.classOf("com.fasterxml.jackson.datatype.jsr310.JavaTimeModule"));
		} catch (Exception e) {
			log.warn("MapperHelper: {}", e.getMessage());
		}
		javaTimeModule = javaTimeModuleEi;
	}
	
	/**
	 * Reads properties without a null check, so callers must pass a non-null instance.
	 */
	static void setup(ObjectMapper mapper, MapperProperties properties) {
		Map<Object, Boolean> features = properties.getMapperFeatures();
		if (features != null) {
			for (Map.Entry<Object, Boolean> ent : features.entrySet()) {
				// Each key is matched by its feature type. Keys of other types are skipped without
				// error, and only Boolean.TRUE enables a feature, so a null value disables it.
				if (ObjectHelper.isInstance(MapperFeature.class, ent.getKey())) {
					mapper.configure(((MapperFeature)ent.getKey()), Boolean.TRUE.equals(ent.getValue()));
				} else if (ObjectHelper.isInstance(SerializationFeature.class, ent.getKey())) {
					mapper.configure(((SerializationFeature)ent.getKey()), Boolean.TRUE.equals(ent.getValue()));
				} else if (ObjectHelper.isInstance(DeserializationFeature.class, ent.getKey())) {
					mapper.configure(((DeserializationFeature)ent.getKey()), Boolean.TRUE.equals(ent.getValue()));
				} else if (ObjectHelper.isInstance(DatatypeFeature.class, ent.getKey())) {
					mapper.configure(((DatatypeFeature)ent.getKey()), Boolean.TRUE.equals(ent.getValue()));
				} else if (ObjectHelper.isInstance(JsonParser.Feature.class, ent.getKey())) {
					mapper.configure(((JsonParser.Feature)ent.getKey()), Boolean.TRUE.equals(ent.getValue()));
				} else if (ObjectHelper.isInstance(JsonGenerator.Feature.class, ent.getKey())) {
					mapper.configure(((JsonGenerator.Feature)ent.getKey()), Boolean.TRUE.equals(ent.getValue()));
				}
			}
		}
		
		if (properties.getAnnotationIntrospector() != null) {
			mapper.setAnnotationIntrospector(properties.getAnnotationIntrospector());
		}
		if (properties.getSerializationInclusion() != null) {
			mapper.setSerializationInclusion(properties.getSerializationInclusion());
		}
		// The time module is registered before discovery runs.
		if (javaTimeModule != null) {
			mapper.registerModule(javaTimeModule);
		}
		if (Boolean.TRUE.equals(properties.getFindAndRegisterModules())) {
			mapper.findAndRegisterModules();
		}
	}
	
}
