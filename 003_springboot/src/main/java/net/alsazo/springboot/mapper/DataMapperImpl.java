/*
 * Wraps one Jackson ObjectMapper for JSON and one XmlMapper for XML, configured alike, and routes
 * reads and writes to one of them by an int format code. Convert, copy and node creation always
 * use the JSON mapper. Reads without a format try JSON first and fall back to XML on any failure.
 * Unknown format codes give null, an empty array or no output instead of an error. Module,
 * introspector and null-inclusion settings are applied to both mappers together, so they belong
 * before the mapper is shared, since Jackson mappers are meant to be configured before use.
 */
package net.alsazo.springboot.mapper;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Collection;

import net.alsazo.springboot.util.FrameworkUtil;

// format: 1 = JSON, 2 = XML
public class DataMapperImpl implements DataMapper {
	
	/**
	 * Targets used by copy(Object) for collections and arrays; the anonymous subclasses capture
	 * the generic type for Jackson and are built once.
	 */
	private final TypeReference<Collection> typeRefCollection = new TypeReference<Collection>() {};
	private final TypeReference<Object[]> typeRefArray = new TypeReference<Object[]>() {};
	private final ObjectMapper jsonMapper;
	private final XmlMapper xmlMapper;
	
	/**
	 * Kept only so getIntrospector can report what was last set; a null is stored here but not
	 * pushed to the mappers.
	 */
	private AnnotationIntrospector introspector;

	private boolean includeNull = false;
	
	public DataMapperImpl() {
		this(false);
	}

	/**
	 * Both mappers ignore unknown input properties and write beans with no properties instead of
	 * failing.
	 */
	public DataMapperImpl(boolean includeNull) {
		jsonMapper = new ObjectMapper();
		jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		jsonMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

		xmlMapper = new XmlMapper();
		xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		xmlMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		
		this.includeNull = includeNull;
		// With includeNull false, null fields are dropped from the output of both formats, which
		// also shapes what copy produces.
		if (!includeNull) {
			jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			xmlMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		}

		// One JavaTimeModule instance is registered with both mappers so java.time values read and
		// write in either format.
		JavaTimeModule javaTimeModule = new JavaTimeModule();
		jsonMapper.registerModule(javaTimeModule);
		xmlMapper.registerModule(javaTimeModule);
	}
	
	public AnnotationIntrospector getIntrospector() {
		return introspector;
	}

	/**
	 * A null introspector only clears the stored field; the mappers keep whatever introspector
	 * they already had.
	 */
	public DataMapperImpl setIntrospector(AnnotationIntrospector introspector) {
		this.introspector = introspector;
		if (introspector != null) {
			jsonMapper.setAnnotationIntrospector(introspector);
			xmlMapper.setAnnotationIntrospector(introspector);
		}
		return this;
	}
	
	/**
	 * Registers modules found on the classpath through the service loader with both mappers.
	 */
	public DataMapperImpl findAndRegisterModules() {
		jsonMapper.findAndRegisterModules();
		xmlMapper.findAndRegisterModules();
		return this;
	}
	
	public DataMapperImpl registerModule(com.fasterxml.jackson.databind.Module module) {
		jsonMapper.registerModule(module);
		xmlMapper.registerModule(module);
		return this;
	}
	
	public boolean isIncludeNull() {
		return includeNull;
	}
	
	/**
	 * Format 1 reads JSON and 2 reads XML; any other code returns null without reading, and
	 * parsing errors are rethrown through FrameworkUtil.exception.
	 */
	@Override
	public <T> T read(byte[] bytes, Class<T> type, int format) {
		try {
			switch (format) {
				case 1:
					return jsonMapper.readValue(bytes, type);
				case 2:
					return xmlMapper.readValue(bytes, type);
			}
		} catch (Exception e) {
			throw FrameworkUtil.exception(e);
		}
		return null;
	}
	
	/**
	 * Tries JSON and, if that throws for any reason, parses the same bytes again as XML; the XML
	 * failure is the one the caller sees, so malformed JSON is reported as an XML error.
	 */
	@Override
	public <T> T read(byte[] bytes, Class<T> type) {
		try {
			return read(bytes, type, 1);
		} catch (Exception e) {
			return read(bytes, type, 2);
		}
	}
	
	@Override
	public <T> T read(String string, Class<T> type, int format) {
		try {
			switch (format) {
				case 1:
					return jsonMapper.readValue(string, type);
				case 2:
					return xmlMapper.readValue(string, type);
			}
		} catch (Exception e) {
			throw FrameworkUtil.exception(e);
		}
		return null;
	}
	
	@Override
	public <T> T read(String string, Class<T> type) {
		try {
			return read(string, type, 1);
		} catch (Exception e) {
			return read(string, type, 2);
		}
	}
	
	/**
	 * Reads the stream directly in one pass, unlike the two-argument form, which has to buffer it
	 * for the retry.
	 */
	@Override
	public <T> T read(InputStream stream, Class<T> type, int format) {
		try {
			switch (format) {
				case 1:
					return jsonMapper.readValue(stream, type);
				case 2:
					return xmlMapper.readValue(stream, type);
			}
		} catch (Exception e) {
			throw FrameworkUtil.exception(e);
		}
		return null;
	}
	
	@Override
	public <T> T read(InputStream stream, Class<T> type) {
		// The stream is read once into bytes, so the XML retry sees the input from its start.
		return read(toBytes(stream), type);
	}
	
	/**
	 * Reads the whole stream into memory and closes it, even when reading fails.
	 */
	private static byte[] toBytes(InputStream stream) {
		try (InputStream in = stream) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw FrameworkUtil.exception(e);
		}
	}
	
	/**
	 * Same dispatch as the Class-based reads; the TypeReference keeps generic parameters such as
	 * element types that a Class cannot carry.
	 */
	@Override
	public <T> T read(byte[] bytes, TypeReference<T> typeRef, int format) {
		try {
			switch (format) {
				case 1:
					return jsonMapper.readValue(bytes, typeRef);
				case 2:
					return xmlMapper.readValue(bytes, typeRef);
			}
		} catch (Exception e) {
			throw FrameworkUtil.exception(e);
		}
		return null;
	}
	
	@Override
	public <T> T read(byte[] bytes, TypeReference<T> typeRef) {
		try {
			return read(bytes, typeRef, 1);
		} catch (Exception e) {
			return read(bytes, typeRef, 2);
		}
	}
	
	@Override
	public <T> T read(String string, TypeReference<T> typeRef, int format) {
		try {
			switch (format) {
				case 1:
					return jsonMapper.readValue(string, typeRef);
				case 2:
					return xmlMapper.readValue(string, typeRef);
			}
		} catch (Exception e) {
			throw FrameworkUtil.exception(e);
		}
		return null;
	}
	
	@Override
	public <T> T read(String string, TypeReference<T> typeRef) {
		try {
			return read(string, typeRef, 1);
		} catch (Exception e) {
			return read(string, typeRef, 2);
		}
	}
	
	@Override
	public <T> T read(InputStream stream, TypeReference<T> typeRef, int format) {
		try {
			switch (format) {
				case 1:
					return jsonMapper.readValue(stream, typeRef);
				case 2:
					return xmlMapper.readValue(stream, typeRef);
			}
		} catch (Exception e) {
			throw FrameworkUtil.exception(e);
		}
		return null;
	}
	
	@Override
	public <T> T read(InputStream stream, TypeReference<T> typeRef) {
		return read(toBytes(stream), typeRef);
	}
	
	/**
	 * Unknown format codes return an empty array here, while writeAsString returns null for them.
	 */
	@Override
	public byte[] writeAsBytes(Object value, int format, boolean isPretty) {
		try {
			switch (format) {
				case 1:
					return isPretty
						? jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(value)
						: jsonMapper.writeValueAsBytes(value)
					;
				case 2:
					return isPretty
						? xmlMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(value)
						: xmlMapper.writeValueAsBytes(value)
					;
			}
		} catch (Exception e) {
			throw FrameworkUtil.exception(e);
		}
		return new byte[0];
	}
	
	@Override
	public byte[] writeAsBytes(Object value, int format) {
		return writeAsBytes(value, format, false);
	}
	
	@Override
	public String writeAsString(Object value, int format, boolean isPretty) {
		try {
			switch (format) {
				case 1:
					return isPretty
						? jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsString(value)
						: jsonMapper.writeValueAsString(value)
					;
				case 2:
					return isPretty
						? xmlMapper.writerWithDefaultPrettyPrinter().writeValueAsString(value)
						: xmlMapper.writeValueAsString(value)
					;
			}
		} catch (Exception e) {
			throw FrameworkUtil.exception(e);
		}
		return null;
	}
	
	@Override
	public String writeAsString(Object value, int format) {
		return writeAsString(value, format, false);
	}
	
	/**
	 * Nothing is caught here, so Jackson's IOException reaches the caller as is; an unknown format
	 * writes nothing and leaves the file untouched.
	 */
	@Override
	public void writeTo(File out, Object value, int format, boolean isPretty) throws IOException {
		switch (format) {
			case 1: {
				if (isPretty) {
					jsonMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
				} else {
					jsonMapper.writeValue(out, value);
				}
				break;
			}
			case 2: {
				if (isPretty) {
					xmlMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
				} else {
					xmlMapper.writeValue(out, value);
				}
				break;
			}
		}
	}
	
	@Override
	public void writeTo(File out, Object value, int format) throws IOException {
		writeTo(out, value, format, false);
	}
	
	/**
	 * Whether Jackson closes the stream after writing follows the mapper's AUTO_CLOSE_TARGET
	 * setting, which this class leaves at its default, under which the target is closed.
	 */
	@Override
	public void writeTo(OutputStream out, Object value, int format, boolean isPretty) throws IOException {
		switch (format) {
			case 1: {
				if (isPretty) {
					jsonMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
				} else {
					jsonMapper.writeValue(out, value);
				}
				break;
			}
			case 2: {
				if (isPretty) {
					xmlMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
				} else {
					xmlMapper.writeValue(out, value);
				}
				break;
			}
		}
	}
	
	@Override
	public void writeTo(OutputStream out, Object value, int format) throws IOException {
		writeTo(out, value, format, false);
	}
	
	@Override
	public void writeTo(Writer out, Object value, int format, boolean isPretty) throws IOException {
		switch (format) {
			case 1: {
				if (isPretty) {
					jsonMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
				} else {
					jsonMapper.writeValue(out, value);
				}
				break;
			}
			case 2: {
				if (isPretty) {
					xmlMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
				} else {
					xmlMapper.writeValue(out, value);
				}
				break;
			}
		}
	}
	
	@Override
	public void writeTo(Writer out, Object value, int format) throws IOException {
		writeTo(out, value, format, false);
	}
	
	@Override
	public void writeTo(DataOutput out, Object value, int format, boolean isPretty) throws IOException {
		switch (format) {
			case 1: {
				if (isPretty) {
					jsonMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
				} else {
					jsonMapper.writeValue(out, value);
				}
				break;
			}
			case 2: {
				if (isPretty) {
					xmlMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
				} else {
					xmlMapper.writeValue(out, value);
				}
				break;
			}
		}
	}
	
	@Override
	public void writeTo(DataOutput out, Object value, int format) throws IOException {
		writeTo(out, value, format, false);
	}
	
	/**
	 * Uses the JSON mapper only, so its null-inclusion, time module and introspector settings
	 * apply to the conversion.
	 */
	@Override
	public <T> T convert(Object value, Class<T> type) {
		return jsonMapper.convertValue(value, type);
	}
	
	@Override
	public <T> T convert(Object value, TypeReference<T> typeRef) {
		return jsonMapper.convertValue(value, typeRef);
	}
	
	/**
	 * Deep copy by writing JSON bytes and reading them back; with includeNull false, null fields
	 * are not written, so in the copy they keep whatever value a new instance of the target type
	 * starts with.
	 */
	@Override
	public <T> T copy(Object value, Class<T> type) {
		if (value == null) {
			return null;
		}
		T result = null;
		byte[] bytes = writeAsBytes(value, 1);
		result = read(bytes, type, 1);
		return result;
	}
	
	@Override
	public <T> T copy(Object value, TypeReference<T> typeRef) {
		T result = null;
		if (value != null) {
			byte[] bytes = writeAsBytes(value, 1);
			result = read(bytes, typeRef, 1);
		}
		return result;
	}
	
	/**
	 * Picks the target from the runtime value: a Collection is read back as a generic Collection
	 * and an array as Object[], so their elements come back as the maps, lists and scalars Jackson
	 * builds for untyped data, not as their original classes. Any other value is read back as its
	 * own class. For example, a List of beans becomes a collection of maps.
	 */
	@Override
	public <T> T copy(Object value) {
		T result = null;
		if (value != null) {
			if (value instanceof Collection) {
				result = (T) copy(value, typeRefCollection);
			} else if (value.getClass().isArray()) {
				result = (T) copy(value, typeRefArray);
			} else {
				result = (T) copy(value, value.getClass());
			}
		} 
		return result;
	}
	
	@Override
	public ObjectNode createObjectNode() {
		return jsonMapper.createObjectNode();
	}
	
	@Override
	public ArrayNode createArrayNode() {
		return jsonMapper.createArrayNode();
	}
	
	/**
	 * The cast is unchecked: the caller's chosen T must match the mapper for the code, or the
	 * assignment fails with ClassCastException; unknown codes return null.
	 */
	@Override
	public <T extends ObjectCodec> T mapper(int format) {
		switch (format) {
			case 1:
				return (T) jsonMapper;
			case 2:
				return (T) xmlMapper;
		}
		return null;
	}
	
}
