/*
 * Builds the Kafka serializers, deserializers and admin client that the handler uses, and turns
 * loosely typed property values into typed objects. Two static tables map a Java type to the
 * no-argument constructor of a built-in Kafka serializer or deserializer. createSerializer and
 * createDeserializer look in those tables first, then wrap a given BinarySerializer, and otherwise
 * fall back to ObjectSerializer or ObjectDeserializer built on a TypeReference for the type.
 * createAdminClient merges the client properties into one config map for AdminClient.create.
 */
package net.alsazo.springboot.kafka;

import com.fasterxml.jackson.core.type.TypeReference;

import java.lang.reflect.Constructor;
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
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.utils.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;

@SuppressWarnings({"unchecked", "cast", "rawtypes"})
final class HelperCommon {

	private static final Logger log = LoggerFactory.getLogger(HelperCommon.class);
	
	// Keyed by the exact Class, so a lookup for a subtype such as ArrayList finds nothing even
	// though List is registered; both maps are read-only once the static block ends.
	private static final Map<Class<?>, Constructor<?>> serializers;
	private static final Map<Class<?>, Constructor<?>> deserializers;
	
	static {
		
		// Create serializers
		var serializersEi = new HashMap<Class<?>, Constructor<?>>();
		
		// Classes are loaded by name, so a serializer that cannot be resolved only drops that type
		// from the table and does not fail class initialisation.
		addConstructor(serializersEi, Boolean.class, 		"org.apache.kafka.common.serialization.BooleanSerializer");
		addConstructor(serializersEi, ByteBuffer.class, 	"org.apache.kafka.common.serialization.ByteBufferSerializer");
		addConstructor(serializersEi, byte[].class, 		"org.apache.kafka.common.serialization.ByteArraySerializer");
		addConstructor(serializersEi, Bytes.class, 			"org.apache.kafka.common.serialization.BytesSerializer");
		addConstructor(serializersEi, Double.class, 		"org.apache.kafka.common.serialization.DoubleSerializer");
		addConstructor(serializersEi, Float.class, 			"org.apache.kafka.common.serialization.FloatSerializer");
		addConstructor(serializersEi, Integer.class, 		"org.apache.kafka.common.serialization.IntegerSerializer");
		addConstructor(serializersEi, Long.class, 			"org.apache.kafka.common.serialization.LongSerializer");
		addConstructor(serializersEi, List.class, 			"org.apache.kafka.common.serialization.ListSerializer");
		addConstructor(serializersEi, Short.class, 			"org.apache.kafka.common.serialization.ShortSerializer");
		addConstructor(serializersEi, String.class, 		"org.apache.kafka.common.serialization.StringSerializer");
		addConstructor(serializersEi, UUID.class, 			"org.apache.kafka.common.serialization.UUIDSerializer");
		addConstructor(serializersEi, Void.class, 			"org.apache.kafka.common.serialization.VoidSerializer");
		
		serializers = Collections.unmodifiableMap(serializersEi);
		
		// Create deserializers
		var deserializersEi = new HashMap<Class<?>, Constructor<?>>();
		
		addConstructor(deserializersEi, Boolean.class, 		"org.apache.kafka.common.serialization.BooleanDeserializer");
		addConstructor(deserializersEi, ByteBuffer.class, 	"org.apache.kafka.common.serialization.ByteBufferDeserializer");
		addConstructor(deserializersEi, byte[].class, 		"org.apache.kafka.common.serialization.ByteArrayDeserializer");
		addConstructor(deserializersEi, Bytes.class, 		"org.apache.kafka.common.serialization.BytesDeserializer");
		addConstructor(deserializersEi, Double.class, 		"org.apache.kafka.common.serialization.DoubleDeserializer");
		addConstructor(deserializersEi, Float.class, 		"org.apache.kafka.common.serialization.FloatDeserializer");
		addConstructor(deserializersEi, Integer.class, 		"org.apache.kafka.common.serialization.IntegerDeserializer");
		addConstructor(deserializersEi, Long.class, 		"org.apache.kafka.common.serialization.LongDeserializer");
		addConstructor(deserializersEi, List.class, 		"org.apache.kafka.common.serialization.ListDeserializer");
		addConstructor(deserializersEi, Short.class, 		"org.apache.kafka.common.serialization.ShortDeserializer");
		addConstructor(deserializersEi, String.class, 		"org.apache.kafka.common.serialization.StringDeserializer");
		addConstructor(deserializersEi, UUID.class, 		"org.apache.kafka.common.serialization.UUIDDeserializer");
		addConstructor(deserializersEi, Void.class, 		"org.apache.kafka.common.serialization.VoidDeserializer");
		
		deserializers = Collections.unmodifiableMap(deserializersEi);
	}

	// Registers a type only when its class resolves and has a public no-argument constructor; any
	// failure is logged as a warning and leaves the type out, which sends it down the fallback
	// path in createSerializer or createDeserializer.
	private static void addConstructor(Map<Class<?>, Constructor<?>> map, Class<?> type, String classname) {
		try {
			var clazz = ObjectHelper.safeClassOf(classname);
			if (clazz != null) {
				var constructor = clazz.getConstructor();
				map.put(type, constructor);
			}
		} catch (Exception e) {
			log.warn("KafkaHelper-Constructor '{}': {}", classname, e.getMessage());
		}		
	}
	
	private HelperCommon() {}

	// Chooses in three steps: a registered built-in, constructed fresh on each call; else, when
	// binarySerializer is given, an adapter around it; else an ObjectSerializer whose
	// TypeReference reports the requested type. For example String.class yields a
	// StringSerializer, while an unregistered record type with no binarySerializer yields an
	// ObjectSerializer.
	static <T> Serializer<T> createSerializer(Class<?> type, BinarySerializer binarySerializer) {
		var constructor = serializers.get(type);
		return (Serializer<T>) ObjectHelper.callOrElse(
			constructor != null,
			() -> (Serializer<T>) constructor.newInstance(),
			() -> (Serializer<T>) ObjectHelper.callOrElse(
				binarySerializer != null,
				() -> new Serializer<T>() {
					
					@Nullable
					@Override
					public byte[] serialize(String topic, T data) {
						// Null data becomes a null payload without calling binarySerializer, and
						// any failure is rethrown as a SerializationException naming the value and
						// the topic.
						if (data != null) {
							try {
								// Uses the runtime class of the value rather than the requested
								// type, so a subclass instance is serialized as its own class.
								return binarySerializer.serialize(data.getClass(), data);
							} catch (Exception ex) {
								throw new SerializationException("Can't serialize data [" + data + "] for topic [" + topic + "]", ex);
							}
						}
						return null;
					}
					
				},
				() -> new ObjectSerializer<T>(new TypeReference<T>() { @Override public Type getType() { return type; } })
			)
		);
	}
	
	static <T> Deserializer<T> createDeserializer(Class<?> type, BinarySerializer binarySerializer) {
		var constructor = deserializers.get(type);
		return (Deserializer<T>) ObjectHelper.callOrElse(
			constructor != null, 
			() -> (Deserializer<T>) constructor.newInstance(),
			() -> (Deserializer<T>) ObjectHelper.callOrElse(
				binarySerializer != null,
				() -> new Deserializer<T>() {
					
					@Override
					public T deserialize(String topic, byte[] data) {
						if (data != null) {
							try {
								// Decodes with the requested type, because the bytes carry no
								// class of their own; null bytes give null, and a failure prints
								// the raw bytes in the SerializationException.
								return binarySerializer.deserialize(type, data);
							} catch (Exception ex) {
								throw new SerializationException("Can't deserialize data [" + Arrays.toString(data) + "] from topic [" + topic + "]", ex);
							}
						}				
						return null;
					}
					
				},
				() -> new ObjectDeserializer<T>(new TypeReference<T>() { @Override public Type getType() { return type; } })
			)
		);
	}
	
	// Copies the configured map so the additions below never change the client properties; the
	// dedicated bootstrap, timeout and idle settings override any keys of the same name in it.
	static AdminClient createAdminClient(ClientProperties client) {
		var newConfigs = client.getConfigs() != null
			? new HashMap<String, Object>(client.getConfigs())
			: new HashMap<String, Object>();
		newConfigs.put("bootstrap.servers", client.getBootstrapServers());
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(client.getRequestTimeout()), 
			() -> {
				// Stored as an Integer built from the decimal string of the milliseconds: a 30
				// second timeout becomes 30000, while a count beyond the int range makes
				// Integer.valueOf throw NumberFormatException.
				newConfigs.put("request.timeout.ms", Integer.valueOf("" + client.getRequestTimeout().toMillis()));
			}
		);
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(client.getConnectionMaxIdle()), 
			() -> {
				newConfigs.put("connections.max.idle.ms", client.getConnectionMaxIdle().toMillis());
			}
		);
		return AdminClient.create(newConfigs);
	}
	
	// Returns the object unchanged when it already has the wanted type, and null for any other
	// non-string object. A string is trimmed first, so " RED " with an enum type goes through
	// valueOf("RED"). A name that matches no constant is reported as an invalid enum value.
	static <T> T getObjectByType(Object object, Class<T> type) {
		if (ObjectHelper.isInstance(type, object)) {
			return (T) object;
		}
		if (ObjectHelper.isInstance(String.class, object)) {
			String value = ((String) object).trim();
			return (T) ObjectHelper.callIf(!value.isEmpty(), () -> {
				if (type.isEnum()) {
					var method = ObjectHelper.safeMethodOf(type, "valueOf", String.class);
					if (method != null) {
						try {
							return method.invoke(null, value);
						} catch (Exception e) {
							throw ErrorHelper.exception("Invalid enum value, class: {}, value: {}", type.getName(), value);
						}
					}
				} else {
					// The trimmed string goes to ObjectHelper.newInstance, and the result must be
					// an instance of the wanted type or an error quoting the string and the type
					// name is thrown.
					var instance = (T) ObjectHelper.newInstance(value);
					ErrorHelper.throwIf(
						!ObjectHelper.isInstance(type, instance), 
						"Invalid object class: {} != {}", 
						value, type.getName()
					);
					return instance;
				}
				return null;
			});
		}
		return null;
	}
	
}
