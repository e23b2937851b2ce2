/*
 * Serializes and deserializes objects as JSON or XML through two Jackson mappers, chosen by an
 * integer format code: 0 for JSON and 1 for XML. Any other code makes the read and writeAs methods
 * return null and makes writeTo write nothing. Both mappers are built in setup from one
 * MapperProperties and configured identically by MapperHelper.setup, and module registration here
 * is applied to both of them. Read overloads without a format try JSON first and fall back to XML
 * when that throws. Copy methods round-trip a value through JSON bytes, while convert and the node
 * factories use only the JSON mapper.
 */
package net.alsazo.springboot.mapper;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Collection;

import lombok.Getter;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;

import org.springframework.lang.Nullable;
import org.springframework.util.StreamUtils;

/**
 * Implementasi <a href="https://github.com/FasterXML/jackson">Jackson</a> {@link DataMapper}.
 * 
 */	
@SuppressWarnings("deprecation")
public class DataMapperImpl implements DataMapper {

	/**
	 * Holds the properties produced in setup, which are the ones both mappers were configured
	 * from.
	 */
	@Getter
	private MapperProperties properties;
	
	/**
	 * Serves format 0 and also every convert, copy and node-creation call.
	 */
	private ObjectMapper jsonMapper;
	
	private XmlMapper xmlMapper;
	
	/**
	 * Buat {@link DataMapper}.
	 */
	public DataMapperImpl() {
		// Null values are left out by default.
		this(false);
	}
	
	/**
	 * Buat {@link DataMapper}.
	 * @param includeNull {@code true} untuk menyertakan nilai null saat serialisasi
	 */
	public DataMapperImpl(boolean includeNull) {
		// Reads ignore unknown properties, beans without properties serialize instead of failing,
		// and module discovery is switched on for MapperHelper.setup.
		MapperProperties mprops = new MapperProperties()
			.setMapperFeature(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setMapperFeature(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
			.setFindAndRegisterModules(Boolean.TRUE);
		// With includeNull true the inclusion stays null, so MapperHelper leaves the Jackson
		// default in place and null fields are written.
		if (!includeNull) {
			mprops.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		}
		setup(mprops);
	}
		
	/**
	 * Buat {@link DataMapper}.
	 * @param properties {@link MapperProperties}
	 */
	public DataMapperImpl(MapperProperties properties) {
		setup(properties);
	}
	
	/**
	 * Each call creates new mappers, so nothing registered on earlier mappers carries over.
	 */
	private void setup(MapperProperties properties) {
		this.properties = ObjectHelper.useOrDefault(properties, MapperProperties::new);
		this.jsonMapper = new ObjectMapper();
		this.xmlMapper = new XmlMapper();
		// Both mappers get the same stored properties, so JSON and XML share feature flags,
		// inclusion and modules.
		MapperHelper.setup(jsonMapper, this.properties);
		MapperHelper.setup(xmlMapper, this.properties);
	}
	
	/**
	 * Sambungkan module.
	 * @return {@link DataMapper}
	 */
	public DataMapperImpl findAndRegisterModules() {
		// Affects only calls made after it, on both formats.
		jsonMapper.findAndRegisterModules();
		xmlMapper.findAndRegisterModules();
		return this;
	}
	
	/**
	 * Registrasikan module.
	 * 
	 * @param module {@link Module}
	 * @return {@link DataMapper}
	 */	
	public DataMapperImpl registerModule(Module module) {
		jsonMapper.registerModule(module);
		xmlMapper.registerModule(module);
		return this;
	}
	
	@Override
	public <T> T read(byte[] bytes, Class<T> type, int format) {
		try {
			// format: 0 = JSON, 1 = XML
			switch (format) {
			case 0:
				return jsonMapper.readValue(bytes, type);
			case 1:
				return xmlMapper.readValue(bytes, type);
			default:
				// An unknown format code yields null rather than an exception.
				return null;
			}
		} catch (Exception e) {
			// Parse and I/O failures leave as the unchecked exception from ErrorHelper.exception,
			// so no checked IOException reaches callers.
			throw ErrorHelper.exception(e);
		}
	}
	
	/**
	 * The fallback works like this: for input "<a>1</a>" the JSON parse throws and the XML mapper
	 * is tried. If XML also fails, its exception propagates and the JSON error is lost.
	 */
	@Override
	public <T> T read(byte[] bytes, Class<T> type) {
		try {
			return read(bytes, type, 0);
		} catch (Exception e) {
			return read(bytes, type, 1);
		}
	}

	@Override
	public <T> T read(String input, Class<T> type, int format) {
		try {
			switch (format) {
			case 0:
				return jsonMapper.readValue(input, type);
			case 1:
				return xmlMapper.readValue(input, type);
			default:
				return null;
			}
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}

	@Override
	public <T> T read(String input, Class<T> type) {
		try {
			return read(input, type, 0);
		} catch (Exception e) {
			return read(input, type, 1);
		}
	}

	@Override
	public <T> T read(InputStream stream, Class<T> type, int format) {
		try {
			switch (format) {
			case 0:
				return jsonMapper.readValue(stream, type);
			case 1:
				return xmlMapper.readValue(stream, type);
			default:
				return null;
			}
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}

	
	/**
	 * The whole stream is buffered into memory, and try-with-resources closes the caller's stream.
	 * A stream cannot be rewound, so only bytes let the XML fallback reread the same input.
	 */
	@Override
	public <T> T read(InputStream stream, Class<T> type) {
		byte[] bytes;
		try (InputStream in = stream) {
			bytes = StreamUtils.copyToByteArray(in);
		} catch (IOException e) {
			throw ErrorHelper.exception(e);
		}
		return read(bytes, type);
	}
	/**
	 * Same dispatch as the Class-based overload, but a TypeReference keeps generic element types
	 * such as List of a bean.
	 */
	@Override
	public <T> T read(byte[] bytes, TypeReference<T> typeRef, int format) {
		try {
			switch (format) {
			case 0:
				return jsonMapper.readValue(bytes, typeRef);
			case 1:
				return xmlMapper.readValue(bytes, typeRef);
			default:
				return null;
			}
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	

	/**
	 * JSON first, then XML, as in the Class-based fallback.
	 */
	@Override
	public <T> T read(byte[] bytes, TypeReference<T> typeRef) {
		try {
			return read(bytes, typeRef, 0);
		} catch (Exception e) {
			return read(bytes, typeRef, 1);
		}
	}
	
	@Override
	public <T> T read(String input, TypeReference<T> typeRef, int format) {
		try {
			switch (format) {
			case 0:
				return jsonMapper.readValue(input, typeRef);
			case 1:
				return xmlMapper.readValue(input, typeRef);
			default:
				return null;
			}
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}

	@Override
	public <T> T read(String input, TypeReference<T> typeRef) {
		try {
			return read(input, typeRef, 0);
		} catch (Exception e) {
			return read(input, typeRef, 1);
		}
	}

	
	@Override
	public <T> T read(InputStream stream, TypeReference<T> typeRef, int format) {
		try {
			switch (format) {
			case 0:
				return jsonMapper.readValue(stream, typeRef);
			case 1:
				return xmlMapper.readValue(stream, typeRef);
			default:
				return null;
			}
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}

	/**
	 * Buffers and closes the stream for the same reason as the Class-based overload.
	 */
	@Override
	public <T> T read(InputStream stream, TypeReference<T> typeRef) {
		byte[] bytes;
		try (InputStream in = stream) {
			bytes = StreamUtils.copyToByteArray(in);
		} catch (IOException e) {
			throw ErrorHelper.exception(e);
		}
		return read(bytes, typeRef);
	}
	
	/**
	 * Marked nullable because an unknown format code returns null.
	 */
	@Override
	@Nullable
	public byte[] writeAsBytes(Object value, int format, boolean isPretty) {
		try {
			switch (format) {
			case 0:
				// Pretty output goes through a writer with Jackson's default pretty printer;
				// otherwise the mapper writes compact output.
				return isPretty ? jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(value) : jsonMapper.writeValueAsBytes(value);
			case 1:
				return isPretty ? xmlMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(value) : xmlMapper.writeValueAsBytes(value);
			default:
				return null;
			}
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}

	@Override
	public byte[] writeAsBytes(Object value, int format) {
		return writeAsBytes(value, format, false);
	}

	
	/**
	 * Follows the same format and pretty-print rules as writeAsBytes, but produces a String.
	 */
	@Override
	public String writeAsString(Object value, int format, boolean isPretty) {
		try {
			switch (format) {
			case 0:
				return isPretty ? jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsString(value) : jsonMapper.writeValueAsString(value);
			case 1:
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
	
	
	/**
	 * No default branch exists, so an unknown format writes nothing and does not throw.
	 * IOException propagates unwrapped, unlike the read and writeAs methods.
	 */
	@Override
	public void writeTo(File out, Object value, int format, boolean isPretty) throws IOException {
		switch (format) {
		case 0:
			if (isPretty) {
				jsonMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
			} else {
				jsonMapper.writeValue(out, value);
			}
			break;
		case 1:
			if (isPretty) {
				xmlMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
			} else {
				xmlMapper.writeValue(out, value);
			}
			break;
		}
		
	}

	@Override
	public void writeTo(File out, Object value, int format) throws IOException {
		writeTo(out, value, format, false);
	}

	/**
	 * Follows the same rules as the File overload.
	 */
	@Override
	public void writeTo(OutputStream out, Object value, int format, boolean isPretty) throws IOException {
		switch (format) {
		case 0:
			if (isPretty) {
				jsonMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
			} else {
				jsonMapper.writeValue(out, value);
			}
			break;
		case 1:
			if (isPretty) {
				xmlMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
			} else {
				xmlMapper.writeValue(out, value);
			}
			break;
		}
		
	}

	@Override
	public void writeTo(OutputStream out, Object value, int format) throws IOException {
		writeTo(out, value, format, false);
	}

	/**
	 * Follows the same rules as the File overload, with the Writer as the target.
	 */
	@Override
	public void writeTo(Writer out, Object value, int format, boolean isPretty) throws IOException {
		switch (format) {
		case 0:
			if (isPretty) {
				jsonMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
			} else {
				jsonMapper.writeValue(out, value);
			}
			break;
		case 1:
			if (isPretty) {
				xmlMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
			} else {
				xmlMapper.writeValue(out, value);
			}
			break;
		}
		
	}
	
	@Override
	public void writeTo(Writer out, Object value, int format) throws IOException {
		writeTo(out, value, format, false);
	}

	/**
	 * Follows the same rules as the File overload, with the DataOutput as the target.
	 */
	@Override
	public void writeTo(DataOutput out, Object value, int format, boolean isPretty) throws IOException {
		switch (format) {
		case 0:
			if (isPretty) {
				jsonMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
			} else {
				jsonMapper.writeValue(out, value);
			}
			break;
		case 1:
			if (isPretty) {
				xmlMapper.writerWithDefaultPrettyPrinter().writeValue(out, value);
			} else {
				xmlMapper.writeValue(out, value);
			}
			break;
		}
		
	}
	
	@Override
	public void writeTo(DataOutput out, Object value, int format) throws IOException {
		writeTo(out, value, format, false);
	}

	/**
	 * Uses only the JSON mapper's configuration, whatever format the value came from.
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
	 * Makes a deep copy by serializing to JSON and reading back. The result keeps only what the
	 * JSON mapper writes, so null fields are dropped under NON_NULL inclusion.
	 */
	@Override
	public <T> T copy(Object value, Class<T> type) {
		if (value == null) {
			return null;
		}
		// Uses format 0 and no pretty printing, so compact JSON bytes feed the read below.
		byte[] bytes = writeAsBytes(value, 0);
		return read(bytes, type, 0);
	}
	
	@Override
	public <T> T copy(Object value, TypeReference<T> typeRef) {
		// Stays null for null input; otherwise it is the JSON round-trip result.
		T result = null;
		if (value != null) {
			byte[] bytes = writeAsBytes(value, 0);
			result = read(bytes, typeRef, 0);
		}
		return result;
	}

	/**
	 * The target type follows the runtime value. Collections are read back as a raw Collection and
	 * arrays as Object[], so their elements become untyped Jackson values such as maps, lists,
	 * strings and numbers. For example, a List of beans comes back as a collection of maps. Other
	 * values are read back into their own class.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T copy(Object value) {
		T result = null;
		if (value != null) {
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
		return jsonMapper.createObjectNode();
	}

	@Override
	public ArrayNode createArrayNode() {
		return jsonMapper.createArrayNode();
	}

	/**
	 * Exposes the live mapper, so changes made to it affect this instance. The unchecked cast
	 * means the caller must request a compatible type, and an unknown format gives null.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends ObjectCodec> T mapper(int format) {
		switch (format) {
		case 0:
			return (T)jsonMapper;
		case 1:
			return (T)xmlMapper;
		default:
			return null;
		}
	}

}
