/*
 * Builds Kafka serializers, deserializers and an AdminClient, and converts loosely typed config
 * values to a wanted class. Two static tables are filled once at class load by addConstructor and
 * then frozen; they map value classes to the no-arg constructors of Kafka's built-in serializers
 * and deserializers. createSerializer and createDeserializer look a class up there first, then try
 * a wrapper around a given BinarySerializer, then ObjectSerializer or ObjectDeserializer.
 * createAdminClient copies client settings into a fresh config map, and getObjectByType turns an
 * object or trimmed string into the requested type.
 */
package net.alsazo.springboot.kafka;

import com.fasterxml.jackson.core.type.TypeReference;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.utils.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;

final class HelperCommon {
	
	private static final Logger log = LoggerFactory.getLogger(HelperCommon.class);
	
	/**
	 * Keys match exactly by Class.equals, so a subclass finds nothing: an ArrayList value class
	 * misses the List entry and goes to the fallback branches. The map is wrapped read-only once
	 * filled.
	 */
	private static final Map<Class<?>, Constructor<?>> serializers;
	static {
		Map<Class<?>, Constructor<?>> serializersEi = new HashMap<>();
		addConstructor(serializersEi, Boolean.class				, "org.apache.kafka.common.serialization.BooleanSerializer");
		addConstructor(serializersEi, ByteBuffer.class			, "org.apache.kafka.common.serialization.ByteBufferSerializer");
		addConstructor(serializersEi, byte[].class				, "org.apache.kafka.common.serialization.ByteArraySerializer");
		addConstructor(serializersEi, Bytes.class				, "org.apache.kafka.common.serialization.BytesSerializer");
		addConstructor(serializersEi, Double.class				, "org.apache.kafka.common.serialization.DoubleSerializer");
		addConstructor(serializersEi, Float.class				, "org.apache.kafka.common.serialization.FloatSerializer");
		addConstructor(serializersEi, Integer.class				, "org.apache.kafka.common.serialization.IntegerSerializer");
		addConstructor(serializersEi, Long.class				, "org.apache.kafka.common.serialization.LongSerializer");
		addConstructor(serializersEi, List.class				, "org.apache.kafka.common.serialization.ListSerializer");
		addConstructor(serializersEi, Short.class				, "org.apache.kafka.common.serialization.ShortSerializer");
		addConstructor(serializersEi, String.class				, "org.apache.kafka.common.serialization.StringSerializer");
		addConstructor(serializersEi, UUID.class				, "org.apache.kafka.common.serialization.UUIDSerializer");
		addConstructor(serializersEi, Void.class				, "org.apache.kafka.common.serialization.VoidSerializer");
		serializers = Collections.unmodifiableMap(serializersEi);
	}
	
	/**
	 * Mirrors serializers key for key. A class that registers in one table but fails in the other
	 * gets a built-in on one side and a fallback on the other.
	 */
	private static final Map<Class<?>, Constructor<?>> deserializers;
	static {
		Map<Class<?>, Constructor<?>> deserializersEi = new HashMap<>();
		addConstructor(deserializersEi, Boolean.class			, "org.apache.kafka.common.serialization.BooleanDeserializer");
		addConstructor(deserializersEi, ByteBuffer.class		, "org.apache.kafka.common.serialization.ByteBufferDeserializer");
		addConstructor(deserializersEi, byte[].class			, "org.apache.kafka.common.serialization.ByteArrayDeserializer");
		addConstructor(deserializersEi, Bytes.class				, "org.apache.kafka.common.serialization.BytesDeserializer");
		addConstructor(deserializersEi, Double.class			, "org.apache.kafka.common.serialization.DoubleDeserializer");
		addConstructor(deserializersEi, Float.class				, "org.apache.kafka.common.serialization.FloatDeserializer");
		addConstructor(deserializersEi, Integer.class			, "org.apache.kafka.common.serialization.IntegerDeserializer");
		addConstructor(deserializersEi, Long.class				, "org.apache.kafka.common.serialization.LongDeserializer");
		addConstructor(deserializersEi, List.class				, "org.apache.kafka.common.serialization.ListDeserializer");
		addConstructor(deserializersEi, Short.class				, "org.apache.kafka.common.serialization.ShortDeserializer");
		addConstructor(deserializersEi, String.class			, "org.apache.kafka.common.serialization.StringDeserializer");
		addConstructor(deserializersEi, UUID.class				, "org.apache.kafka.common.serialization.UUIDDeserializer");
		addConstructor(deserializersEi, Void.class				, "org.apache.kafka.common.serialization.VoidDeserializer");
		deserializers = Collections.unmodifiableMap(deserializersEi);
	}
	
	/**
	 * Registers nothing when safeClassOf returns null or the class has no public no-arg
	 * constructor. The exception is only logged, so class initialisation goes on and that type
	 * falls through to the fallback branches of the create methods.
	 */
	private static void addConstructor(Map<Class<?>, Constructor<?>> map, Class<?> type, String classname) {
		try {
			Class<?> clazz = ObjectHelper.safeClassOf(classname);
			if (clazz != null) {
				Constructor<?> constructor = clazz.getConstructor();
				map.put(type, constructor);
			}
		} catch (Exception e) {
			log.warn("KafkaHelper-Constructor '{}': {}", classname, e.getMessage());	
		}
	}
	
	private HelperCommon() { }
	
	/**
	 * Picks the serializer in three tiers. If type has a registered constructor, it returns a
	 * fresh built-in instance on each call; String.class, for example, gives a new
	 * StringSerializer. Otherwise, if binarySerializer is non-null, it returns a wrapper around
	 * it. Otherwise it returns an ObjectSerializer whose TypeReference overrides getType to report
	 * type, because T is erased and can't be read back from the generic superclass.
	 */
	@SuppressWarnings("unchecked")
	static <T> Serializer<T> createSerializer(Class<?> type, BinarySerializer binarySerializer) {
		Constructor<?> constructor = serializers.get(type);
		return (Serializer<T>)ObjectHelper.callOrElse(
			constructor != null,
			() -> {
				return (Serializer<T>)constructor.newInstance();
			},
			() -> (Serializer<T>)ObjectHelper.callOrElse(
				binarySerializer != null, 
				() -> {
					return new Serializer<Object>() {
						@SuppressWarnings("unchecked")
						@Nullable
						@Override
						public byte[] serialize(String topic, Object data) {
							if (data != null){
								try {
									// Encodes by the runtime class of each value, not by type, so
									// a subclass instance is written as its own class. Any failure
									// is rewrapped as Kafka's SerializationException naming the
									// data and topic. A null value (a Kafka tombstone) returns
									// null without calling binarySerializer.
									return binarySerializer.serialize((Class<Object>)data.getClass(), data);
								} catch (Exception ex) {
									throw new SerializationException(
										"Can't serialize data [" + data + "] for topic [" + topic + "]", 
										ex
									);
								}
							}
							else {
								return null;
							}
						}
					};
				}, 
				() -> {
					return new ObjectSerializer<T>(
						new TypeReference<T>() {
							@Override 
							public Type getType() { 
								return type; 
							}
						}
					);
				}	
			)
		);
	}
	
	/**
	 * Same three tiers as createSerializer, using the deserializer table, a
	 * BinarySerializer-backed reader, then ObjectDeserializer.
	 */
	@SuppressWarnings("unchecked")
	static <T> Deserializer<T> createDeserializer(Class<?> type, BinarySerializer binarySerializer) {
		Constructor<?> constructor = deserializers.get(type);
		return (Deserializer<T>)ObjectHelper.callOrElse(
			constructor != null,
			() -> {
				return (Deserializer<T>)constructor.newInstance();
			},
			() -> (Deserializer<T>)ObjectHelper.callOrElse(
				binarySerializer != null, 
				() -> {
					return new Deserializer<Object>() {
						@Override
						public Object deserialize(String topic, byte[] data) {
							if (data != null){
								try {
									// Decoding uses the declared type, since there is no value
									// whose class could be read. Null bytes yield null, and a
									// failure reports the raw bytes in Arrays.toString form, e.g.
									// [1, 2, 3].
									return binarySerializer.deserialize(type, data);
								} catch (Exception ex) {
									throw new SerializationException(
										"Can't deserialize data [" + Arrays.toString(data) + "] from topic [" + topic + "]",
										ex
									);
								}
							}
							else {
								return null;
							}
						}
					};
				}, 
				() -> {
					return new ObjectDeserializer<T>(
						new TypeReference<T>() {
							@Override 
							public Type getType() { 
								return type; 
							}
						}
					);
				}	
			)
		);
	}	

	/**
	 * Starts from a copy of client.getConfigs(), so the caller's map is never changed and a null
	 * map becomes empty. The bootstrap servers always overwrite any value copied in. Each timeout
	 * is set only when TimeValue.isGreaterThanZero accepts it; otherwise the copied value or
	 * Kafka's default stays.
	 */
	@SuppressWarnings("unchecked")
	static AdminClient createAdminClient(ClientProperties client) {
		Map<String, Object> newConfigs = client.getConfigs() != null 
			? new HashMap<>(client.getConfigs()) 
			: new HashMap<>();
		newConfigs.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, client.getBootstrapServers());
		if (TimeValue.isGreaterThanZero(client.getRequestTimeout())) {
			// The request timeout goes in as an Integer parsed from its decimal text, so 30
			// seconds gives 30000. A span above 2147483647 ms makes Integer.valueOf throw
			// NumberFormatException.
			newConfigs.put(
				AdminClientConfig.REQUEST_TIMEOUT_MS_CONFIG, 
				Integer.valueOf(client.getRequestTimeout().toMillis() + "")
			);
		}
		if (TimeValue.isGreaterThanZero(client.getConnectionMaxIdle())) {
			newConfigs.put(
				AdminClientConfig.CONNECTIONS_MAX_IDLE_MS_CONFIG, 
				Long.valueOf(client.getConnectionMaxIdle().toMillis())
			);	
		}
		return AdminClient.create(newConfigs);
	}	
	
	/**
	 * Returns object unchanged when it already is a type. A String is trimmed and converted only
	 * when non-empty; any other non-string value gives null. For example, an enum Color with " RED
	 * " calls Color.valueOf("RED").
	 */
	@SuppressWarnings("unchecked")
	static <T> T getObjectByType(Object object, Class<T> type) {
		T result = null;
		if (ObjectHelper.isInstance(type, object)) {
			result = (T)object;
		} else if (ObjectHelper.isInstance(String.class, object)) {
			String value = ((String)object).trim();
			result = (T)ObjectHelper.callIf(
				!value.isEmpty(),
				() -> {
					if (type.isEnum()) {
						// valueOf is found by reflection because type is only known as a Class. An
						// unknown constant makes invoke throw, and that is rethrown as an
						// ErrorHelper exception naming the class and value.
						Method method = ObjectHelper.safeMethodOf(type, "valueOf", String.class);
						if (method != null) {
							try {
								return (T)method.invoke(null, value);
							} catch (Exception e) {
								throw ErrorHelper.exception("Invalid enum value, class: {}, value: {}", type.getName(), value);
							}
						}
						return null;
					} else {
						// Other types build an object from the text through
						// ObjectHelper.newInstance. If that object isn't a type,
						// ErrorHelper.throwIf fails the call rather than returning a value of the
						// wrong class.
						T temp = (T)ObjectHelper.newInstance(value);
						ErrorHelper.throwIf(
							!ObjectHelper.isInstance(type, temp), 
							"Invalid object class: {} != {}", value,  type.getName()
						);
						return temp;
					}
				}
			);
		}
		return result;
	}

}
