/*
 * Adapts an Apache Fory serializer to the BinarySerializer and SerializerManager contracts,
 * configured through chained setters and an optional ForyDefinition. Spring calls
 * afterPropertiesSet once the properties are set. Unless a ready instance was given through
 * setFory, that method feeds each non-null builder-property field into a ForyBuilder, lets
 * non-null or non-blank definition values be applied after them, and builds a thread-local,
 * thread-safe (optionally pooled) or plain Fory according to instanceType. The serialize and
 * deserialize methods all share that one instance and check that it exists first, so they must not
 * run before initialization.
 */
package net.alsazo.springboot.serializer;

import java.io.InputStream;
import java.io.OutputStream;

import net.alsazo.springboot.definition.ForyDefinition;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.TimeValue;

import org.apache.fory.BaseFory;
import org.apache.fory.Fory;
import org.apache.fory.ThreadLocalFory;
import org.apache.fory.ThreadSafeFory;
import org.apache.fory.config.CompatibleMode;
import org.apache.fory.config.ForyBuilder;
import org.apache.fory.config.Language;
import org.apache.fory.config.LongEncoding;
import org.apache.fory.config.UnknownEnumValueStrategy;
import org.apache.fory.io.ForyInputStream;
import org.apache.fory.logging.LoggerFactory;
import org.apache.fory.meta.MetaCompressor;
import org.apache.fory.resolver.TypeChecker;
import org.apache.fory.serializer.SerializerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Configuration is kept in nullable wrapper fields so that null can mean "keep Fory's own
 * default", which is why each builder call is guarded separately instead of applied
 * unconditionally.
 */
public class ForyBinarySerializer implements BinarySerializer, SerializerManager, InitMapper, InitializingBean {

	/**
	 * Fory instance type.
	 */
	public static enum InstanceType {
		/**
		 * Built with builder.build(); unlike the other two kinds, this branch never receives the
		 * typeChecker.
		 */
		STANDARD,
		/**
		 * Built with buildThreadLocalFory; the typeChecker is installed on it when one is set.
		 */
		THREAD_LOCAL,
		/**
		 * The default when neither the setter nor the definition picks a kind; it becomes a pool
		 * only when both pool sizes are set.
		 */
		THREAD_SAFE
	}

	/**
	 * The single instance behind every serialize, deserialize and handler call; null until
	 * afterPropertiesSet builds it or setFory supplies one, and a non-null value at init time
	 * makes the whole builder step be skipped.
	 */
	private BaseFory fory;
	
	// Custom property
	private InstanceType instanceType;
	/**
	 * Null is turned into true during afterPropertiesSet, so logging is switched off unless false
	 * is set explicitly.
	 */
	private Boolean disableLogging;
	/**
	 * Installed on the built instance whatever its kind, after the kind has been chosen.
	 */
	private SerializerFactory serializerFactory;
	/**
	 * Applied only to the THREAD_LOCAL and THREAD_SAFE kinds.
	 */
	private TypeChecker typeChecker;
	/**
	 * A pool is built only when both this and maxPoolSize are non-null; if either is missing, a
	 * non-pooled thread-safe instance is built instead.
	 */
	private Integer minPoolSize;
	private Integer maxPoolSize;
	/**
	 * Only a value greater than zero adds an expiry to the pool; zero or null gives a pool without
	 * expiry.
	 */
	private TimeValue poolExpiry;

	// ForyBuilder property
	private Boolean asyncCompilation;
	private Integer bufferSizeLimitBytes;
	/**
	 * The definition has no class-loader entry, so this setter is the only way to pass one to the
	 * builder.
	 */
	private ClassLoader classLoader;
	private Boolean classVersionCheck;
	private Boolean codegen;
	private Boolean compatible;
	private CompatibleMode compatibleMode;
	private Boolean deserializeUnknownClass;
	private Boolean intArrayCompressed;
	private Boolean intCompressed;
	private Boolean jdkClassSerializableCheck;
	private Language language;
	private Boolean longArrayCompressed;
	private Boolean longCompressed;
	/**
	 * Passed to a withLongCompressed overload just after the boolean longCompressed, so when both
	 * are set this call comes last.
	 */
	private LongEncoding longEncoding;
	private Float mapRefLoadFactor;
	private Integer maxDepth;
	private MetaCompressor metaCompressor;
	private Boolean metaShare;
	private String name;
	private Boolean numberCompressed;
	private Boolean refCopy;
	private Boolean refTracking;
	private Boolean scalaOptimizationEnabled;
	private Boolean scopedMetaShare;
	private Boolean stringCompressed;
	private UnknownEnumValueStrategy unknownEnumValueStrategy;
	private Boolean writeNumUtf16BytesForUtf8Encoding;
	private Boolean xlang;
	private Boolean deserializeUnknownEnumValueAsNull;
	private Boolean ignoreStringRef;
	private Boolean ignoreTimeRef;
	private Boolean registerGuavaTypes;
	private Boolean requireClassRegistration;
	private Boolean serializeEnumByName;
	private Boolean suppressClassRegistrationWarnings;
	
	/**
	 * Read once during afterPropertiesSet; its values are applied after the field values, so for
	 * the same builder property the definition's call is the later one.
	 */
	private ForyDefinition definition;
	
	/**
	 * Nothing is built here; every setter only stores its value and returns this for chaining, and
	 * the serializer becomes usable after afterPropertiesSet.
	 */
	public ForyBinarySerializer() {}
	
	// -----< setter >-----
	
	public ForyBinarySerializer setFory(BaseFory fory) {
		// Supplying an instance before init skips the builder entirely, so of the other settings
		// only disableLogging still has an effect.
		this.fory = fory;
		return this;
	}
	
	/**
	 * A non-blank instanceType in the definition overwrites whatever is set here.
	 */
	public ForyBinarySerializer setInstanceType(InstanceType instanceType) {
		this.instanceType = instanceType;
		return this;
	}
	
	public ForyBinarySerializer setDisableLogging(Boolean disableLogging) {
		this.disableLogging = disableLogging;
		return this;
	}
	
	public ForyBinarySerializer setSerializerFactory(SerializerFactory serializerFactory) {
		this.serializerFactory = serializerFactory;
		return this;
	}
	
	public ForyBinarySerializer setTypeChecker(TypeChecker typeChecker) {
		this.typeChecker = typeChecker;
		return this;
	}

	/**
	 * Ignored unless maxPoolSize is also set; a definition value above zero overwrites it.
	 */
	public ForyBinarySerializer setMinPoolSize(Integer minPoolSize) {
		this.minPoolSize = minPoolSize;
		return this;
	}
	
	/**
	 * Ignored unless minPoolSize is also set; a definition value above zero overwrites it.
	 */
	public ForyBinarySerializer setMaxPoolSize(Integer maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
		return this;
	}
	
	/**
	 * A definition expiry that is zero or greater overwrites this value, and only one above zero
	 * reaches the pool builder.
	 */
	public ForyBinarySerializer setPoolExpiry(TimeValue poolExpiry) {
		this.poolExpiry = poolExpiry;
		return this;
	}
	
	/**
	 * For this and each later builder-property setter, null leaves the builder untouched, and a
	 * definition value for the same property is applied afterwards.
	 */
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

	public ForyBinarySerializer setCompatible(Boolean compatible) {
		this.compatible = compatible;
		return this;
	}

	public ForyBinarySerializer setCompatibleMode(CompatibleMode compatibleMode) {
		this.compatibleMode = compatibleMode;
		return this;
	}

	public ForyBinarySerializer setDeserializeUnknownClass(Boolean deserializeUnknownClass) {
		this.deserializeUnknownClass = deserializeUnknownClass;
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

	/**
	 * Uses the boolean overload of withLongCompressed; a non-null longEncoding is passed to the
	 * other overload after it.
	 */
	public ForyBinarySerializer setLongCompressed(Boolean longCompressed) {
		this.longCompressed = longCompressed;
		return this;
	}

	public ForyBinarySerializer setLongEncoding(LongEncoding longEncoding) {
		this.longEncoding = longEncoding;
		return this;
	}

	public ForyBinarySerializer setMapRefLoadFactor(Float mapRefLoadFactor) {
		this.mapRefLoadFactor = mapRefLoadFactor;
		return this;
	}

	public ForyBinarySerializer setMaxDepth(Integer maxDepth) {
		this.maxDepth = maxDepth;
		return this;
	}

	public ForyBinarySerializer setMetaCompressor(MetaCompressor metaCompressor) {
		this.metaCompressor = metaCompressor;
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

	public ForyBinarySerializer setXlang(Boolean xlang) {
		this.xlang = xlang;
		return this;
	}

	public ForyBinarySerializer setDeserializeUnknownEnumValueAsNull(Boolean deserializeUnknownEnumValueAsNull) {
		this.deserializeUnknownEnumValueAsNull = deserializeUnknownEnumValueAsNull;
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
	 * Values from this object are layered over the setter values during afterPropertiesSet; null
	 * skips that layer.
	 */
	public ForyBinarySerializer setDefinition(ForyDefinition definition) {
		this.definition = definition;
		return this;
	}

	// --< InitializingBean >-----

	@Override
	public void afterPropertiesSet() throws Exception {
		if (fory == null) {
			ForyBuilder builder = Fory.builder();
			// The builder is local to this method, so these guarded calls affect only the instance
			// built at the end; a null field leaves Fory's default in place.
			ObjectHelper.runIf(null != asyncCompilation, 				() -> builder.withAsyncCompilation(asyncCompilation));
			ObjectHelper.runIf(null != bufferSizeLimitBytes, 			() -> builder.withBufferSizeLimitBytes(bufferSizeLimitBytes));
			ObjectHelper.runIf(null != classLoader, 					() -> builder.withClassLoader(classLoader));
			ObjectHelper.runIf(null != classVersionCheck, 				() -> builder.withClassVersionCheck(classVersionCheck));
			ObjectHelper.runIf(null != codegen, 						() -> builder.withCodegen(codegen));
			ObjectHelper.runIf(null != compatible, 						() -> builder.withCompatible(compatible));
			ObjectHelper.runIf(null != compatibleMode, 					() -> builder.withCompatibleMode(compatibleMode));
			ObjectHelper.runIf(null != deserializeUnknownClass, 		() -> builder.withDeserializeUnknownClass(deserializeUnknownClass));
			ObjectHelper.runIf(null != intArrayCompressed, 				() -> builder.withIntArrayCompressed(intArrayCompressed));
			ObjectHelper.runIf(null != intCompressed, 					() -> builder.withIntCompressed(intCompressed));
			ObjectHelper.runIf(null != jdkClassSerializableCheck, 		() -> builder.withJdkClassSerializableCheck(jdkClassSerializableCheck));
			ObjectHelper.runIf(null != language, 						() -> builder.withLanguage(language));
			ObjectHelper.runIf(null != longArrayCompressed, 			() -> builder.withLongArrayCompressed(longArrayCompressed));
			ObjectHelper.runIf(null != longCompressed, 					() -> builder.withLongCompressed(longCompressed.booleanValue()));
			// Comes after the boolean longCompressed call, so an encoding set here is the later of
			// the two calls.
			ObjectHelper.runIf(null != longEncoding, 					() -> builder.withLongCompressed(longEncoding));
			ObjectHelper.runIf(null != mapRefLoadFactor, 				() -> builder.withMapRefLoadFactor(mapRefLoadFactor));
			ObjectHelper.runIf(null != maxDepth, 						() -> builder.withMaxDepth(maxDepth));
			ObjectHelper.runIf(null != metaCompressor, 					() -> builder.withMetaCompressor(metaCompressor));
			ObjectHelper.runIf(null != metaShare, 						() -> builder.withMetaShare(metaShare));
			ObjectHelper.runIf(null != name,							() -> builder.withName(name));
			ObjectHelper.runIf(null != numberCompressed, 				() -> builder.withNumberCompressed(numberCompressed));
			ObjectHelper.runIf(null != refCopy, 						() -> builder.withRefCopy(refCopy));
			ObjectHelper.runIf(null != refTracking, 					() -> builder.withRefTracking(refTracking));
			ObjectHelper.runIf(null != scalaOptimizationEnabled, 		() -> builder.withScalaOptimizationEnabled(scalaOptimizationEnabled));
			ObjectHelper.runIf(null != scopedMetaShare, 				() -> builder.withScopedMetaShare(scopedMetaShare));
			ObjectHelper.runIf(null != stringCompressed, 				() -> builder.withStringCompressed(stringCompressed));
			ObjectHelper.runIf(null != unknownEnumValueStrategy, 		() -> builder.withUnknownEnumValueStrategy(unknownEnumValueStrategy));
			ObjectHelper.runIf(null != writeNumUtf16BytesForUtf8Encoding, () -> builder.withWriteNumUtf16BytesForUtf8Encoding(writeNumUtf16BytesForUtf8Encoding));
			ObjectHelper.runIf(null != xlang, 							() -> builder.withXlang(xlang));
			
			// Other
			ObjectHelper.runIf(null != deserializeUnknownEnumValueAsNull, 	() -> builder.deserializeUnknownEnumValueAsNull(deserializeUnknownEnumValueAsNull));
			// These builder methods lack the with prefix but follow the same rule: only a non-null
			// field is passed on.
			ObjectHelper.runIf(null != ignoreStringRef, 					() -> builder.ignoreStringRef(ignoreStringRef));
			ObjectHelper.runIf(null != ignoreTimeRef, 						() -> builder.ignoreTimeRef(ignoreTimeRef));
			ObjectHelper.runIf(null != registerGuavaTypes, 					() -> builder.registerGuavaTypes(registerGuavaTypes));
			ObjectHelper.runIf(null != requireClassRegistration, 			() -> builder.requireClassRegistration(requireClassRegistration));
			ObjectHelper.runIf(null != serializeEnumByName, 				() -> builder.serializeEnumByName(serializeEnumByName));
			ObjectHelper.runIf(null != suppressClassRegistrationWarnings, 	() -> builder.suppressClassRegistrationWarnings(suppressClassRegistrationWarnings));
			
			// Definition
			ObjectHelper.runIf(null != definition, 						() -> {
				
				// Custom property
				ObjectHelper.runIf(!StringHelper.isBlank(definition.getInstanceType()), 					() -> instanceType = InstanceType.valueOf(definition.getInstanceType().trim().toUpperCase()));
				// The custom-property lines of the definition write this object's fields, not the
				// builder, because those fields are read later when the instance kind is chosen; a
				// string instanceType is trimmed and upper-cased before valueOf, so " thread_local
				// " selects THREAD_LOCAL and an unknown name throws IllegalArgumentException out
				// of afterPropertiesSet.
				ObjectHelper.runIf(null != definition.getDisableLogging(), 									() -> disableLogging = definition.getDisableLogging());
				// The definition holds a class rather than an instance; a new object is created
				// from it only when it is assignable to the interface, otherwise the field keeps
				// its setter value.
				ObjectHelper.runIf(ObjectHelper.isAssignable(SerializerFactory.class, definition.getSerializerFactory()), 	() -> serializerFactory = (SerializerFactory) ObjectHelper.safeNewInstance(definition.getSerializerFactory()));
				ObjectHelper.runIf(ObjectHelper.isAssignable(TypeChecker.class, definition.getTypeChecker()), 				() -> typeChecker = (TypeChecker) ObjectHelper.safeNewInstance(definition.getTypeChecker()));
				
				// Zero or negative sizes in the definition are ignored, leaving the setter's
				// value, so a definition cannot clear a size.
				ObjectHelper.runIf(null != definition.getMinPoolSize() && definition.getMinPoolSize() > 0,	() -> minPoolSize = definition.getMinPoolSize());
				ObjectHelper.runIf(null != definition.getMaxPoolSize() && definition.getMaxPoolSize() > 0,	() -> maxPoolSize = definition.getMaxPoolSize());
				// An expiry of zero passes this check but later fails the greater-than-zero test,
				// giving a pool without expiry.
				ObjectHelper.runIf(TimeValue.isGreaterOrEqualZero(definition.getPoolExpiry()), 	() -> poolExpiry = definition.getPoolExpiry());
				
				// ForyBuilder property
				ObjectHelper.runIf(null != definition.getAsyncCompilation(), 			() -> builder.withAsyncCompilation(definition.getAsyncCompilation()));
				ObjectHelper.runIf(null != definition.getBufferSizeLimitBytes(), 		() -> builder.withBufferSizeLimitBytes(definition.getBufferSizeLimitBytes()));
				ObjectHelper.runIf(null != definition.getClassVersionCheck(), 			() -> builder.withClassVersionCheck(definition.getClassVersionCheck()));
				ObjectHelper.runIf(null != definition.getCodegen(), 					() -> builder.withCodegen(definition.getCodegen()));
				ObjectHelper.runIf(null != definition.getCompatible(), 					() -> builder.withCompatible(definition.getCompatible()));
				// String enum values are trimmed and upper-cased first, so " compatible " becomes
				// CompatibleMode.COMPATIBLE; a name with no matching constant throws
				// IllegalArgumentException and aborts initialization.
				ObjectHelper.runIf(!StringHelper.isBlank(definition.getCompatibleMode()), () -> builder.withCompatibleMode(CompatibleMode.valueOf(definition.getCompatibleMode().trim().toUpperCase())));
				ObjectHelper.runIf(null != definition.getDeserializeUnknownClass(), 	() -> builder.withDeserializeUnknownClass(definition.getDeserializeUnknownClass()));
				ObjectHelper.runIf(null != definition.getIntArrayCompressed(), 			() -> builder.withIntArrayCompressed(definition.getIntArrayCompressed()));
				ObjectHelper.runIf(null != definition.getIntCompressed(), 				() -> builder.withIntCompressed(definition.getIntCompressed()));
				ObjectHelper.runIf(null != definition.getJdkClassSerializableCheck(), 	() -> builder.withJdkClassSerializableCheck(definition.getJdkClassSerializableCheck()));
				ObjectHelper.runIf(!StringHelper.isBlank(definition.getLanguage()), 	() -> builder.withLanguage(Language.valueOf(definition.getLanguage().trim().toUpperCase())));
				ObjectHelper.runIf(null != definition.getLongArrayCompressed(), 		() -> builder.withLongArrayCompressed(definition.getLongArrayCompressed()));
				ObjectHelper.runIf(null != definition.getLongCompressed(), 				() -> builder.withLongCompressed(definition.getLongCompressed().booleanValue()));
				// Same parsing as the other enum strings, passed to the LongEncoding overload of
				// withLongCompressed.
				ObjectHelper.runIf(!StringHelper.isBlank(definition.getLongEncoding()), () -> builder.withLongCompressed(LongEncoding.valueOf(definition.getLongEncoding().trim().toUpperCase())));
				ObjectHelper.runIf(null != definition.getMapRefLoadFactor(), 			() -> builder.withMapRefLoadFactor(definition.getMapRefLoadFactor()));
				ObjectHelper.runIf(null != definition.getMaxDepth(), 					() -> builder.withMaxDepth(definition.getMaxDepth()));
				// A fresh compressor is created from the class only when it implements
				// MetaCompressor; otherwise the builder keeps any compressor set from the field.
				ObjectHelper.runIf(ObjectHelper.isAssignable(MetaCompressor.class, definition.getMetaCompressor()), () -> builder.withMetaCompressor((MetaCompressor) ObjectHelper.safeNewInstance(definition.getMetaCompressor())));
				ObjectHelper.runIf(null != definition.getMetaShare(), 					() -> builder.withMetaShare(definition.getMetaShare()));
				// The definition's name is applied only when non-blank, a stricter test than the
				// non-null check used for the field.
				ObjectHelper.runIf(!StringHelper.isBlank(definition.getName()), 		() -> builder.withName(definition.getName()));
				ObjectHelper.runIf(null != definition.getNumberCompressed(), 			() -> builder.withNumberCompressed(definition.getNumberCompressed()));
				ObjectHelper.runIf(null != definition.getRefCopy(), 					() -> builder.withRefCopy(definition.getRefCopy()));
				ObjectHelper.runIf(null != definition.getRefTracking(), 				() -> builder.withRefTracking(definition.getRefTracking()));
				ObjectHelper.runIf(null != definition.getScalaOptimizationEnabled(), 	() -> builder.withScalaOptimizationEnabled(definition.getScalaOptimizationEnabled()));
				ObjectHelper.runIf(null != definition.getScopedMetaShare(), 			() -> builder.withScopedMetaShare(definition.getScopedMetaShare()));
				ObjectHelper.runIf(null != definition.getStringCompressed(), 			() -> builder.withStringCompressed(definition.getStringCompressed()));
				ObjectHelper.runIf(!StringHelper.isBlank(definition.getUnknownEnumValueStrategy()), () -> builder.withUnknownEnumValueStrategy(UnknownEnumValueStrategy.valueOf(definition.getUnknownEnumValueStrategy().trim().toUpperCase())));
				ObjectHelper.runIf(null != definition.getWriteNumUtf16BytesForUtf8Encoding(), 	() -> builder.withWriteNumUtf16BytesForUtf8Encoding(definition.getWriteNumUtf16BytesForUtf8Encoding()));
				ObjectHelper.runIf(null != definition.getXlang(), 						() -> builder.withXlang(definition.getXlang()));
				
				// Other
				ObjectHelper.runIf(null != definition.getDeserializeUnknownEnumValueAsNull(), 	() -> builder.deserializeUnknownEnumValueAsNull(definition.getDeserializeUnknownEnumValueAsNull()));
				// Each remaining definition flag is passed on only when non-null, after the
				// matching field value.
				ObjectHelper.runIf(null != definition.getIgnoreStringRef(), 					() -> builder.ignoreStringRef(definition.getIgnoreStringRef()));
				ObjectHelper.runIf(null != definition.getIgnoreTimeRef(), 						() -> builder.ignoreTimeRef(definition.getIgnoreTimeRef()));
				ObjectHelper.runIf(null != definition.getRegisterGuavaTypes(), 					() -> builder.registerGuavaTypes(definition.getRegisterGuavaTypes()));
				ObjectHelper.runIf(null != definition.getRequireClassRegistration(), 			() -> builder.requireClassRegistration(definition.getRequireClassRegistration()));
				ObjectHelper.runIf(null != definition.getSerializeEnumByName(), 				() -> builder.serializeEnumByName(definition.getSerializeEnumByName()));
				ObjectHelper.runIf(null != definition.getSuppressClassRegistrationWarnings(), 	() -> builder.suppressClassRegistrationWarnings(definition.getSuppressClassRegistrationWarnings()));
				
			});
			
			// Runs after the definition step, so a definition value has already had its chance to
			// set the kind before this default fills in a null.
			instanceType = ObjectHelper.useOrDefault(instanceType, InstanceType.THREAD_SAFE);
			// Chooses the kind: THREAD_LOCAL builds a thread-local instance, THREAD_SAFE goes on
			// to the pool decision, and anything else, which here is STANDARD, falls through to
			// builder.build().
			fory = ObjectHelper.callOrElse(
				InstanceType.THREAD_LOCAL.equals(instanceType),
				() -> {
					ThreadLocalFory threadLocalFory = builder.buildThreadLocalFory();
					ObjectHelper.runIf(typeChecker != null, () -> threadLocalFory.setTypeChecker(typeChecker));
					return threadLocalFory;
				},
				() -> {
					ObjectHelper.skip();
					return ObjectHelper.callOrElse(
						InstanceType.THREAD_SAFE.equals(instanceType),
						() -> {
							// Example: min 2, max 8 and an expiry above zero give
							// buildThreadSafeForyPool(2, 8, value, unit); the same sizes with zero
							// or null expiry give the two-argument pool; with only one size set,
							// buildThreadSafeFory is used.
							ThreadSafeFory threadSafeFory = ObjectHelper.callOrElse(
								minPoolSize != null && maxPoolSize != null,
								() -> {
									ObjectHelper.skip();
									return ObjectHelper.callOrElse(
										TimeValue.isGreaterThanZero(poolExpiry),
										() -> builder.buildThreadSafeForyPool(minPoolSize, maxPoolSize, poolExpiry.getValue(), poolExpiry.getUnit()),
										() -> builder.buildThreadSafeForyPool(minPoolSize, maxPoolSize)
									);
								},
								() -> builder.buildThreadSafeFory()
							);
							// Installed after building because the type checker is set on the
							// built thread-safe instance, not through the builder.
							ObjectHelper.runIf(typeChecker != null, () -> threadSafeFory.setTypeChecker(typeChecker));
							return threadSafeFory;
						},
						() -> builder.build()
					);
				}
			);
			// Applied to whichever kind was built, so STANDARD also gets the factory.
			ObjectHelper.runIf(serializerFactory != null, () -> fory.setSerializerFactory(serializerFactory));
		}
		// Runs even when fory was supplied through setFory; LoggerFactory.disableLogging is a
		// static call, so it switches off Fory logging for the whole process, not only this bean.
		disableLogging = ObjectHelper.useOrDefault(disableLogging, true);
		if (Boolean.TRUE.equals(disableLogging)) {
			LoggerFactory.disableLogging();
		}
		
	}

	/**
	 * Gives the framework's default DataMapper a fresh, empty ForyDefinition through
	 * InitMapper.loadObject; it neither reads nor changes fory.
	 */
	@Override
	public void onInitMapper() throws Exception {
		DataMapper mapper = FrameworkHelper.defaultDataMapper();		
		InitMapper.loadObject(
			mapper,
			new ForyDefinition()
		);
	}

	// ----- <BinarySerializer> -----

	@Override
	public <T> byte[] serialize(Class<? extends T> type, T object) {
		// The type argument is not used; Fory records class information in the output itself.
		initialized();
		return fory.serialize(object);
	}

	@Override
	public <T> void serialize(Class<? extends T> type, T object, OutputStream outputStream) {
		initialized();
		// Writes straight to the caller's stream; the stream is not closed here.
		fory.serialize(outputStream, object);
	}

	@Override
	public <T> T deserialize(Class<T> type, byte[] bytes) {
		initialized();
		// The cast is unchecked, so if the bytes hold a different type the ClassCastException
		// appears where the caller uses the result, not here.
		return (T) fory.deserialize(bytes);
	}

	@Override
	public <T> T deserialize(Class<T> type, InputStream inputStream) {
		initialized();
		// The raw stream is wrapped in a ForyInputStream before Fory reads from it.
		return (T) fory.deserialize(new ForyInputStream(inputStream));
	}

	// ----- <SerializerManager> -----

	@Override
	public <H> H handler() {
		// Returns the underlying instance cast to whatever type the caller asks for; there is no
		// initialized check, so before afterPropertiesSet this returns null.
		return (H) fory;
	}

	/**
	 * Guards each serialize and deserialize call so that a missing instance raises an error whose
	 * message names this class and points to afterPropertiesSet.
	 */
	private void initialized() {
		ErrorHelper.throwNull(
			fory,
			() -> StringHelper.format("{} not initialized yet; call afterPropertiesSet() before using it", ForyBinarySerializer.class)
		);
	}
	
}
