/*
 * Serializes objects with a single shared Kryo instance. The instance is either injected or built
 * in afterPropertiesSet from the individual setters and an optional KryoDefinition.
 * afterPropertiesSet must run first; it also settles the buffer sizes that every call uses. Each
 * serialize or deserialize call wraps the stream or array in a fresh Kryo Output or Input, writes
 * or reads the object by its declared type with a null marker, and closes the wrapper.
 * onInitMapper separately hands a new KryoDefinition and the default DataMapper to
 * InitMapper.loadObject.
 */
package net.alsazo.springboot.serializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.ReferenceResolver;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.SerializerFactory;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.alsazo.springboot.definition.KryoDefinition;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;

import org.objenesis.strategy.InstantiatorStrategy;
import org.objenesis.strategy.StdInstantiatorStrategy;
import org.springframework.beans.factory.InitializingBean;

/**
 * 
 * Implementation of {@link BinarySerializer}, {@link SerializerManager} and {@link InitMapper} for Kryo
 * 
 *
 */
public class KryoBinarySerializer implements BinarySerializer, SerializerManager, InitMapper, InitializingBean {

	private Kryo kryo;
	/**
	 * The starting buffer size in bytes. A null or non-positive value becomes 1024 in
	 * afterPropertiesSet.
	 */
	private Integer bufferSize;
	/**
	 * The growth limit for the byte-array Output. A null or non-positive value becomes
	 * Integer.MAX_VALUE.
	 */
	private Integer maxBufferSize;
	private Boolean autoReset;
	private ClassLoader classLoader;
	private Boolean copyReferences;
	private Class<? extends Serializer> defaultSerializerClass;
	private SerializerFactory defaultSerializerFactory;
	private InstantiatorStrategy instantiatorStrategy;
	private Integer maxDepth;
	private Boolean optimizedGenerics;
	private ReferenceResolver referenceResolver;
	private Boolean references;
	private Boolean registrationRequired;
	private Boolean warnUnregisteredClasses;
	/**
	 * Read after the individual setters, so each non-null value in it overrides the matching
	 * setter.
	 */
	private KryoDefinition definition;

	public KryoBinarySerializer setKryo(Kryo kryo) {
		this.kryo = kryo;
		return this;
	}

	public KryoBinarySerializer setBufferSize(Integer bufferSize) {
		this.bufferSize = bufferSize;
		return this;
	}

	public KryoBinarySerializer setMaxBufferSize(Integer maxBufferSize) {
		this.maxBufferSize = maxBufferSize;
		return this;
	}

	public KryoBinarySerializer setAutoReset(Boolean autoReset) {
		this.autoReset = autoReset;
		return this;
	}

	public KryoBinarySerializer setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
		return this;
	}

	public KryoBinarySerializer setCopyReferences(Boolean copyReferences) {
		this.copyReferences = copyReferences;
		return this;
	}

	public KryoBinarySerializer setDefaultSerializerClass(Class<? extends Serializer> defaultSerializerClass) {
		this.defaultSerializerClass = defaultSerializerClass;
		return this;
	}

	public KryoBinarySerializer setDefaultSerializerFactory(SerializerFactory defaultSerializerFactory) {
		this.defaultSerializerFactory = defaultSerializerFactory;
		return this;
	}

	public KryoBinarySerializer setInstantiatorStrategy(InstantiatorStrategy instantiatorStrategy) {
		this.instantiatorStrategy = instantiatorStrategy;
		return this;
	}

	public KryoBinarySerializer setMaxDepth(Integer maxDepth) {
		this.maxDepth = maxDepth;
		return this;
	}

	public KryoBinarySerializer setOptimizedGenerics(Boolean optimizedGenerics) {
		this.optimizedGenerics = optimizedGenerics;
		return this;
	}

	public KryoBinarySerializer setReferenceResolver(ReferenceResolver referenceResolver) {
		this.referenceResolver = referenceResolver;
		return this;
	}

	public KryoBinarySerializer setReferences(Boolean references) {
		this.references = references;
		return this;
	}

	public KryoBinarySerializer setRegistrationRequired(Boolean registrationRequired) {
		this.registrationRequired = registrationRequired;
		return this;
	}

	public KryoBinarySerializer setWarnUnregisteredClasses(Boolean warnUnregisteredClasses) {
		this.warnUnregisteredClasses = warnUnregisteredClasses;
		return this;
	}

	public KryoBinarySerializer setDefinition(KryoDefinition definition) {
		this.definition = definition;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// An injected Kryo is used as is, and none of the setter or definition settings below
		// touch it. Only the buffer sizes are still resolved for it.
		if (kryo == null) {
			kryo = new Kryo();
			// Registration and unregistered-class warnings are off unless set, so any class can be
			// written without registering it first.
			kryo.setRegistrationRequired(ObjectHelper.useOrDefault(registrationRequired, false));
			kryo.setWarnUnregisteredClasses(ObjectHelper.useOrDefault(warnUnregisteredClasses, false));
			// By default a no-arg constructor is used when one exists, with Objenesis as the
			// fallback, so classes without such a constructor can still be created.
			kryo.setInstantiatorStrategy(ObjectHelper.useOrDefault(
				instantiatorStrategy,
				() -> new DefaultInstantiatorStrategy(new StdInstantiatorStrategy())
			));
			ObjectHelper.runIf(null != autoReset, () -> kryo.setAutoReset(autoReset));
			ObjectHelper.runIf(null != classLoader, () -> kryo.setClassLoader(classLoader));
			ObjectHelper.runIf(null != copyReferences, () -> kryo.setCopyReferences(copyReferences));
			ObjectHelper.runIf(null != defaultSerializerClass, () -> kryo.setDefaultSerializer(defaultSerializerClass));
			// Runs after the class variant, so if both are set the factory replaces the class
			// setting.
			ObjectHelper.runIf(null != defaultSerializerFactory, () -> kryo.setDefaultSerializer(defaultSerializerFactory));
			// A maxDepth of 0 or below is ignored, which leaves Kryo's own limit in place.
			ObjectHelper.runIf(null != maxDepth && maxDepth > 0, () -> kryo.setMaxDepth(maxDepth));
			ObjectHelper.runIf(null != optimizedGenerics, () -> kryo.setOptimizedGenerics(optimizedGenerics));
			ObjectHelper.runIf(null != referenceResolver, () -> kryo.setReferenceResolver(referenceResolver));
			ObjectHelper.runIf(null != references, () -> kryo.setReferences(references));
			// Runs last, so if the setter gives references=true and the definition gives false,
			// the result is false. Only eight values are read from the definition here; the class
			// loader, instantiator strategy, serializer factory and reference resolver come only
			// from the setters.
			ObjectHelper.runIf(null != definition, () -> {
				ObjectHelper.runIf(null != definition.getAutoReset(), () -> kryo.setAutoReset(definition.getAutoReset()));
				ObjectHelper.runIf(null != definition.getCopyReferences(), () -> kryo.setCopyReferences(definition.getCopyReferences()));
				ObjectHelper.runIf(null != definition.getDefaultSerializerClass(), () -> kryo.setDefaultSerializer((Class<? extends Serializer>) definition.getDefaultSerializerClass()));
				ObjectHelper.runIf(null != definition.getMaxDepth() && definition.getMaxDepth() > 0, () -> kryo.setMaxDepth(definition.getMaxDepth()));
				ObjectHelper.runIf(null != definition.getOptimizedGenerics(), () -> kryo.setOptimizedGenerics(definition.getOptimizedGenerics()));
				ObjectHelper.runIf(null != definition.getReferences(), () -> kryo.setReferences(definition.getReferences()));
				ObjectHelper.runIf(null != definition.getRegistrationRequired(), () -> kryo.setRegistrationRequired(definition.getRegistrationRequired()));
				ObjectHelper.runIf(null != definition.getWarnUnregisteredClasses(), () -> kryo.setWarnUnregisteredClasses(definition.getWarnUnregisteredClasses()));
			});
		}
		// For example, a bufferSize of 0 becomes 1024 and a maxBufferSize of -1 becomes
		// Integer.MAX_VALUE, while positive values are kept.
		bufferSize = ObjectHelper.useOrElse(bufferSize != null && bufferSize > 0, bufferSize, 1024);
		maxBufferSize = ObjectHelper.useOrElse(maxBufferSize != null && maxBufferSize > 0, maxBufferSize, Integer.MAX_VALUE);
		// Unlike the Kryo settings above, the definition's buffer sizes also apply to an injected
		// Kryo, and they override the setters when positive.
		ObjectHelper.runIf(null != definition, () -> {
			ObjectHelper.runIf(null != definition.getBufferSize() && definition.getBufferSize() > 0, () -> bufferSize = definition.getBufferSize());
			ObjectHelper.runIf(null != definition.getMaxBufferSize() && definition.getMaxBufferSize() > 0, () -> maxBufferSize = definition.getMaxBufferSize());
		});
	}

	@Override
	public void onInitMapper() throws Exception {
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, new KryoDefinition());
	}

	/*
	 * 
	 * Implementation of BinarySerializer
	 * 
	 */

	@Override
	public <T> void serialize(Class<? extends T> type, T object, OutputStream outputStream) {
		initialized();
		// This Output flushes to the stream each time bufferSize bytes fill up, so maxBufferSize
		// plays no part here. close writes out what remains and also closes outputStream.
		var output = new Output(outputStream, bufferSize);
		// The class itself is not written, only a null marker and the object's data, so the reader
		// must pass the same type. A null object comes back as null.
		kryo.writeObjectOrNull(output, object, type);
		output.close();
	}

	@Override
	public <T> byte[] serialize(Class<? extends T> type, T object) {
		initialized();
		// The buffer starts at bufferSize and grows up to maxBufferSize. With the defaults, a
		// 5000-byte result grows the 1024-byte buffer until it fits, and going past the maximum
		// makes Kryo throw.
		var output = new Output(bufferSize, maxBufferSize);
		kryo.writeObjectOrNull(output, object, type);
		output.close();
		// toBytes returns a copy of just the bytes written, not the whole buffer.
		return output.toBytes();
	}

	@Override
	public <T> T deserialize(Class<T> type, InputStream inputStream) {
		initialized();
		// Input reads ahead in chunks of up to bufferSize bytes, so bytes after the object may
		// also be taken from the stream.
		var input = new Input(inputStream, bufferSize);
		var object = kryo.readObjectOrNull(input, type);
		// Closing the Input also closes the given stream.
		input.close();
		return object;
	}

	@Override
	public <T> T deserialize(Class<T> type, byte[] bytes) {
		initialized();
		// Goes through the stream path, whose own guard runs again, so arrays and streams decode
		// the same way.
		return deserialize(type, new ByteArrayInputStream(bytes));
	}
	
	/*
	 * 
	 * Implementation of SerializerManager
	 * 
	 */
	
	@Override @SuppressWarnings("unchecked")
	public <H> H handler() {
		// Exposes the shared Kryo, which is null before afterPropertiesSet has run.
		return (H)kryo;
	}

	/*
	 * 
	 * Internal methods
	 * 
	 */
	
	private void initialized() {
		// Every public serialize and deserialize method runs this guard; it fails while kryo is
		// still null.
		ErrorHelper.throwNull(
			kryo,
			() -> StringHelper.format(
				"{} not initialized yet; call afterPropertiesSet() before using it",
				KryoBinarySerializer.class
			)
		);
	}

}
