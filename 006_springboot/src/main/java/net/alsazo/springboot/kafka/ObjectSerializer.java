/*
 * Turns values into JSON bytes with a Jackson ObjectWriter fixed at construction. When type info
 * is on and headers are present, it first has a Jackson2JavaTypeMapper write the value's runtime
 * class into the headers. Settings come either from setters and the fluent methods, which all
 * raise setterCalled, or from the map given to configure, whose body runs once. copyWithType
 * builds a serializer for another target type that shares the ObjectMapper and the type mapper
 * instance.
 */
package net.alsazo.springboot.kafka;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.serialization.Serializer;
import org.springframework.kafka.support.JacksonUtils;
import org.springframework.kafka.support.converter.AbstractJavaTypeMapper;
import org.springframework.kafka.support.converter.DefaultJackson2JavaTypeMapper;
import org.springframework.kafka.support.converter.Jackson2JavaTypeMapper;
import org.springframework.lang.Nullable;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

public class ObjectSerializer<T> implements Serializer<T> {
	
	public static final String ADD_TYPE_INFO_HEADERS = "spring.json.add.type.headers";
	public static final String TYPE_MAPPINGS = "spring.json.type.mapping";
	
	protected final ObjectMapper objectMapper;
	
	protected boolean addTypeInfo = true;

	private ObjectWriter writer;
	
	protected Jackson2JavaTypeMapper typeMapper = new DefaultJackson2JavaTypeMapper();
	
	/**
	 * Once true, neither setUseTypeMapperForKey nor the TYPE_MAPPINGS property touches the type
	 * mapper, so a mapper the caller supplied is left as given.
	 */
	private boolean typeMapperExplicitlySet = false;

	/**
	 * Raised by every setter and fluent method; configure uses it to detect settings given both
	 * ways.
	 */
	private boolean setterCalled;

	/**
	 * Makes configure run its body only once; a later call, even with a different isKey, returns
	 * at once.
	 */
	private boolean configured;
	
	public ObjectSerializer() {
		// The cast picks the JavaType constructor, since a bare null would match both it and the
		// TypeReference one.
		this((JavaType) null, JacksonUtils.enhancedObjectMapper());
	}
	
	public ObjectSerializer(TypeReference<? super T> targetType) {
		this(targetType, JacksonUtils.enhancedObjectMapper());
	}
	
	public ObjectSerializer(ObjectMapper objectMapper) {
		this((JavaType) null, objectMapper);
	}
	
	public ObjectSerializer(TypeReference<? super T> targetType, ObjectMapper objectMapper) {
		this(targetType == null ? null : objectMapper.constructType(targetType.getType()), objectMapper);
	}

	public ObjectSerializer(JavaType targetType, ObjectMapper objectMapper) {
		ErrorHelper.throwNull(objectMapper, "'objectMapper' must not be null");
		this.objectMapper = objectMapper;
		this.writer = objectMapper.writerFor(targetType);
	}
	
	public boolean isAddTypeInfo() {
		return addTypeInfo;
	}

	public void setAddTypeInfo(boolean addTypeInfo) {
		this.addTypeInfo = addTypeInfo;
		this.setterCalled = true;
	}

	public Jackson2JavaTypeMapper getTypeMapper() {
		return this.typeMapper;
	}

	public void setTypeMapper(Jackson2JavaTypeMapper typeMapper) {
		ErrorHelper.throwNull(typeMapper, "'typeMapper' cannot be null");
		this.typeMapper = typeMapper;
		this.typeMapperExplicitlySet = true;
		this.setterCalled = true;
	}

	/**
	 * Only the default mapper is changed, and only if it is an AbstractJavaTypeMapper;
	 * setterCalled is raised even when nothing changes.
	 */
	public void setUseTypeMapperForKey(boolean isKey) {
		if ((!this.typeMapperExplicitlySet) && ObjectHelper.isInstance(AbstractJavaTypeMapper.class, this.getTypeMapper())) {
			 ((AbstractJavaTypeMapper) this.getTypeMapper()).setUseForKey(isKey);
		}
		this.setterCalled = true;
	}

	@Override
	public synchronized void configure(Map<String, ?> configs, boolean isKey) {
		if (this.configured) {
			return;
		}
		// The condition is true when any setter ran earlier and configs also carry either property
		// key, i.e. settings were given both ways.
		ErrorHelper.throwIf(
			this.setterCalled && (configs.containsKey(ADD_TYPE_INFO_HEADERS) || configs.containsKey(TYPE_MAPPINGS)),
			"ObjectSerializer must be configured with property setters, or via configuration properties; not both"
		);
		// Called after the check, so the setterCalled it raises cannot trip that check.
		this.setUseTypeMapperForKey(isKey);
		if (configs.containsKey(ADD_TYPE_INFO_HEADERS)) {
			Object config = configs.get(ADD_TYPE_INFO_HEADERS);
			if (ObjectHelper.isInstance(Boolean.class, config)) {
				this.addTypeInfo = (Boolean) config;
			}
			else if (ObjectHelper.isInstance(String.class, config)) {
				// Any string other than a case-insensitive "true" gives false, e.g. "yes" turns
				// type headers off.
				this.addTypeInfo = Boolean.parseBoolean((String) config);
			}
			else {
				throw new IllegalStateException(ADD_TYPE_INFO_HEADERS + " must be Boolean or String");
			}
		}
		// The value must be a String for the cast; mappings reach only the default
		// AbstractJavaTypeMapper.
		if (configs.containsKey(TYPE_MAPPINGS) && !this.typeMapperExplicitlySet && 
				ObjectHelper.isInstance(AbstractJavaTypeMapper.class, this.typeMapper)) {
			((AbstractJavaTypeMapper) this.typeMapper).setIdClassMapping(createMappings((String) configs.get(TYPE_MAPPINGS)));
		}
		this.configured = true;
	}
	
	/**
	 * Parses comma-separated id:className pairs, trimming both sides, e.g. "order:
	 * com.example.Order" maps "order" to that class via the default class loader. An entry that
	 * does not split on ':' into exactly two parts fails the throwIf check, a load failure becomes
	 * IllegalArgumentException, and a repeated id keeps the last class.
	 */
	protected static Map<String, Class<?>> createMappings(String mappings) {
		Map<String, Class<?>> mappingsMap = new HashMap<>();
		String[] array = StringUtils.commaDelimitedListToStringArray(mappings);
		for (String entry : array) {
			String[] split = entry.split(":");
			ErrorHelper.throwIf(split.length != 2, "Each comma-delimited mapping entry must have exactly one ':'");
			try {
				mappingsMap.put(split[0].trim(),
						ClassUtils.forName(split[1].trim(), ClassUtils.getDefaultClassLoader()));
			}
			catch (ClassNotFoundException | LinkageError e) {
				throw new IllegalArgumentException("Failed to load: " + split[1] + " for " + split[0], e);
			}
		}
		return mappingsMap;
	}

	/**
	 * Null data gives null bytes and no headers. The headers describe data.getClass(), not the
	 * writer's target type.
	 */
	@Nullable
	@Override
	public byte[] serialize(String topic, Headers headers, @Nullable T data) {
		if (data == null) {
			return null;
		}
		if (this.addTypeInfo && headers != null) {
			this.typeMapper.fromJavaType(this.objectMapper.constructType(data.getClass()), headers);
		}
		return serialize(topic, data);
	}

	@Nullable
	@Override
	public byte[] serialize(String topic, @Nullable T data) {
		if (data == null) {
			return null;
		}
		try {
			// Jackson's processing errors are IOExceptions, so a failed write surfaces as Kafka's
			// SerializationException naming the value and topic.
			return this.writer.writeValueAsBytes(data);
		}
		catch (IOException ex) {
			throw new SerializationException("Can't serialize data [" + data + "] for topic [" + topic + "]", ex);
		}
	}

	@Override
	public void close() {
	}

	public <X> ObjectSerializer<X> copyWithType(Class<? super X> newTargetType) {
		return copyWithType(this.objectMapper.constructType(newTargetType));
	}

	public <X> ObjectSerializer<X> copyWithType(TypeReference<? super X> newTargetType) {
		return copyWithType(this.objectMapper.constructType(newTargetType.getType()));
	}

	/**
	 * The copy starts unconfigured with its own writer. It shares this typeMapper instance, so key
	 * usage set on one shows on the other.
	 */
	public <X> ObjectSerializer<X> copyWithType(JavaType newTargetType) {
		ObjectSerializer<X> result = new ObjectSerializer<X>(newTargetType, this.objectMapper);
		result.addTypeInfo = this.addTypeInfo;
		result.typeMapper = this.typeMapper;
		result.typeMapperExplicitlySet = this.typeMapperExplicitlySet;
		return result;
	}

	/**
	 * Fluent forms go through the setters, so they count as setter configuration for configure's
	 * check.
	 */
	public ObjectSerializer<T> forKeys() {
		this.setUseTypeMapperForKey(true);
		return this;
	}

	public ObjectSerializer<T> noTypeInfo() {
		this.setAddTypeInfo(false);
		return this;
	}

	public ObjectSerializer<T> typeMapper(Jackson2JavaTypeMapper mapper) {
		this.setTypeMapper(mapper);
		return this;
	}
	
}
