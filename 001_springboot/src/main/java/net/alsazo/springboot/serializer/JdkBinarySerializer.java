/*
 * Serializes with standard Java object streams, and the byte-array overloads go through the stream
 * overloads using in-memory buffers. The type argument is ignored, so objects must be Serializable
 * and are read back as whatever class the stream names.
 */
package net.alsazo.springboot.serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import net.alsazo.springboot.helper.ErrorHelper;

public class JdkBinarySerializer implements BinarySerializer, SerializerManager {
		
	@Override
	public <T> void serialize(Class<? extends T> type, T object, OutputStream outputStream) {
		try {
			// Try-with-resources closes the ObjectOutputStream, and that also closes the caller's
			// outputStream.
			try (ObjectOutputStream oos = new ObjectOutputStream(outputStream)) {
				oos.writeObject(object);
				oos.flush();
			}
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}

	@Override
	public <T> byte[] serialize(Class<? extends T> type, T object) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		serialize(type, object, bos);
		return bos.toByteArray();
	}

	@Override
	public <T> T deserialize(Class<T> type, InputStream inputStream) {
		try {
			// The constructor reads the stream header at once, so empty or non-Java input fails
			// here and is rethrown through ErrorHelper.
			try (ObjectInputStream ois = new ObjectInputStream(inputStream)) {
				return (T)ois.readObject();
			}
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}

	@Override
	public <T> T deserialize(Class<T> type, byte[] bytes) {
		return deserialize(type, new ByteArrayInputStream(bytes));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <H> H handler() {
		return (H)this;
	}

}
