/*
 * Wraps a Jackson ObjectMapper built on a YAMLFactory, and uses it to read, write, convert and
 * deep-copy objects as YAML. Each constructor passes its MapperProperties to setup. setup applies
 * the YAML parser and generator features to the factory, builds the mapper on that factory, and
 * then hands the mapper and properties to MapperHelper.setup. Every later call uses that one
 * mapper, so modules registered through the chaining methods affect all reads and writes that
 * follow. Read and in-memory write failures are rethrown through ErrorHelper.exception, while the
 * writeTo variants let IOException propagate.
 */
package net.alsazo.springboot.mapper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLParser;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;

public class YamlMapperImpl implements YamlMapper {

	private MapperProperties properties;
	private ObjectMapper mapper;
	
	public YamlMapperImpl() {
		// Defaults: unknown properties in the input are ignored instead of failing, beans with no
		// serializable properties are written instead of failing, and output omits the leading ---
		// document marker.
		MapperProperties mprops = new MapperProperties()
			.setMapperFeature(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setMapperFeature(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)	
			.setFactoryFeature(YAMLGenerator.Feature.WRITE_DOC_START_MARKER, false)
			;
		setup(mprops);
	}

	public YamlMapperImpl(MapperProperties properties) {
		setup(properties);
	}
	
	private void setup(MapperProperties properties) {
		MapperProperties effectiveProperties = ObjectHelper.useOrDefault(properties, MapperProperties::new);
		YAMLFactory factory = new YAMLFactory();
		if (effectiveProperties.getFactoryFeatures() != null) {
			// Factory features have to be applied before the ObjectMapper is created on the
			// factory. Keys that are neither YAMLParser nor YAMLGenerator features are skipped
			// here, and a null flag counts as false.
			for (Map.Entry<Object, Boolean> entry : effectiveProperties.getFactoryFeatures().entrySet()) {
				if (ObjectHelper.isInstance(YAMLParser.Feature.class, entry.getKey())) {
					factory.configure((YAMLParser.Feature)entry.getKey(), Boolean.TRUE.equals(entry.getValue()));
				} else if (ObjectHelper.isInstance(YAMLGenerator.Feature.class, entry.getKey())) {
					factory.configure((YAMLGenerator.Feature)entry.getKey(), Boolean.TRUE.equals(entry.getValue()));
				}
			}
		}
		this.properties = effectiveProperties;
		this.mapper = new ObjectMapper(factory);
		// Runs last, after both the properties and mapper fields are assigned.
		MapperHelper.setup(this.mapper, this.properties);
	}
	
	/**
	 * Registration changes the one shared mapper, so it affects every read, write, convert and
	 * copy made afterwards; the method returns this so calls can be chained.
	 */
	public YamlMapperImpl findAndRegisterModules() {
		mapper.findAndRegisterModules();
		return this;
	}

	public YamlMapperImpl registerModule(com.fasterxml.jackson.databind.Module module) {
		mapper.registerModule(module);
		return this;
	}
	
	@Override
	public <T> T read(byte[] bytes, Class<T> type) {
		// Any exception is passed to ErrorHelper.exception and its result is thrown, so the method
		// declares no checked exception; the other read and writeAs methods follow the same
		// pattern.
		try {
			return mapper.readValue(bytes, type);
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	@Override
	public <T> T read(String string, Class<T> type) {
		try {
			return mapper.readValue(string, type);
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	@Override
	public <T> T read(InputStream stream, Class<T> type) {
		try {
			return mapper.readValue(stream, type);
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}

	/**
	 * The TypeReference overloads keep generic parameters. For example, new
	 * TypeReference<List<Foo>>() yields Foo elements, where List.class would yield maps.
	 */
	@Override
	public <T> T read(byte[] bytes, TypeReference<T> typeRef) {
		try {
			return mapper.readValue(bytes, typeRef);
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	@Override
	public <T> T read(String string, TypeReference<T> typeRef) {
		try {
			return mapper.readValue(string, typeRef);
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	@Override
	public <T> T read(InputStream stream, TypeReference<T> typeRef) {
		try {
			return mapper.readValue(stream, typeRef);
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}

	@Override
	public byte[] writeAsBytes(Object value) {
		try {
			return mapper.writeValueAsBytes(value);
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}

	@Override
	public String writeAsString(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}

	/**
	 * Unlike the read and writeAs methods, the writeTo variants do not wrap failures, so
	 * IOException reaches the caller as declared.
	 */
	@Override
	public void writeTo(File out, Object value) throws IOException {
		mapper.writeValue(out, value);
	}

	@Override
	public void writeTo(OutputStream out, Object value) throws IOException {
		mapper.writeValue(out, value);
	}

	@Override
	public void writeTo(Writer out, Object value) throws IOException {
		mapper.writeValue(out, value);
	}

	@Override
	public void writeTo(DataOutput out, Object value) throws IOException {
		mapper.writeValue(out, value);
	}

	@Override
	public <T> T convert(Object value, Class<T> type) {
		// Jackson's convertValue maps between types without producing YAML text, and its
		// IllegalArgumentException on incompatible input is not wrapped here.
		return mapper.convertValue(value, type);
	}

	@Override
	public <T> T convert(Object value, TypeReference<T> typeRef) {
		return mapper.convertValue(value, typeRef);
	}
	
	@Override
	public <T> T copy(Object value, Class<T> type) {
		// Null in gives null out. A non-null value is serialized to YAML bytes and parsed back
		// into type, which gives an independent instance holding only what survives that round
		// trip.
		if (value == null) {
			return null;
		}
		byte[] bytes = writeAsBytes(value);
		return read(bytes, type);
	}
	
	@Override
	public <T> T copy(Object value, TypeReference<T> typeRef) {
		T result = null;
		if (value != null) {
			byte[] bytes = writeAsBytes(value);
			result = read(bytes, typeRef);
		}
		return result;
	}

	@Override
	public <T> T copy(Object value) {
		T result = null;
		if (value != null) {
			// Collections and arrays are read back through MapperHelper's type references, so
			// their result type comes from those references rather than from the source's runtime
			// class. Anything else is read back as its own runtime class; a HashMap lands here
			// because Map is not a Collection.
			if (ObjectHelper.isInstance(Collection.class, value)) {
				result = (T) this.copy(value, MapperHelper.typeRefCollection);
			} else if (value.getClass().isArray()) {
				result = (T) this.copy(value, MapperHelper.typeRefArray);
			} else {
				result = (T) this.copy(value, value.getClass());
			}
		}
		return result;
	}
	
	@Override
	public ObjectNode createObjectNode() {
		return mapper.createObjectNode();
	}
	
	@Override
	public ArrayNode createArrayNode() {
		return mapper.createArrayNode();
	}

	@Override
	public MapperProperties getProperties() {
		return properties;
	}
	
}
