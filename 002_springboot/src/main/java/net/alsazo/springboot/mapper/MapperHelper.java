/*
 * Applies a MapperProperties to a Jackson ObjectMapper; DataMapperImpl calls it for both its JSON
 * mapper and its XmlMapper. The Java time module is looked up by class name once, when the class
 * loads, so the code compiles and runs without it, and setup registers it on every mapper when
 * found. The two shared type references serve DataMapperImpl.copy for collections and arrays.
 */
package net.alsazo.springboot.mapper;

import static java.lang.Boolean.TRUE;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.DatatypeFeature;

import java.util.Collection;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;

@Slf4j
final class MapperHelper {
	
	private static final com.fasterxml.jackson.databind.Module javaTimeModule;
	
	static {
		// Any failure to load or instantiate the module leaves it null and is only logged as a
		// warning; no mapper then receives it from here.
		com.fasterxml.jackson.databind.Module module = null;
		try {
			module = ObjectHelper.newInstance(ObjectHelper.classOf("com.fasterxml.jackson.datatype.jsr310.JavaTimeModule"));
		} catch (Exception e) {
			log.warn("{}", StringHelper.lazy(() -> StringHelper.format("MapperHelper: {}", "" + e)));
		}
		javaTimeModule = module;
	}
	
	private MapperHelper() {
	}
	
	static final TypeReference<Collection> typeRefCollection = new TypeReference<Collection>(){};
	static final TypeReference<Object[]> typeRefArray = new TypeReference<Object[]>(){};
	
	static void setup(ObjectMapper mapper, MapperProperties properties) {
		// Keys are plain Objects so that one map can hold features of several enum types. Each key
		// goes to the first matching configure overload in the order below, and keys of any other
		// type are ignored. A value counts as enabled only when it equals Boolean.TRUE, so null
		// disables; for example FAIL_ON_UNKNOWN_PROPERTIES mapped to false is applied as a
		// disabled DeserializationFeature.
		Map<Object, Boolean> features = properties.getMapperFeatures();
		if (features != null) {
			for (Map.Entry<Object, Boolean> entry : features.entrySet()) {
				if (ObjectHelper.isInstance(MapperFeature.class, entry.getKey())) {
					mapper.configure((MapperFeature) entry.getKey(), TRUE.equals(entry.getValue()));					
				} else if (ObjectHelper.isInstance(SerializationFeature.class, entry.getKey())) {
					mapper.configure((SerializationFeature) entry.getKey(), TRUE.equals(entry.getValue()));
				} else if (ObjectHelper.isInstance(DeserializationFeature.class, entry.getKey())) {
					mapper.configure((DeserializationFeature) entry.getKey(), TRUE.equals(entry.getValue()));
				} else if (ObjectHelper.isInstance(DatatypeFeature.class, entry.getKey())) {
					mapper.configure((DatatypeFeature) entry.getKey(), TRUE.equals(entry.getValue()));
				} else if (ObjectHelper.isInstance(JsonParser.Feature.class, entry.getKey())) {
					mapper.configure((JsonParser.Feature) entry.getKey(), TRUE.equals(entry.getValue()));
				} else if (ObjectHelper.isInstance(JsonGenerator.Feature.class, entry.getKey())) {
					mapper.configure((JsonGenerator.Feature) entry.getKey(), TRUE.equals(entry.getValue()));
				}
			}
		}
		// Introspector and inclusion are replaced only when set, so null leaves Jackson's defaults
		// in place.
		if (properties.getAnnotationIntrospector() != null) {
			mapper.setAnnotationIntrospector(properties.getAnnotationIntrospector());
		}
		if (properties.getSerializationInclusion() != null) {
			mapper.setSerializationInclusion(properties.getSerializationInclusion());
		}
		// Registered before findAndRegisterModules. With Jackson's default of ignoring duplicate
		// module registrations, discovering the same time module again does not add it twice,
		// unless a feature entry turns that default off.
		if (javaTimeModule != null) {
			mapper.registerModule(javaTimeModule);
		}
		if (TRUE.equals(properties.getFindAndRegisterModules())) {
			mapper.findAndRegisterModules();
		}
	}
	
}
