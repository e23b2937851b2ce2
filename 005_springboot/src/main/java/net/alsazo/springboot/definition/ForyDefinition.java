/*
 * Holds a serializable bag of optional settings, each a wrapper type, String or Class, so null
 * marks a value the caller never set as distinct from false or zero. Values go in through
 * hand-written setters that each assign one field and return the same instance, so a whole
 * definition can be built in one chained expression. They come out through Lombok-generated
 * getters. No setter validates, converts or copies its argument.
 */
package net.alsazo.springboot.definition;

import java.io.Serializable;

import lombok.Getter;
import lombok.experimental.Accessors;

import net.alsazo.springboot.object.TimeValue;

@Getter
@Accessors(chain = true)
public class ForyDefinition implements Serializable {
	
	/**
	 * Java serialization compares this fixed number instead of a hash computed from the fields, so
	 * adding a field still lets older streams load with the new field left null, while changing
	 * the number makes existing streams unreadable.
	 */
	private static final long serialVersionUID = 1412492851091535020L;
	
	private String instanceType; 
	private Boolean disableLogging;
	/**
	 * Held as raw Class objects, as are typeChecker and metaCompressor; nothing here checks what
	 * type the class implements or whether it can be instantiated.
	 */
	private Class<?> serializerFactory;
	private Class<?> typeChecker;
	/**
	 * The pool bounds are independent nullable fields with no check between them, so minPoolSize
	 * 10 with maxPoolSize 5 is stored exactly as given.
	 */
	private Integer minPoolSize;
	private Integer maxPoolSize;
	private TimeValue poolExpiry;
	private Boolean asyncCompilation;
	/**
	 * Integer caps the limit at Integer.MAX_VALUE, 2147483647 bytes.
	 */
	private Integer bufferSizeLimitBytes;
	private Boolean classVersionCheck;
	private Boolean codegen;
	private Boolean compatible;
	/**
	 * compatibleMode, language, longEncoding and unknownEnumValueStrategy are free-form Strings
	 * rather than enums, so any spelling is accepted here and a typo is only caught, if at all,
	 * where the text is interpreted.
	 */
	private String compatibleMode;
	private Boolean deserializeUnknownClass;
	private Boolean intArrayCompressed;
	private Boolean intCompressed;
	private Boolean jdkClassSerializableCheck;
	private String language;
	private Boolean longArrayCompressed;
	private Boolean longCompressed;
	private String longEncoding;
	/**
	 * Float holds single precision, so a value such as 0.51 is stored as the nearest float, not
	 * the exact decimal.
	 */
	private Float mapRefLoadFactor;
	private Integer maxDepth;
	private Class<?> metaCompressor;
	private Boolean metaShare;
	private String name;
	private Boolean numberCompressed;
	private Boolean refCopy;
	private Boolean refTracking;
	private Boolean scalaOptimizationEnabled;
	private Boolean scopedMetaShare;
	private Boolean stringCompressed;
	private String unknownEnumValueStrategy;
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
	 * Every setter below has this shape, assigning the field and returning this, so calls chain as
	 * in new ForyDefinition().setName("n").setMaxDepth(50).setXlang(true); passing null clears a
	 * value set earlier.
	 */
	public ForyDefinition setInstanceType(String instanceType) {
		this.instanceType = instanceType;
		return this;
	}
	
	public ForyDefinition setDisableLogging(Boolean disableLogging) {
		this.disableLogging = disableLogging;
		return this;
	}
	
	public ForyDefinition setSerializerFactory(Class<?> serializerFactory) {
		this.serializerFactory = serializerFactory;
		return this;
	}
	
	public ForyDefinition setTypeChecker(Class<?> typeChecker) {
		this.typeChecker = typeChecker;
		return this;
	}

	public ForyDefinition setMinPoolSize(Integer minPoolSize) {
		this.minPoolSize = minPoolSize;
		return this;
	}

	public ForyDefinition setMaxPoolSize(Integer maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
		return this;
	}

	/**
	 * Stores the caller's TimeValue reference itself, so later changes to that object, if it is
	 * mutable, show through this definition.
	 */
	public ForyDefinition setPoolExpiry(TimeValue poolExpiry) {
		this.poolExpiry = poolExpiry;
		return this;
	}

	public ForyDefinition setAsyncCompilation(Boolean asyncCompilation) {
		this.asyncCompilation = asyncCompilation;
		return this;
	}

	/**
	 * An int such as 65536 autoboxes into the Integer parameter, but a long does not and must be
	 * narrowed by the caller first.
	 */
	public ForyDefinition setBufferSizeLimitBytes(Integer bufferSizeLimitBytes) {
		this.bufferSizeLimitBytes = bufferSizeLimitBytes;
		return this;
	}

	public ForyDefinition setClassVersionCheck(Boolean classVersionCheck) {
		this.classVersionCheck = classVersionCheck;
		return this;
	}

	public ForyDefinition setCodegen(Boolean codegen) {
		this.codegen = codegen;
		return this;
	}

	public ForyDefinition setCompatible(Boolean compatible) {
		this.compatible = compatible;
		return this;
	}

	public ForyDefinition setCompatibleMode(String compatibleMode) {
		this.compatibleMode = compatibleMode;
		return this;
	}

	public ForyDefinition setDeserializeUnknownClass(Boolean deserializeUnknownClass) {
		this.deserializeUnknownClass = deserializeUnknownClass;
		return this;
	}

	public ForyDefinition setIntArrayCompressed(Boolean intArrayCompressed) {
		this.intArrayCompressed = intArrayCompressed;
		return this;
	}

	public ForyDefinition setIntCompressed(Boolean intCompressed) {
		this.intCompressed = intCompressed;
		return this;
	}

	public ForyDefinition setJdkClassSerializableCheck(Boolean jdkClassSerializableCheck) {
		this.jdkClassSerializableCheck = jdkClassSerializableCheck;
		return this;
	}

	public ForyDefinition setLanguage(String language) {
		this.language = language;
		return this;
	}

	public ForyDefinition setLongArrayCompressed(Boolean longArrayCompressed) {
		this.longArrayCompressed = longArrayCompressed;
		return this;
	}

	public ForyDefinition setLongCompressed(Boolean longCompressed) {
		this.longCompressed = longCompressed;
		return this;
	}

	public ForyDefinition setLongEncoding(String longEncoding) {
		this.longEncoding = longEncoding;
		return this;
	}

	/**
	 * A float literal such as 0.75f autoboxes here, while a double literal 0.75 or an int literal
	 * does not compile, because neither converts to Float.
	 */
	public ForyDefinition setMapRefLoadFactor(Float mapRefLoadFactor) {
		this.mapRefLoadFactor = mapRefLoadFactor;
		return this;
	}

	public ForyDefinition setMaxDepth(Integer maxDepth) {
		this.maxDepth = maxDepth;
		return this;
	}

	public ForyDefinition setMetaCompressor(Class<?> metaCompressor) {
		this.metaCompressor = metaCompressor;
		return this;
	}

	public ForyDefinition setMetaShare(Boolean metaShare) {
		this.metaShare = metaShare;
		return this;
	}

	public ForyDefinition setName(String name) {
		this.name = name;
		return this;
	}

	public ForyDefinition setNumberCompressed(Boolean numberCompressed) {
		this.numberCompressed = numberCompressed;
		return this;
	}

	public ForyDefinition setRefCopy(Boolean refCopy) {
		this.refCopy = refCopy;
		return this;
	}

	public ForyDefinition setRefTracking(Boolean refTracking) {
		this.refTracking = refTracking;
		return this;
	}

	public ForyDefinition setScalaOptimizationEnabled(Boolean scalaOptimizationEnabled) {
		this.scalaOptimizationEnabled = scalaOptimizationEnabled;
		return this;
	}

	public ForyDefinition setScopedMetaShare(Boolean scopedMetaShare) {
		this.scopedMetaShare = scopedMetaShare;
		return this;
	}

	public ForyDefinition setStringCompressed(Boolean stringCompressed) {
		this.stringCompressed = stringCompressed;
		return this;
	}

	public ForyDefinition setUnknownEnumValueStrategy(String unknownEnumValueStrategy) {
		this.unknownEnumValueStrategy = unknownEnumValueStrategy;
		return this;
	}

	public ForyDefinition setWriteNumUtf16BytesForUtf8Encoding(Boolean writeNumUtf16BytesForUtf8Encoding) {
		this.writeNumUtf16BytesForUtf8Encoding = writeNumUtf16BytesForUtf8Encoding;
		return this;
	}

	public ForyDefinition setXlang(Boolean xlang) {
		this.xlang = xlang;
		return this;
	}

	public ForyDefinition setDeserializeUnknownEnumValueAsNull(Boolean deserializeUnknownEnumValueAsNull) {
		this.deserializeUnknownEnumValueAsNull = deserializeUnknownEnumValueAsNull;
		return this;
	}

	public ForyDefinition setIgnoreStringRef(Boolean ignoreStringRef) {
		this.ignoreStringRef = ignoreStringRef;
		return this;
	}

	public ForyDefinition setIgnoreTimeRef(Boolean ignoreTimeRef) {
		this.ignoreTimeRef = ignoreTimeRef;
		return this;
	}

	public ForyDefinition setRegisterGuavaTypes(Boolean registerGuavaTypes) {
		this.registerGuavaTypes = registerGuavaTypes;
		return this;
	}

	public ForyDefinition setRequireClassRegistration(Boolean requireClassRegistration) {
		this.requireClassRegistration = requireClassRegistration;
		return this;
	}

	public ForyDefinition setSerializeEnumByName(Boolean serializeEnumByName) {
		this.serializeEnumByName = serializeEnumByName;
		return this;
	}

	/**
	 * Returning ForyDefinition rather than void is what lets this call sit anywhere in a chain; a
	 * new field needs a setter of the same shape, since Lombok generates none for this class.
	 */
	public ForyDefinition setSuppressClassRegistrationWarnings(Boolean suppressClassRegistrationWarnings) {
		this.suppressClassRegistrationWarnings = suppressClassRegistrationWarnings;
		return this;
	}
	
}
