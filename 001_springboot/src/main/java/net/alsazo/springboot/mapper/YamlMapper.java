/*
 * Declares YAML operations over Jackson types. Each read takes bytes, a String or an InputStream,
 * and a target given either as a Class or, for generic targets such as a List of some type, as a
 * TypeReference. convert and copy take an in-memory value instead of text. The writeTo variants
 * are the only members that declare IOException, so calls to read, writeAs, convert and copy need
 * no throws clause.
 */
package net.alsazo.springboot.mapper;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Reads, writes, converts and copies objects as YAML.
 */
public interface YamlMapper {

	<T> T read(byte[] bytes, Class<T> type);

	<T> T read(String string, Class<T> type);

	<T> T read(InputStream stream, Class<T> type);

	<T> T read(byte[] bytes, TypeReference<T> typeRef);

	<T> T read(String string, TypeReference<T> typeRef);

	<T> T read(InputStream stream, TypeReference<T> typeRef);

	byte[] writeAsBytes(Object value);

	String writeAsString(Object value);

	void writeTo(File out, Object value) throws IOException;

	void writeTo(OutputStream out, Object value) throws IOException;

	void writeTo(Writer out, Object value) throws IOException;

	void writeTo(DataOutput out, Object value) throws IOException;

	<T> T convert(Object value, Class<T> type);

	<T> T convert(Object value, TypeReference<T> typeRef);

	<T> T copy(Object value, Class<T> type);

	<T> T copy(Object value, TypeReference<T> typeRef);

	<T> T copy(Object value);

	ObjectNode createObjectNode();

	ArrayNode createArrayNode();

	MapperProperties getProperties();

}
