/*
 * Declares a contract that turns objects into bytes or a stream and reads them back as a requested
 * class.
 */
package net.alsazo.springboot.serializer;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * BinarySerializer adalah interface untuk binary serializer
 * 
 * Implementasi:
 * - DataMapperBinarySerializer
 */
public interface BinarySerializer {

	/**
	 * The byte-array and stream forms let callers choose between in-memory and streamed input and
	 * output.
	 */
	public <T> byte[] serialize(Class<? extends T> clazz, T obj);
	
	public <T> void serialize(Class<? extends T> clazz, T obj, OutputStream out);
	
	public <T> T 	deserialize(Class<T> clazz, byte[] bytes);	
	
	public <T> T 	deserialize(Class<T> clazz, InputStream is);	
	
}
