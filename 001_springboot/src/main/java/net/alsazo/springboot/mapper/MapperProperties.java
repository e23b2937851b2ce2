package net.alsazo.springboot.mapper;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.AnnotationIntrospector;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * Konfigurasi Jackson.
 * 
 */	
public class MapperProperties {

	@Getter
	private Map<Object, Boolean> mapperFeatures;
	
	@Getter
	private Map<Object, Boolean> factoryFeatures;
	
	/**
	 * Null keeps Jackson's default inclusion, because setup applies this value only when it is
	 * set.
	 */
	@Getter
	private JsonInclude.Include serializationInclusion;
	
	/**
	 * Null keeps the mapper's own introspector, because setup replaces it only when this is set.
	 */
	@Getter
	private AnnotationIntrospector annotationIntrospector;

	/**
	 * Only Boolean.TRUE turns on module discovery; null and false both leave it off.
	 */
	@Getter
	private Boolean findAndRegisterModules;
	
	/**
	 * Set fitur mapper.
	 * 
	 * @param mapperFeatures {@link Map}
	 * @return {@link MapperProperties}
	 */
	public MapperProperties setMapperFeatures(Map<Object, Boolean> mapperFeatures) {
		// The caller's map is kept as it is, not copied, so later setMapperFeature calls add into
		// that same map.
		this.mapperFeatures = mapperFeatures;
		return this;
	}
	
	/**
	 * Tambah fitur mapper.
	 * 
	 * @param feature Fitur, bisa berupa instansi dari beberapa kelas 
	 * di Jackson, seperti {@code MapperFeature}, {@code SerializationFeature}, 
	 * {@code DeserializationFeature}, {@code DatatypeFeature},
	 * {@code JsonParser.Feature}, {@code JsonGenerator.Feature}
	 * @param value Nilai, dianggap true jika bernilai tidak sama dengan {@code false}
	 * @return {@link MapperProperties}
	 */
	public MapperProperties setMapperFeature(Object feature, Boolean value) {
		// A null feature or a null value is ignored. Setting a feature again replaces its value
		// but keeps its original position.
		if (feature != null && value != null) {
			if (mapperFeatures == null) {
				// The map is created lazily as a LinkedHashMap so features are applied in the
				// order they were first added.
				mapperFeatures = new LinkedHashMap<Object, Boolean>();
			}
			mapperFeatures.put(feature, value);
		}
		return this;
	}
	
	/**
	 * Set fitur factory.
	 * 
	 * @param factoryFeatures {@link Map}
	 * @return {@link MapperProperties}
	 */
	
	public MapperProperties setFactoryFeatures(Map<Object, Boolean> factoryFeatures) {
		this.factoryFeatures = factoryFeatures;
		return this;
	}
	
	/**
	 * Tambah fitur factory.
	 * 
	 * @param feature Fitur, bisa berupa instansi dari beberapa kelas 
	 * di Jackson, seperti {@code SerializationFeature}, {@code DeserializationFeature},
	 * {@code JsonParser.Feature}, {@code JsonGenerator.Feature}
	 * @param value Nilai
	 * @return {@link MapperProperties}
	 */
	public MapperProperties setFactoryFeature(Object feature, Boolean value) {
		// A null feature or a null value is ignored, and a repeated feature replaces its earlier
		// value.
		if (feature != null && value != null) {
			if (factoryFeatures == null) {
				factoryFeatures = new LinkedHashMap<Object, Boolean>();
			}
			factoryFeatures.put(feature, value);
		}
		return this;
	}
	
	/**
	 * Set serialization inclusion.
	 * 
	 * @param serializationInclusion SerializationInclusion, misal: {@code Include.NON_NULL}
	 * @return {@link MapperProperties}
	 */
	public MapperProperties setSerializationInclusion(JsonInclude.Include serializationInclusion) {
		this.serializationInclusion = serializationInclusion;
		return this;
	}
	
	/**
	 * Set annotation introspector.
	 * 
	 * @param annotationIntrospector {@link AnnotationIntrospector}
	 * @return {@link MapperProperties}
	 */
	public MapperProperties setAnnotationIntrospector(AnnotationIntrospector annotationIntrospector) {
		this.annotationIntrospector = annotationIntrospector;
		return this;
	}
	
	/**
	 * Apakah akan menyambungkan module (find and register modules).
	 * 
	 * @param findAndRegisterModules {@link Boolean}
	 * @return {@link MapperProperties}
	 */
	public MapperProperties setFindAndRegisterModules(Boolean findAndRegisterModules) {
		this.findAndRegisterModules = findAndRegisterModules;
		return this;
	}
	
}
