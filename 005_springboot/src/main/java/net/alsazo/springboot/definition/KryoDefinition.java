/*
 * Collects settings for a Kryo serializer as a chained-setter bean with Lombok getters. These
 * cover buffer sizes, reference handling, a depth limit, generics optimization, registration rules
 * and a default serializer class. All values are boxed and start null, and this class applies no
 * defaults and no checks.
 */
package net.alsazo.springboot.definition;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class KryoDefinition implements Serializable {
	
	private static final long serialVersionUID = -1271971522354367440L;	
	
	/**
	 * bufferSize and maxBufferSize are stored separately, with no check that the first does not
	 * exceed the second.
	 */
	private Integer bufferSize;
	private Integer maxBufferSize;
	private Boolean autoReset;
	private Boolean copyReferences;
	/**
	 * Accepts any Class<?> without checking that it is a usable serializer type. Class objects are
	 * serializable, so this field does not stop the definition from being serialized.
	 */
	private Class<?> defaultSerializerClass;
	private Integer maxDepth;
	private Boolean optimizedGenerics;
	private Boolean references;	
	private Boolean registrationRequired;
	private Boolean warnUnregisteredClasses;
	
	public KryoDefinition setBufferSize(Integer bufferSize) {
		this.bufferSize = bufferSize;
		return this;
	}

	public KryoDefinition setMaxBufferSize(Integer maxBufferSize) {
		this.maxBufferSize = maxBufferSize;
		return this;
	}

	public KryoDefinition setAutoReset(Boolean autoReset) {
		this.autoReset = autoReset;
		return this;
	}

	public KryoDefinition setCopyReferences(Boolean copyReferences) {
		this.copyReferences = copyReferences;
		return this;
	}

	public KryoDefinition setDefaultSerializerClass(Class<?> defaultSerializerClass) {
		this.defaultSerializerClass = defaultSerializerClass;
		return this;
	}

	public KryoDefinition setMaxDepth(Integer maxDepth) {
		this.maxDepth = maxDepth;
		return this;
	}

	public KryoDefinition setOptimizedGenerics(Boolean optimizedGenerics) {
		this.optimizedGenerics = optimizedGenerics;
		return this;
	}

	public KryoDefinition setReferences(Boolean references) {
		this.references = references;
		return this;
	}

	public KryoDefinition setRegistrationRequired(Boolean registrationRequired) {
		this.registrationRequired = registrationRequired;
		return this;
	}

	public KryoDefinition setWarnUnregisteredClasses(Boolean warnUnregisteredClasses) {
		this.warnUnregisteredClasses = warnUnregisteredClasses;
		return this;
	}
	
}
