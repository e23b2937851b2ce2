/*
 * Serializes objects with Hessian, choosing wire protocol 1 or 2 once in afterPropertiesSet. Every
 * public call is delegated to an inner BinarySerializer built for that version. The public methods
 * refuse to run until that setup has stored the delegate. Within each delegate the byte-array
 * methods go through its stream methods, and every call builds a fresh Hessian reader or writer,
 * so calls share no stream state. Only the optional SerializerFactory is shared between calls.
 */
package net.alsazo.springboot.serializer;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.io.SerializerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;

import org.springframework.beans.factory.InitializingBean;

/**
 * 
 * Implementation of {@link BinarySerializer} and {@link SerializerManager} for Hessian 
 * 
 *
 */
public class HessianBinarySerializer implements BinarySerializer, SerializerManager, InitializingBean {
	
	/**
	 * The version-specific delegate, which stays null until afterPropertiesSet; initialized()
	 * checks it.
	 */
	private BinarySerializer executor;
	/**
	 * Read at each call rather than copied at setup, so a factory set after afterPropertiesSet
	 * still affects later calls.
	 */
	private SerializerFactory serializerFactory;
	private Integer version;
	
	/**
	 * Set Hessian SerializerFactory. Default is null.
	 * 
	 * @param serializerFactory Hessian SerializerFactory instance
	 * @return itself
	 */
	public HessianBinarySerializer setSerializerFactory(SerializerFactory serializerFactory) {
		this.serializerFactory = serializerFactory;
		return this;
	}
	
	/**
	 * Set Hessian version. Default value is 1
	 * 
	 * @param version accepted value: 1 or 2
	 * @return itself
	 */
	public HessianBinarySerializer setVersion(Integer version) {
		this.version = version;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Null means version 1. Any other value, for example 3, throws here and leaves executor
		// null, so later calls fail in initialized().
		version = ObjectHelper.useOrDefault(version, 1);
		if (1 == version) {
			executor = version1();
		} else if (2 == version) {
			executor = version2();
		} else {
			throw ErrorHelper.exception(() -> StringHelper.format("Invalid version: {} (supported version 1 or 2)", version));
		}
	}

	@Override
	public <T> byte[] serialize(Class<? extends T> type, T object) {
		initialized();
		return executor.serialize(type, object);
	}

	@Override
	public <T> void serialize(Class<? extends T> type, T object, OutputStream outputStream) {
		initialized();
		executor.serialize(type, object, outputStream);
	}

	@Override
	public <T> T deserialize(Class<T> type, byte[] bytes) {
		initialized();
		return executor.deserialize(type, bytes);
	}

	@Override
	public <T> T deserialize(Class<T> type, InputStream inputStream) {
		initialized();
		return executor.deserialize(type, inputStream);
	}
	
	/*
	 * 
	 * Implementation of SerializerManager
	 * 
	 */

	@Override @SuppressWarnings("unchecked")
	public <H> H handler() {
		// Returns this wrapper itself rather than a Hessian reader or writer, since those exist
		// only for the length of one call.
		return (H)this;
	}
	
	/*
	 * 
	 * Internal methods
	 * 
	 */
	
	private BinarySerializer version1() {
		return new BinarySerializer() {
			@Override
			public <T> void serialize(Class<? extends T> type, T object, OutputStream outputStream) {
				HessianOutput output = new HessianOutput(outputStream);
				// When no factory is set, the writer keeps the factory it was constructed with.
				if (serializerFactory != null) {
					output.setSerializerFactory(serializerFactory);
				}
				try {
					output.writeObject(object);
				} catch (Exception e) {
					throw ErrorHelper.exception(e);
				} finally {
					// Errors from close are swallowed so that they cannot replace an exception
					// already thrown by writeObject.
					try { output.close(); } catch(Exception e) {}
				}
			}

			@Override
			public <T> byte[] serialize(Class<? extends T> type, T object) {
				var bos = new ByteArrayOutputStream();
				serialize(type, object, bos);
				// The whole encoded object is kept in memory before it is returned.
				return bos.toByteArray();
			}

			@Override
			public <T> T deserialize(Class<T> type, InputStream inputStream) {
				HessianInput input = new HessianInput(inputStream);
				if (serializerFactory != null) {
					input.setSerializerFactory(serializerFactory);
				}
				try {
					// The cast is unchecked and type is never consulted, so a wrong type only
					// shows up as a ClassCastException where the caller uses the result.
					return (T)input.readObject();
				} catch (Exception e) {
					throw ErrorHelper.exception(e);
				} finally {
					// A failure while closing is ignored, so a successfully read object is still
					// returned.
					try { input.close(); } catch (Exception e) {}
				}
			}

			@Override
			public <T> T deserialize(Class<T> type, byte[] bytes) {
				// Wraps the array in a stream so byte-array input and stream input share one
				// decoding path.
				return deserialize(type, new ByteArrayInputStream(bytes));
			}
		};
	}

	
	private BinarySerializer version2() {
		return new BinarySerializer() {

			@Override
			public <T> void serialize(Class<? extends T> type, T object, OutputStream outputStream) {
				Hessian2Output output = new Hessian2Output(outputStream);
				if (serializerFactory != null) {
					output.setSerializerFactory(serializerFactory);
				}
				try {
					output.writeObject(object);
					// Pushes Hessian2Output's buffered bytes into outputStream before the writer
					// is closed.
					output.flush();
				} catch (Exception e) {
					throw ErrorHelper.exception(e);
				} finally {
					try { output.close(); } catch (Exception e) {}
				}
			}

			@Override
			public <T> byte[] serialize(Class<? extends T> type, T object) {
				var bos = new ByteArrayOutputStream();
				serialize(type, object, bos);
				return bos.toByteArray();
			}

			@Override
			public <T> T deserialize(Class<T> type, InputStream inputStream) {
				Hessian2Input input = new Hessian2Input(inputStream);
				if (serializerFactory != null) {
					input.setSerializerFactory(serializerFactory);
				}
				try {
					// The result is cast the same unchecked way as in version 1; the type argument
					// is not checked.
					return (T)input.readObject();
				} catch (Exception e) {
					throw ErrorHelper.exception(e);
				} finally {
					try { input.close(); } catch(Exception e) {}
				}			
			}

			@Override
			public <T> T deserialize(Class<T> type, byte[] bytes) {
				// Array input goes through the same Hessian2Input path as stream input.
				return deserialize(type, new ByteArrayInputStream(bytes));
			}
			
		};
	}
	
	/**
	 * Every public serialize and deserialize method runs this guard. It fails with a message
	 * naming the class when executor is still null.
	 */
	private void initialized() {
		ErrorHelper.throwNull(
			executor,
			() -> StringHelper.format(
				"{} not initialized yet; call afterPropertiesSet() before using it",
				HessianBinarySerializer.class
			)
		);
	}

}
