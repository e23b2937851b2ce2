/*
 * Adapts an Apache Fory serializer to the project's BinarySerializer contract and exposes the
 * underlying Fory object through handler(). Options arrive through fluent setters and an optional
 * ForyDefinition, and afterPropertiesSet turns them into a ForyBuilder, builds the instance kind
 * that instanceType selects, and picks a plain-Java or general encoding strategy.
 * afterPropertiesSet must run before any serialize or deserialize call, because it alone assigns
 * binarySerializer. The four public serialize/deserialize methods check for an instance and then
 * delegate to that strategy, so the fory field is shared state read by every call.
 */
package net.alsazo.springboot.serializer;

import java.io.InputStream;
import java.io.OutputStream;

import net.alsazo.springboot.definition.ForyDefinition;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.TimeValue;

import org.apache.fory.BaseFory;
import org.apache.fory.Fory;
import org.apache.fory.ThreadSafeFory;
import org.apache.fory.config.CompatibleMode;
import org.apache.fory.config.ForyBuilder;
import org.apache.fory.config.Language;
import org.apache.fory.config.LongEncoding;
import org.apache.fory.config.UnknownEnumValueStrategy;
import org.apache.fory.io.ForyInputStream;
import org.apache.fory.logging.LoggerFactory;
import org.apache.fory.meta.MetaCompressor;
import org.apache.fory.serializer.SerializerFactory;
import org.springframework.beans.factory.InitializingBean;

public class ForyBinarySerializer implements BinarySerializer, SerializerManager, InitMapper, InitializingBean {

	/**
	 * Selects which builder method afterPropertiesSet calls; when the field is left null it
	 * becomes THREAD_SAFE.
	 */
	public enum InstanceType {
		/**
		 * Built with builder.build(), giving one plain instance.
		 */
		STANDARD,
		
		/**
		 * Built with builder.buildThreadLocalFory().
		 */
		THREAD_LOCAL,
		
		/**
		 * Built as a pool when minPoolSize and maxPoolSize are both set, otherwise with
		 * builder.buildThreadSafeFory().
		 */
		THREAD_SAFE
	}
	
	/**
	 * Strategy chosen in afterPropertiesSet by strictJava; it stays null until that method runs,
	 * even if setFory supplied the instance.
	 */
	private BinarySerializer binarySerializer;
	/**
	 * Either injected through setFory or built in afterPropertiesSet; a non-null value here makes
	 * afterPropertiesSet skip the whole builder step.
	 */
	private BaseFory  		 fory;
	
	private InstanceType 	 instanceType;
	private Boolean 		 strictJava;
	private Boolean 		 disableLogging;
	private SerializerFactory serializerFactory;
	
	/**
	 * Read only on the THREAD_SAFE path, and only when both bounds are non-null; with one of them
	 * null the pool is not used.
	 */
	private Integer 		 minPoolSize;
	private Integer 		 maxPoolSize;
	/**
	 * Applied to the pool only when TimeValue.isGreaterThanZero accepts it; otherwise the pool is
	 * built without an expiry.
	 */
	private TimeValue 		 poolExpiry;
	
	/**
	 * Each builder option below is applied only when non-null, so a null leaves the builder's own
	 * default in place.
	 */
	private Boolean 		 asyncCompilation;
	private Integer 		 bufferSizeLimitBytes;
	private ClassLoader 	 classLoader;
	private Boolean 		 classVersionCheck;
	private Boolean 		 codegen;
	private CompatibleMode 	 compatibleMode;
	private Boolean 		 deserializeNonexistentClass;
	private Boolean 		 intArrayCompressed;
	private Boolean 		 intCompressed;
	private Boolean 		 jdkClassSerializableCheck;
	private Language 		 language;
	private Boolean 		 longArrayCompressed;
	private Boolean 		 longCompressed;
	private LongEncoding 	 longEncoding;
	private Integer 		 maxDepth;
	private MetaCompressor   metaCompressor;
	private Boolean 		 metaShare;
	private String 		     name;
	private Boolean 		 numberCompressed;
	private Boolean 		 refCopy;
	private Boolean 		 refTracking;
	private Boolean 		 scalaOptimizationEnabled;
	private Boolean 		 scopedMetaShare;
	private Boolean 		 stringCompressed;
	private UnknownEnumValueStrategy unknownEnumValueStrategy;
	private Boolean 		 writeNumUtf16BytesForUtf8Encoding;
	private Boolean 		 deserializeNonexistentEnumValueAsNull;
	private Boolean 		 ignoreBasicTypesRef;
	private Boolean 		 ignoreStringRef;
	private Boolean 		 ignoreTimeRef;
	private Boolean 		 registerGuavaTypes;
	private Boolean 		 requireClassRegistration;
	private Boolean 		 serializeEnumByName;
	private Boolean 		 suppressClassRegistrationWarnings;
	
	/**
	 * Values from this object are applied after the setter fields, so for any option both supply,
	 * the definition's value is the one the builder keeps.
	 */
	private ForyDefinition   definition;
	
	/**
	 * Supplying an instance bypasses all builder configuration, the instanceType default and the
	 * serializerFactory step; afterPropertiesSet must still be called to pick the encoding
	 * strategy.
	 */
	public ForyBinarySerializer setFory(BaseFory fory) {
		this.fory = fory;
		return this;
	}
	
	public ForyBinarySerializer setInstanceType(InstanceType instanceType) {
		this.instanceType = instanceType;
		return this;
	}

	public ForyBinarySerializer setStrictJava(Boolean strictJava) {
		this.strictJava = strictJava;
		return this;
	}

	public ForyBinarySerializer setDisableLogging(Boolean disableLogging) {
		this.disableLogging = disableLogging;
		return this;
	}

	/**
	 * Installed on the instance only when afterPropertiesSet builds it; it is ignored for an
	 * instance given through setFory.
	 */
	public ForyBinarySerializer setSerializerFactory(SerializerFactory serializerFactory) {
		this.serializerFactory = serializerFactory;
		return this;
	}

	public ForyBinarySerializer setMinPoolSize(Integer minPoolSize) {
		this.minPoolSize = minPoolSize;
		return this;
	}

	public ForyBinarySerializer setMaxPoolSize(Integer maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
		return this;
	}

	public ForyBinarySerializer setPoolExpiry(TimeValue poolExpiry) {
		this.poolExpiry = poolExpiry;
		return this;
	}

	public ForyBinarySerializer setAsyncCompilation(Boolean asyncCompilation) {
		this.asyncCompilation = asyncCompilation;
		return this;
	}

	public ForyBinarySerializer setBufferSizeLimitBytes(Integer bufferSizeLimitBytes) {
		this.bufferSizeLimitBytes = bufferSizeLimitBytes;
		return this;
	}

	public ForyBinarySerializer setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
		return this;
	}

	public ForyBinarySerializer setClassVersionCheck(Boolean classVersionCheck) {
		this.classVersionCheck = classVersionCheck;
		return this;
	}

	public ForyBinarySerializer setCodegen(Boolean codegen) {
		this.codegen = codegen;
		return this;
	}

	public ForyBinarySerializer setCompatibleMode(CompatibleMode compatibleMode) {
		this.compatibleMode = compatibleMode;
		return this;
	}

	public ForyBinarySerializer setDeserializeNonexistentClass(Boolean deserializeNonexistentClass) {
		this.deserializeNonexistentClass = deserializeNonexistentClass;
		return this;
	}

	public ForyBinarySerializer setIntArrayCompressed(Boolean intArrayCompressed) {
		this.intArrayCompressed = intArrayCompressed;
		return this;
	}

	public ForyBinarySerializer setIntCompressed(Boolean intCompressed) {
		this.intCompressed = intCompressed;
		return this;
	}

	public ForyBinarySerializer setJdkClassSerializableCheck(Boolean jdkClassSerializableCheck) {
		this.jdkClassSerializableCheck = jdkClassSerializableCheck;
		return this;
	}

	public ForyBinarySerializer setLanguage(Language language) {
		this.language = language;
		return this;
	}

	public ForyBinarySerializer setLongArrayCompressed(Boolean longArrayCompressed) {
		this.longArrayCompressed = longArrayCompressed;
		return this;
	}

	public ForyBinarySerializer setLongCompressed(Boolean longCompressed) {
		this.longCompressed = longCompressed;
		return this;
	}

	public ForyBinarySerializer setLongEncoding(LongEncoding longEncoding) {
		this.longEncoding = longEncoding;
		return this;
	}

	public ForyBinarySerializer setMetaCompressor(MetaCompressor metaCompressor) {
		this.metaCompressor = metaCompressor;
		return this;
	}

	public ForyBinarySerializer setMaxDepth(Integer maxDepth) {
		this.maxDepth = maxDepth;
		return this;
	}

	public ForyBinarySerializer setMetaShare(Boolean metaShare) {
		this.metaShare = metaShare;
		return this;
	}

	public ForyBinarySerializer setName(String name) {
		this.name = name;
		return this;
	}

	public ForyBinarySerializer setNumberCompressed(Boolean numberCompressed) {
		this.numberCompressed = numberCompressed;
		return this;
	}

	public ForyBinarySerializer setRefCopy(Boolean refCopy) {
		this.refCopy = refCopy;
		return this;
	}

	public ForyBinarySerializer setRefTracking(Boolean refTracking) {
		this.refTracking = refTracking;
		return this;
	}

	public ForyBinarySerializer setScalaOptimizationEnabled(Boolean scalaOptimizationEnabled) {
		this.scalaOptimizationEnabled = scalaOptimizationEnabled;
		return this;
	}

	public ForyBinarySerializer setScopedMetaShare(Boolean scopedMetaShare) {
		this.scopedMetaShare = scopedMetaShare;
		return this;
	}

	public ForyBinarySerializer setStringCompressed(Boolean stringCompressed) {
		this.stringCompressed = stringCompressed;
		return this;
	}

	public ForyBinarySerializer setUnknownEnumValueStrategy(UnknownEnumValueStrategy unknownEnumValueStrategy) {
		this.unknownEnumValueStrategy = unknownEnumValueStrategy;
		return this;
	}

	public ForyBinarySerializer setWriteNumUtf16BytesForUtf8Encoding(Boolean writeNumUtf16BytesForUtf8Encoding) {
		this.writeNumUtf16BytesForUtf8Encoding = writeNumUtf16BytesForUtf8Encoding;
		return this;
	}

	public ForyBinarySerializer setDeserializeNonexistentEnumValueAsNull(Boolean deserializeNonexistentEnumValueAsNull) {
		this.deserializeNonexistentEnumValueAsNull = deserializeNonexistentEnumValueAsNull;
		return this;
	}

	public ForyBinarySerializer setIgnoreBasicTypesRef(Boolean ignoreBasicTypesRef) {
		this.ignoreBasicTypesRef = ignoreBasicTypesRef;
		return this;
	}

	public ForyBinarySerializer setIgnoreStringRef(Boolean ignoreStringRef) {
		this.ignoreStringRef = ignoreStringRef;
		return this;
	}

	public ForyBinarySerializer setIgnoreTimeRef(Boolean ignoreTimeRef) {
		this.ignoreTimeRef = ignoreTimeRef;
		return this;
	}

	public ForyBinarySerializer setRegisterGuavaTypes(Boolean registerGuavaTypes) {
		this.registerGuavaTypes = registerGuavaTypes;
		return this;
	}

	public ForyBinarySerializer setRequireClassRegistration(Boolean requireClassRegistration) {
		this.requireClassRegistration = requireClassRegistration;
		return this;
	}

	public ForyBinarySerializer setSerializeEnumByName(Boolean serializeEnumByName) {
		this.serializeEnumByName = serializeEnumByName;
		return this;
	}

	public ForyBinarySerializer setSuppressClassRegistrationWarnings(Boolean suppressClassRegistrationWarnings) {
		this.suppressClassRegistrationWarnings = suppressClassRegistrationWarnings;
		return this;
	}
	
	/**
	 * Options read from this definition take precedence over the matching setter values at build
	 * time.
	 */
	public ForyBinarySerializer setDefinition(ForyDefinition definition) {
		this.definition = definition;
		return this;
	}

	/**
	 * Builds the instance if none was injected, sets the global logging switch, then fixes the
	 * encoding strategy; the steps must stay in this order because the strategy's inner classes
	 * read fory on every call.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		
		if (fory == null) {
			// These two options are always passed, with null turning into false, unlike the
			// remaining options, which are forwarded only when set.
			ForyBuilder builder = Fory.builder()
				.requireClassRegistration(ObjectHelper.useOrDefault(requireClassRegistration, false))
				.registerGuavaTypes(ObjectHelper.useOrDefault(registerGuavaTypes, false));
			
			// Each runIf forwards one option only when its field is non-null; for example, a null
			// codegen leaves code generation at the builder's default.
			ObjectHelper.runIf(null != asyncCompilation, () -> builder.withAsyncCompilation(asyncCompilation));
			ObjectHelper.runIf(null != bufferSizeLimitBytes, () -> builder.withBufferSizeLimitBytes(bufferSizeLimitBytes));
			ObjectHelper.runIf(null != classLoader, () -> builder.withClassLoader(classLoader));
			ObjectHelper.runIf(null != classVersionCheck, () -> builder.withClassVersionCheck(classVersionCheck));
			ObjectHelper.runIf(null != codegen, () -> builder.withCodegen(codegen));
			ObjectHelper.runIf(null != compatibleMode, () -> builder.withCompatibleMode(compatibleMode));
			ObjectHelper.runIf(null != deserializeNonexistentClass, () -> builder.withDeserializeNonexistentClass(deserializeNonexistentClass));
			ObjectHelper.runIf(null != intArrayCompressed, () -> builder.withIntArrayCompressed(intArrayCompressed));
			ObjectHelper.runIf(null != intCompressed, () -> builder.withIntCompressed(intCompressed));
			ObjectHelper.runIf(null != jdkClassSerializableCheck, () -> builder.withJdkClassSerializableCheck(jdkClassSerializableCheck));
			ObjectHelper.runIf(null != language, () -> builder.withLanguage(language));
			ObjectHelper.runIf(null != longArrayCompressed, () -> builder.withLongArrayCompressed(longArrayCompressed));
			ObjectHelper.runIf(null != longCompressed, () -> builder.withLongCompressed(longCompressed));
			// The LongEncoding value goes through the builder's withLongCompressed overload that
			// takes an encoding.
			ObjectHelper.runIf(null != longEncoding, () -> builder.withLongCompressed(longEncoding));
			ObjectHelper.runIf(null != maxDepth, () -> builder.withMaxDepth(maxDepth));
			ObjectHelper.runIf(null != metaCompressor, () -> builder.withMetaCompressor(metaCompressor));
			ObjectHelper.runIf(null != metaShare, () -> builder.withMetaShare(metaShare));
			ObjectHelper.runIf(null != name, () -> builder.withName(name));
			ObjectHelper.runIf(null != numberCompressed, () -> builder.withNumberCompressed(numberCompressed));
			ObjectHelper.runIf(null != refCopy, () -> builder.withRefCopy(refCopy));
			ObjectHelper.runIf(null != refTracking, () -> builder.withRefTracking(refTracking));
			ObjectHelper.runIf(null != scalaOptimizationEnabled, () -> builder.withScalaOptimizationEnabled(scalaOptimizationEnabled));
			ObjectHelper.runIf(null != scopedMetaShare, () -> builder.withScopedMetaShare(scopedMetaShare));
			ObjectHelper.runIf(null != stringCompressed, () -> builder.withStringCompressed(stringCompressed));
			ObjectHelper.runIf(null != unknownEnumValueStrategy, () -> builder.withUnknownEnumValueStrategy(unknownEnumValueStrategy));
			ObjectHelper.runIf(null != writeNumUtf16BytesForUtf8Encoding, () -> builder.withWriteNumUtf16BytesForUtf8Encoding(writeNumUtf16BytesForUtf8Encoding));
			ObjectHelper.runIf(null != deserializeNonexistentEnumValueAsNull, () -> builder.deserializeNonexistentEnumValueAsNull(deserializeNonexistentEnumValueAsNull));
			ObjectHelper.runIf(null != ignoreBasicTypesRef, () -> builder.ignoreBasicTypesRef(ignoreBasicTypesRef));
			ObjectHelper.runIf(null != ignoreStringRef, () -> builder.ignoreStringRef(ignoreStringRef));
			ObjectHelper.runIf(null != ignoreTimeRef, () -> builder.ignoreTimeRef(ignoreTimeRef));
			ObjectHelper.runIf(null != serializeEnumByName, () -> builder.serializeEnumByName(serializeEnumByName));
			ObjectHelper.runIf(null != suppressClassRegistrationWarnings, () -> builder.suppressClassRegistrationWarnings(suppressClassRegistrationWarnings));
			
			// Runs after the setter block, so a definition value replaces the setter's value for
			// the same option; classLoader, metaCompressor, requireClassRegistration and
			// registerGuavaTypes have no counterpart here, so only setters control them.
			ObjectHelper.runIf(null != definition, () -> {
				ObjectHelper.runIf(null != definition.getAsyncCompilation(), () -> builder.withAsyncCompilation(definition.getAsyncCompilation()));
				ObjectHelper.runIf(null != definition.getBufferSizeLimitBytes(), () -> builder.withBufferSizeLimitBytes(definition.getBufferSizeLimitBytes()));
				ObjectHelper.runIf(null != definition.getClassVersionCheck(), () -> builder.withClassVersionCheck(definition.getClassVersionCheck()));
				ObjectHelper.runIf(null != definition.getCodegen(), () -> builder.withCodegen(definition.getCodegen()));
				// Text options are trimmed and upper-cased before Enum.valueOf, so " compatible "
				// becomes COMPATIBLE; a name matching no constant makes valueOf throw
				// IllegalArgumentException.
				ObjectHelper.runIf(null != definition.getCompatibleMode(), () -> builder.withCompatibleMode(CompatibleMode.valueOf(definition.getCompatibleMode().trim().toUpperCase())));
				ObjectHelper.runIf(null != definition.getDeserializeNonexistentClass(), () -> builder.withDeserializeNonexistentClass(definition.getDeserializeNonexistentClass()));
				ObjectHelper.runIf(null != definition.getIntArrayCompressed(), () -> builder.withIntArrayCompressed(definition.getIntArrayCompressed()));
				ObjectHelper.runIf(null != definition.getIntCompressed(), () -> builder.withIntCompressed(definition.getIntCompressed()));
				ObjectHelper.runIf(null != definition.getJdkClassSerializableCheck(), () -> builder.withJdkClassSerializableCheck(definition.getJdkClassSerializableCheck()));
				// Same trim and upper-case conversion as compatibleMode, so "java" maps to the
				// JAVA language constant.
				ObjectHelper.runIf(null != definition.getLanguage(), () -> builder.withLanguage(Language.valueOf(definition.getLanguage().trim().toUpperCase())));
				ObjectHelper.runIf(null != definition.getLongArrayCompressed(), () -> builder.withLongArrayCompressed(definition.getLongArrayCompressed()));
				ObjectHelper.runIf(null != definition.getLongCompressed(), () -> builder.withLongCompressed(definition.getLongCompressed()));
				// Converted like the other text options, then passed to the encoding overload of
				// withLongCompressed, matching the setter path above.
				ObjectHelper.runIf(null != definition.getLongEncoding(), () -> builder.withLongCompressed(LongEncoding.valueOf(definition.getLongEncoding().trim().toUpperCase())));
				ObjectHelper.runIf(null != definition.getMaxDepth(), () -> builder.withMaxDepth(definition.getMaxDepth()));
				ObjectHelper.runIf(null != definition.getMetaShare(), () -> builder.withMetaShare(definition.getMetaShare()));
				ObjectHelper.runIf(null != definition.getName(), () -> builder.withName(definition.getName()));
				ObjectHelper.runIf(null != definition.getNumberCompressed(), () -> builder.withNumberCompressed(definition.getNumberCompressed()));
				ObjectHelper.runIf(null != definition.getRefCopy(), () -> builder.withRefCopy(definition.getRefCopy()));
				ObjectHelper.runIf(null != definition.getRefTracking(), () -> builder.withRefTracking(definition.getRefTracking()));
				ObjectHelper.runIf(null != definition.getScalaOptimizationEnabled(), () -> builder.withScalaOptimizationEnabled(definition.getScalaOptimizationEnabled()));
				ObjectHelper.runIf(null != definition.getScopedMetaShare(), () -> builder.withScopedMetaShare(definition.getScopedMetaShare()));
				ObjectHelper.runIf(null != definition.getStringCompressed(), () -> builder.withStringCompressed(definition.getStringCompressed()));
				// Converted with the same trim and upper-case rule before valueOf; unknown text
				// raises IllegalArgumentException.
				ObjectHelper.runIf(null != definition.getUnknownEnumValueStrategy(), () -> builder.withUnknownEnumValueStrategy(UnknownEnumValueStrategy.valueOf(definition.getUnknownEnumValueStrategy().trim().toUpperCase())));
				ObjectHelper.runIf(null != definition.getWriteNumUtf16BytesForUtf8Encoding(), () -> builder.withWriteNumUtf16BytesForUtf8Encoding(definition.getWriteNumUtf16BytesForUtf8Encoding()));
				ObjectHelper.runIf(null != definition.getDeserializeNonexistentEnumValueAsNull(), () -> builder.deserializeNonexistentEnumValueAsNull(definition.getDeserializeNonexistentEnumValueAsNull()));
				ObjectHelper.runIf(null != definition.getIgnoreBasicTypesRef(), () -> builder.ignoreBasicTypesRef(definition.getIgnoreBasicTypesRef()));
				ObjectHelper.runIf(null != definition.getIgnoreStringRef(), () -> builder.ignoreStringRef(definition.getIgnoreStringRef()));
				ObjectHelper.runIf(null != definition.getIgnoreTimeRef(), () -> builder.ignoreTimeRef(definition.getIgnoreTimeRef()));
				ObjectHelper.runIf(null != definition.getSerializeEnumByName(), () -> builder.serializeEnumByName(definition.getSerializeEnumByName()));
				ObjectHelper.runIf(null != definition.getSuppressClassRegistrationWarnings(), () -> builder.suppressClassRegistrationWarnings(definition.getSuppressClassRegistrationWarnings()));
			});
			
			// Writing the default back into the field means instanceType reads THREAD_SAFE after
			// initialization when none was set.
			instanceType = ObjectHelper.useOrDefault(instanceType, InstanceType.THREAD_SAFE);
			// Decision tree: THREAD_LOCAL builds a thread-local instance; THREAD_SAFE with min 2,
			// max 8 and a 30-second expiry builds a pool with that expiry, with a null or
			// non-positive expiry a pool without one, and with either bound null
			// buildThreadSafeFory; STANDARD falls through to build().
			fory = ObjectHelper.callOrElse(
				InstanceType.THREAD_LOCAL.equals(instanceType),
				builder::buildThreadLocalFory,
				() -> {
					ObjectHelper.skip();
					return ObjectHelper.callOrElse(
						InstanceType.THREAD_SAFE.equals(instanceType),
						() -> ObjectHelper.callOrElse(
							minPoolSize != null && maxPoolSize != null,
							() -> {
								ObjectHelper.skip();
								return ObjectHelper.callOrElse(
									TimeValue.isGreaterThanZero(poolExpiry),
									() -> builder.buildThreadSafeForyPool(minPoolSize, maxPoolSize, poolExpiry.getValue(), poolExpiry.getUnit()),
									() -> builder.buildThreadSafeForyPool(minPoolSize, maxPoolSize)
								);
							},
							builder::buildThreadSafeFory
						),
						builder::build
					);
				}
			);
			
			// Set on the finished instance rather than the builder, so it applies only to an
			// instance built here.
			ObjectHelper.runIf(serializerFactory != null, () -> fory.setSerializerFactory(serializerFactory));
		}
		
		// Logging is switched off unless disableLogging is explicitly false;
		// LoggerFactory.disableLogging is a static call, so it is not limited to this instance.
		disableLogging = ObjectHelper.useOrDefault(disableLogging, true);
		if (Boolean.TRUE.equals(disableLogging)) {
			LoggerFactory.disableLogging();
		}
		
		// A null strictJava counts as false, selecting the general serialize/deserialize calls.
		strictJava = ObjectHelper.useOrDefault(strictJava, false);
		binarySerializer = ObjectHelper.callOrElse(
			Boolean.TRUE.equals(strictJava),
			() -> new BinarySerializer() {
				@Override
				public <T> void serialize(Class<? extends T> type, T object, OutputStream stream) {
					fory.serializeJavaObject(stream, object);
				}
				@Override
				public <T> byte[] serialize(Class<? extends T> type, T object) {
					return fory.serializeJavaObject(object);
				}
				@Override
				@SuppressWarnings("unchecked")
				public <T> T deserialize(Class<T> type, InputStream stream) {
					// The raw stream is wrapped in ForyInputStream before reading; the cast to T
					// is unchecked, so a wrong type surfaces where the caller uses the result.
					return (T)fory.deserializeJavaObject(new ForyInputStream(stream), type);
				}
				@Override
				@SuppressWarnings("unchecked")	
				public <T> T deserialize(Class<T> type, byte[] bytes) {
					return (T)fory.deserializeJavaObject(bytes, type);
				}
			},
			() -> new BinarySerializer() {
				@Override
				public <T> void serialize(Class<? extends T> type, T object, OutputStream stream) {
					fory.serialize(stream, object);
				}
				@Override
				public <T> byte[] serialize(Class<? extends T> type, T object) {
					return fory.serialize(object);
				}
				@Override
				@SuppressWarnings("unchecked")
				public <T> T deserialize(Class<T> type, InputStream stream) {
					// Wraps the raw stream in ForyInputStream like the Java-object variant, but
					// never passes the requested type.
					return (T)fory.deserialize(new ForyInputStream(stream));
				}
				@Override
				@SuppressWarnings("unchecked")
				public <T> T deserialize(Class<T> type, byte[] bytes) {
					return (T)fory.deserialize(bytes);
				}
			}
		);
	}
	
	/**
	 * Passes a freshly constructed ForyDefinition and the framework's default DataMapper to
	 * InitMapper.loadObject; it reads or changes neither this instance's definition nor fory.
	 */
	@Override
	public void onInitMapper() throws Exception {
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, new ForyDefinition());
	}
	
	/**
	 * Each public operation first runs the initialized() check, then delegates to the strategy
	 * chosen in afterPropertiesSet, passing type, object, bytes or stream through unchanged.
	 */
	@Override
	public <T> byte[] serialize(Class<? extends T> type, T object) {
		initialized();
		return binarySerializer.serialize(type, object);
	}

	/**
	 * Writes into the caller's stream; this method does not close or flush it.
	 */
	@Override
	public <T> void serialize(Class<? extends T> type, T object, OutputStream stream) {
		initialized();
		binarySerializer.serialize(type, object, stream);
	}

	@Override
	public <T> T deserialize(Class<T> type, byte[] bytes) {
		initialized();
		return binarySerializer.deserialize(type, bytes);
	}

	/**
	 * Reads from the caller's stream through the strategy, which wraps it in ForyInputStream.
	 */
	@Override
	public <T> T deserialize(Class<T> type, InputStream stream) {
		initialized();
		return binarySerializer.deserialize(type, stream);
	}

	/**
	 * Returns the raw instance cast to whatever type the caller asks for: a Fory for STANDARD, the
	 * thread-safe wrapper otherwise, or the injected object. It skips the initialized() check, so
	 * it returns null before afterPropertiesSet.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <H> H handler() {
		return (H)fory;
	}
	
	/**
	 * Checks only fory, so it passes once setFory has been called even if afterPropertiesSet has
	 * not yet assigned binarySerializer.
	 */
	private void initialized() {
		ErrorHelper.throwNull(fory, "{} not initialized yet; call afterPropertiesSet() before using it", this.getClass().getName());
	}
}
