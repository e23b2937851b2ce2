/*
 * Serializes and deserializes objects as JSON or XML through two Jackson mappers, a plain
 * ObjectMapper and an XmlMapper. MapperHelper configures both from one MapperProperties when the
 * instance is built. The int format picks the mapper; any other value makes reads return null and
 * writes produce nothing, an empty array or null. Reads without a format try JSON first and fall
 * back to XML, buffering streams beforehand so the second attempt still has the data. Conversion,
 * node creation and copying use only the JSON mapper, and copying works by a write-then-read round
 * trip.
 */
package net.alsazo.springboot.mapper;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Collection;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;

// format: 0 = JSON, 1 = XML
public class DataMapperImpl implements DataMapper {
	
	/**
	 * Kept as given. The mappers read it once in setup, so later edits to it do not reach them.
	 */
	private MapperProperties properties;
	private ObjectMapper jsonMapper;
	private XmlMapper xmlMapper;
	
	public DataMapperImpl() {
		this(false);
	}
	
	/**
	 * Defaults: unknown properties are ignored on read, and beans without properties serialize
	 * instead of failing. Modules found on the classpath are registered, and unless includeNull is
	 * true, null fields are left out of output.
	 */
	public DataMapperImpl(boolean includeNull) {
		MapperProperties mprops = new MapperProperties()
			.setMapperFeature(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setMapperFeature(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
			.setFindAndRegisterModules(Boolean.TRUE);
		if (!includeNull) {
			mprops.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		}
		this.setup(mprops);
	}
	
	public DataMapperImpl(MapperProperties properties) {
		this.setup(properties);
	}
	
	private void setup(MapperProperties properties) {
		// A null argument goes through useOrDefault with a fresh MapperProperties as the fallback.
		this.properties = ObjectHelper.useOrDefault(properties, MapperProperties::new);
		this.jsonMapper = new ObjectMapper();
		this.xmlMapper = new XmlMapper();
		// Both mappers get identical settings, so JSON and XML handle the same types alike.
		MapperHelper.setup(jsonMapper, this.properties);
		MapperHelper.setup(xmlMapper, this.properties);
	}
	
	public DataMapperImpl findAndRegisterModules() {
		// Applied to both mappers to keep them in step, as registerModule also does.
		jsonMapper.findAndRegisterModules();
		xmlMapper.findAndRegisterModules();
		return this;
	}
	
	public DataMapperImpl registerModule(com.fasterxml.jackson.databind.Module module) {
		jsonMapper.registerModule(module);
		xmlMapper.registerModule(module);
		return this;
	}
	
	@Override
	public <T> T read(byte[] bytes, Class<T> type, int format) {
		try {
			// An unknown format returns null instead of throwing. Parse and mapping errors leave
			// as the unchecked exception from ErrorHelper.exception, which is what lets the
			// formatless overloads catch them.
			switch (format) {
			case JSON:
				return jsonMapper.readValue(bytes, type);
			case XML:
				return xmlMapper.readValue(bytes, type);
			default:
				return null;
			}
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	@Override
	public <T> T read(byte[] bytes, Class<T> type) {
		// Any JSON failure, even a type mismatch on well-formed JSON, triggers an XML attempt, and
		// an XML failure is what the caller sees. For example "<a>1</a>" fails as JSON and is then
		// parsed as XML, while "42" succeeds as JSON and never reaches XML.
		try {
			return read(bytes, type, JSON);
		} catch (Exception ex) {
			return read(bytes, type, XML);
		}
	}
	
	@Override
	public <T> T read(String string, Class<T> type, int format) {
		try {
			switch (format) {
			case JSON:
				return jsonMapper.readValue(string, type);				
			case XML:
				return xmlMapper.readValue(string, type);
			default:
				return null;
			}
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	@Override
	public <T> T read(String string, Class<T> type) {
		try {
			return read(string, type, JSON);
		} catch (Exception ex) {
			return read(string, type, XML);
		}
	}
	
	@Override
	public <T> T read(InputStream stream, Class<T> type, int format) {
		try {
			switch (format) {
			case JSON:
				return jsonMapper.readValue(stream, type);				
			case XML:
				return xmlMapper.readValue(stream, type);
			default:
				return null;
			}
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	@Override
	public <T> T read(InputStream stream, Class<T> type) {
		// The stream can only be read once, so it is buffered before trying JSON and then XML.
		return read(toBytes(stream), type);
	}
	
	/**
	 * Reads the whole stream into memory in 8192-byte chunks until read returns -1. An empty
	 * stream gives an empty array, which then fails both the JSON and the XML parse.
	 */
	private static byte[] toBytes(InputStream stream) {
		// Closed after reading, as the mapper closes a stream it reads.
		try (InputStream in = stream) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			return buffer.toByteArray();
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	@Override
	public <T> T read(byte[] bytes, TypeReference<T> typeRef, int format) {
		try {
			switch (format) {
			case JSON:
				return jsonMapper.readValue(bytes, typeRef);
			case XML:
				return xmlMapper.readValue(bytes, typeRef);
			default:
				return null;
			}
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	@Override
	public <T> T read(byte[] bytes, TypeReference<T> type) {
		try {
			return read(bytes, type, JSON);
		} catch (Exception ex) {
			return read(bytes, type, XML);
		}
	}
	
	@Override
	public <T> T read(String string, TypeReference<T> typeRef, int format) {
		try {
			switch (format) {
			case JSON:
				return jsonMapper.readValue(string, typeRef);				
			case XML:
				return xmlMapper.readValue(string, typeRef);
			default:
				return null;
			}
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	@Override
	public <T> T read(String string, TypeReference<T> typeRef) {
		try {
			return read(string, typeRef, JSON);
		} catch (Exception ex) {
			return read(string, typeRef, XML);
		}
	}
	
	@Override
	public <T> T read(InputStream stream, TypeReference<T> typeRef, int format) {
		// Reads straight from the stream without buffering, so the chosen format gets the only
		// pass over the data.
		try {
			switch (format) {
			case JSON:
				return jsonMapper.readValue(stream, typeRef);
			case XML:
				return xmlMapper.readValue(stream, typeRef);
			default:
				return null;
			}
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	@Override
	public <T> T read(InputStream stream, TypeReference<T> typeRef) {
		return read(toBytes(stream), typeRef);
	}
	
	@Override
	public byte[] writeAsBytes(Object value, int format, boolean isPretty) {
		try {
			byte[] bytes;
			// An unknown format yields ObjectHelper.emptyBinary(), whereas writeAsString returns
			// null for the same case.
			switch (format) {
			case JSON:
				// Pretty output uses a writer with the default pretty printer built for this call;
				// the mapper itself stays compact.
				bytes = isPretty ? jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(value) : jsonMapper.writeValueAsBytes(value);
				break;
			case XML:
				bytes = isPretty ? xmlMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(value) : xmlMapper.writeValueAsBytes(value);
				break;
			default:
				bytes = ObjectHelper.emptyBinary();
				break;
			}
			return bytes;
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}

	@Override
	public byte[] writeAsBytes(Object value, int format) {
		return writeAsBytes(value, format, false);
	}

	@Override
	public String writeAsString(Object value, int format, boolean isPretty) {
		try {
			switch (format) {
			case JSON:
				return isPretty ? jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsString(value) : jsonMapper.writeValueAsString(value);
			case XML:
				return isPretty ? xmlMapper.writerWithDefaultPrettyPrinter().writeValueAsString(value) : xmlMapper.writeValueAsString(value);
			default:
				return null;
			}
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}

	@Override
	public String writeAsString(Object value, int format) {
		return writeAsString(value, format, false);
	}
	
	@Override
	public void writeTo(File out, Object value, int format, boolean isPretty) throws IOException {
		// For an unknown format nothing is written and the file is not touched.
		switch (format) {
		case JSON:
			if (isPretty) {
				jsonMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
			} else {
				jsonMapper.writeValue(out, value);
			}
			break;
		case XML:
			if (isPretty) {
				xmlMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
			} else {
				xmlMapper.writeValue(out, value);
			}
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public void writeTo(File out, Object value, int format) throws IOException {
		writeTo(out, value, format, false);
	}
	
	@Override
	public void writeTo(OutputStream out, Object value, int format, boolean isPretty) throws IOException {
		// Jackson closes the stream after writing while JsonGenerator.Feature.AUTO_CLOSE_TARGET
		// keeps its default; a mapper feature entry in the properties can turn that off.
		switch (format) {
		case JSON:
			if (isPretty) {
				jsonMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
			} else {
				jsonMapper.writeValue(out, value);
			}
			break;
		case XML:
			if (isPretty) {
				xmlMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
			} else {
				xmlMapper.writeValue(out, value);
			}
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public void writeTo(OutputStream out, Object value, int format) throws IOException {
		writeTo(out, value, format, false);
	}
	
	@Override
	public void writeTo(Writer out, Object value, int format, boolean isPretty) throws IOException {
		// Same closing rule as the stream version, applied to the Writer.
		switch (format) {
		case JSON:
			if (isPretty) {
				jsonMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
			} else {
				jsonMapper.writeValue(out, value);
			}
			break;
		case XML:
			if (isPretty) {
				xmlMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
			} else {
				xmlMapper.writeValue(out, value);
			}
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public void writeTo(Writer out, Object value, int format) throws IOException {
		writeTo(out, value, format, false);
	}

	@Override
	public void writeTo(DataOutput out, Object value, int format, boolean isPretty) throws IOException {
		switch (format) {
		case JSON:
			if (isPretty) {
				jsonMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
			} else {
				jsonMapper.writeValue(out, value);
			}
			break;
		case XML:
			if (isPretty) {
				xmlMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
			} else {
				xmlMapper.writeValue(out, value);
			}
			break;
		default:
			break;
		}		
		
	}
	
	@Override
	public void writeTo(DataOutput out, Object value, int format) throws IOException {
		writeTo(out, value, format, false);
	}

	@Override
	public <T> T convert(Object value, Class<T> type) {
		// Converts in memory without producing text, always under the JSON mapper's settings, for
		// example turning a Map of property values into a bean of the given type.
		return jsonMapper.convertValue(value, type);
	}
	
	@Override
	public <T> T convert(Object value, TypeReference<T> typeRef) {
		return jsonMapper.convertValue(value, typeRef);
	}

	@Override
	public <T> T copy(Object value, Class<T> type) {
		// Null in gives null out. Anything else takes a JSON round trip, so the copy is deep and
		// keeps only what the mapper serializes. Under the default NON_NULL setting, null fields
		// are omitted and take whatever the target constructor assigns.
		if (value == null) {
			return null;
		}
		byte[] bytes = writeAsBytes(value, JSON);
		return read(bytes, type, JSON);
	}

	@Override
	public <T> T copy(Object value, TypeReference<T> typeRef) {
		T result = null;
		if (value != null) {
			byte[] bytes = writeAsBytes(value, JSON);
			result = read(bytes, typeRef, JSON);
		}
		return result;
	}
	
	@Override
	public <T> T copy(Object value) {
		T result = null;
		if (value != null) {
			// Collections are read back through a raw Collection type and arrays as Object[], so
			// elements lose their classes: a list of beans comes back as a collection of maps.
			// Other values come back as their own runtime class. The casts to T are unchecked, so
			// a wrong T fails only at the caller's assignment.
			if (ObjectHelper.isInstance(Collection.class, value)) {
				result = (T) copy(value, MapperHelper.typeRefCollection);
			} else if (value.getClass().isArray()) {
				result = (T) copy(value, MapperHelper.typeRefArray);
			} else {
				result = (T) copy(value, value.getClass());
			}
		}
		return result;
	}
		
	@Override
	public ObjectNode createObjectNode() {
		// The node comes from the JSON mapper but can be written out with either mapper.
		return jsonMapper.createObjectNode();
	}
	
	@Override
	public ArrayNode createArrayNode() {
		return jsonMapper.createArrayNode();
	}
	
	@Override
	public <T extends ObjectCodec> T mapper(int format) {
		// Returns the live mapper, so configuration changes made on it affect this instance. The
		// cast is unchecked: asking for an XmlMapper with JSON fails at the caller's assignment,
		// and an unknown format gives null.
		switch (format) {
		case JSON:
			return (T) jsonMapper;
		case XML:
			return (T) xmlMapper;
		default:
			return null;
		}
	}
	
	@Override
	public MapperProperties getProperties() {
		return properties;
	}

}
