/*
 * Declares a mapper that reads bytes, strings and streams into typed objects and writes objects to
 * bytes, strings, files, streams, writers or DataOutput, in JSON or XML chosen by an int code.
 * Each operation has an overload without format or pretty, and the implementation decides what
 * those overloads use. Further methods convert and copy between types, create Jackson tree nodes,
 * and expose the underlying ObjectCodec for a format.
 */
package net.alsazo.springboot.mapper;

import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public interface DataMapper {
	
	// Format
	public static final int JSON = 0;
	/**
	 * Format codes taken by the format parameters; the interface defines no other values.
	 */
	public static final int XML  = 1;
	

	// Byte Array
	<T> T read(byte[] data, Class<T> type, int format);
	<T> T read(byte[] data, Class<T> type);

	// String
	<T> T read(String data, Class<T> type, int format);
	<T> T read(String data, Class<T> type);
	
	// InputStream
	<T> T read(InputStream data, Class<T> type, int format);
	<T> T read(InputStream data, Class<T> type);
	
	
	// Byte Array
	<T> T read(byte[] data, TypeReference<T> typeReference, int format);
	<T> T read(byte[] data, TypeReference<T> typeReference);

	// String
	<T> T read(String data, TypeReference<T> typeReference, int format);
	<T> T read(String data, TypeReference<T> typeReference);
	
	// InputStream
	<T> T read(InputStream data, TypeReference<T> typeReference, int format);
	<T> T read(InputStream data, TypeReference<T> typeReference);
	
	
	// Object to Byte Array
	byte[] writeAsBytes(Object data, int format, boolean pretty);
	/**
	 * Same as the overload above, without choosing the pretty setting.
	 */
	byte[] writeAsBytes(Object data, int format);
	
	// Object to String
	String writeAsString(Object data, int format, boolean pretty);
	String writeAsString(Object data, int format);
	
	// Object to File
	void writeTo(File file, Object data, int format, boolean pretty) throws IOException;
	void writeTo(File file, Object data, int format) throws IOException;
	
	// Object to OutputStream
	void writeTo(OutputStream out, Object data, int format, boolean pretty) throws IOException;
	void writeTo(OutputStream out, Object data, int format) throws IOException;
	
	// Object to Writer
	void writeTo(Writer out, Object data, int format, boolean pretty) throws IOException;
	void writeTo(Writer out, Object data, int format) throws IOException;
	
	// Object to DataOutput
	void writeTo(DataOutput out, Object data, int format, boolean pretty) throws IOException;
	/**
	 * Writes to a DataOutput, with the same format and pretty rules as the other writeTo
	 * overloads.
	 */
	void writeTo(DataOutput out, Object data, int format) throws IOException;
	
	
	
	<T> T convert(Object from, Class<T> to);
	<T> T convert(Object from, TypeReference<T> to);
	
	<T> T copy(Object object, Class<T> klass);
	<T> T copy(Object object, TypeReference<T> reference);
	<T> T copy(Object object);
	
	/**
	 * Creates empty Jackson tree nodes that callers can fill and then pass to the write methods.
	 */
	ObjectNode createObjectNode();
	ArrayNode createArrayNode();
	
	<T extends ObjectCodec> T mapper(int format);
	
	/**
	 * Returns the settings the implementation was configured with.
	 */
	MapperProperties getProperties();
	
}
