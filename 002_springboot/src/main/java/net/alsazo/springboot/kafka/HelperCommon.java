/*
 * Builds Kafka serializers and deserializers for a value class, converts loose configuration
 * values to a requested type, carries reply errors in record headers, and expands placeholders in
 * text. Two read-only maps, filled once at class load, link common Java types to stock Kafka
 * (de)serializer classes. The create methods look there first, then wrap a supplied
 * BinarySerializer, and last fall back to a DataMapper-based object (de)serializer. setReplyError
 * writes error code and text as UTF-8 headers that getReplyError reads back, so both sides must
 * use the same KafkaHeader names.
 */
package net.alsazo.springboot.kafka;

import com.fasterxml.jackson.core.type.TypeReference;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.utils.Bytes;

@Slf4j
final class HelperCommon {
	
	private HelperCommon() {}
	
	/**
	 * Shared source for the six-digit number inserted for each {random} placeholder.
	 */
	private static final Random random = new Random();
	
	/**
	 * Maps a value class to the no-argument constructor of its Kafka serializer; holds only the
	 * classes that resolved.
	 */
	private static final Map<Class<?>, Constructor<?>> serializers;
	/**
	 * A class that does not resolve is skipped, and a reflection failure is logged as a warning
	 * instead of aborting class initialization, so that type falls through to the later options in
	 * the create methods.
	 */
	private static void addConstructor(Map<Class<?>, Constructor<?>> map, Class<?> type, String classname) {
		try {
			Class<?> clazz = ObjectHelper.safeClassOf(classname);
			if (clazz != null) {
				Constructor<?> constructor = clazz.getConstructor();
				map.put(type, constructor);
			}
		} 
		catch (Exception e) {
			log.warn("{}", StringHelper.lazy(() -> StringHelper.format("KafkaHelper-Constructor '{}': {}", classname, "" + e)));
		}
	}
	
	static {
		Map<Class<?>, Constructor<?>> map = new HashMap<>();
		addConstructor(map, Boolean.class, 		"org.apache.kafka.common.serialization.BooleanSerializer");
		addConstructor(map, ByteBuffer.class, 	"org.apache.kafka.common.serialization.ByteBufferSerializer");
		addConstructor(map, byte[].class, 		"org.apache.kafka.common.serialization.ByteArraySerializer");
		addConstructor(map, Bytes.class, 		"org.apache.kafka.common.serialization.BytesSerializer");
		addConstructor(map, Double.class, 		"org.apache.kafka.common.serialization.DoubleSerializer");
		addConstructor(map, Float.class, 		"org.apache.kafka.common.serialization.FloatSerializer");
		addConstructor(map, Integer.class, 	    "org.apache.kafka.common.serialization.IntegerSerializer");
		addConstructor(map, Long.class, 		"org.apache.kafka.common.serialization.LongSerializer");
		addConstructor(map, List.class, 		"org.apache.kafka.common.serialization.ListSerializer");
		addConstructor(map, Short.class, 		"org.apache.kafka.common.serialization.ShortSerializer");
		addConstructor(map, String.class, 		"org.apache.kafka.common.serialization.StringSerializer");
		addConstructor(map, UUID.class, 		"org.apache.kafka.common.serialization.UUIDSerializer");
		addConstructor(map, Void.class, 		"org.apache.kafka.common.serialization.VoidSerializer");
		
		serializers = Collections.unmodifiableMap(map);
	}
	
	/**
	 * Same shape as serializers, but for the matching Kafka deserializer classes.
	 */
	private static final Map<Class<?>, Constructor<?>> deserializers;
	static {
		Map<Class<?>, Constructor<?>> map = new HashMap<>();
		addConstructor(map, Boolean.class, 		"org.apache.kafka.common.serialization.BooleanDeserializer");
		addConstructor(map, ByteBuffer.class, 	"org.apache.kafka.common.serialization.ByteBufferDeserializer");
		addConstructor(map, byte[].class, 		"org.apache.kafka.common.serialization.ByteArrayDeserializer");
		addConstructor(map, Bytes.class, 		"org.apache.kafka.common.serialization.BytesDeserializer");
		addConstructor(map, Double.class, 		"org.apache.kafka.common.serialization.DoubleDeserializer");
		addConstructor(map, Float.class, 		"org.apache.kafka.common.serialization.FloatDeserializer");
		addConstructor(map, Integer.class, 	    "org.apache.kafka.common.serialization.IntegerDeserializer");
		addConstructor(map, Long.class, 		"org.apache.kafka.common.serialization.LongDeserializer");
		addConstructor(map, List.class, 		"org.apache.kafka.common.serialization.ListDeserializer");
		addConstructor(map, Short.class, 		"org.apache.kafka.common.serialization.ShortDeserializer");
		addConstructor(map, String.class, 		"org.apache.kafka.common.serialization.StringDeserializer");
		addConstructor(map, UUID.class, 		"org.apache.kafka.common.serialization.UUIDDeserializer");
		addConstructor(map, Void.class, 		"org.apache.kafka.common.serialization.VoidDeserializer");
		deserializers = Collections.unmodifiableMap(map);
	}

	/**
	 * Chooses in order: a fresh instance of the mapped Kafka serializer (String.class gives a new
	 * StringSerializer), else a wrapper around binarySerializer, else an ObjectSerializer using
	 * dataMapper or the default mapper when dataMapper is null.
	 */
	@SuppressWarnings("unchecked")
	static <T> Serializer<T> createSerializer(Class<T> type, BinarySerializer binarySerializer, DataMapper dataMapper) {
		Constructor<?> constructor = serializers.get(type);
		return ObjectHelper.callOrElse(
			constructor != null,
			() -> (Serializer<T>) constructor.newInstance(),
			() -> (Serializer<T>) ObjectHelper.callOrElse(
				binarySerializer != null,
				() -> new Serializer<T>() {

					@Override
					public byte[] serialize(String topic, T data) {
						if (data != null) {
							try {
								// Uses the runtime class of the value, not T, so a subclass
								// instance is written as its own class; failures become a
								// SerializationException naming value and topic.
								return binarySerializer.serialize(data.getClass(), data);
							}
							catch (Exception ex) {
								throw new SerializationException("Can't serialize data [" + data + "] for topic [" + topic + "]", ex);
							}
						}
						// A null value is sent as an empty byte array, not null.
						return ObjectHelper.emptyBinary();
					}
				
				},
				() -> new ObjectSerializer<>(ObjectHelper.useOrDefault(dataMapper, FrameworkHelper::defaultDataMapper))
			)
		);
	}
	
	/**
	 * Same three-step choice as createSerializer; the BinarySerializer wrapper decodes with the
	 * requested type, and a null payload gives null without calling it.
	 */
	@SuppressWarnings("unchecked")
	static <T> Deserializer<T> createDeserializer(Class<T> type, BinarySerializer binarySerializer, DataMapper dataMapper) {
		Constructor<?> constructor = deserializers.get(type);
		return ObjectHelper.callOrElse(
			constructor != null,
			() -> (Deserializer<T>) constructor.newInstance(),
			() -> ObjectHelper.callOrElse(
				binarySerializer != null,
				() -> new Deserializer<T>() {

					@Override
					public T deserialize(String topic, byte[] data) {
						if (data != null) {
							try {
								return binarySerializer.deserialize(type, data);
							}
							catch (Exception ex) {
								throw new SerializationException("Can't deserialize data [" + Arrays.toString(data) + "] from topic [" + topic + "]", ex);
							}
						}
						return null;
					}
				
				},
				() -> new ObjectDeserializer<>(
					ObjectHelper.useOrDefault(dataMapper, FrameworkHelper::defaultDataMapper),
					new TypeReference<T>() { public Type getType() { return type; } }
				)
			)
		);
	}
	
	/**
	 * Null object or type gives null; an object already of the type is returned as is; a String is
	 * trimmed and, when non-empty, becomes an enum constant through valueOf or an instance built
	 * from the text, which must match the type or an error is thrown.
	 */
	@SuppressWarnings("unchecked")
	static <T> T getObjectByType(Object object, Class<T> type) {
		return (T) ObjectHelper.callIf(
			object != null && type != null,
			() -> ObjectHelper.callOrElse(
				ObjectHelper.isInstance(type, object), 
				() -> object,
				() -> ObjectHelper.callIf(
					ObjectHelper.isInstance(String.class, object),
					() -> {
						String value = ((String) object).trim();
						return ObjectHelper.callIf(
							!StringHelper.isEmpty(value), 
							() -> ObjectHelper.callOrElse(
								type.isEnum(),
								() -> {
									Method method = ObjectHelper.safeMethodOf(type, "valueOf", String.class);
									// Null target because valueOf is static; for an enum Color,
									// "RED" gives Color.RED.
									return ObjectHelper.safeInvokeMethod(method, null, value);
								},
								() -> {
									T instance = ObjectHelper.newInstance(value);
									ErrorHelper.throwIf(
										!ObjectHelper.isInstance(type, instance), 
										() -> StringHelper.format("Invalid object class: {} != {}", value, type.getName())
									);
									return instance;
								}
							)
						);
					}
				)
			)
		);
	}
	
	/**
	 * Code and text go in separate headers, each only when non-blank, so a message with just a
	 * code adds one header.
	 */
	static <K, V> void setReplyError(ProducerRecord<K, V> replyRecord, KafkaHeader replyHeader, Message replyError) {
		ObjectHelper.runIf(
			!StringHelper.isBlank(replyError.getCode()), 
			() -> replyRecord.headers().add(
				replyHeader.getReplyErrorCode(), 
				replyError.getCode().getBytes(StandardCharsets.UTF_8)
			)
		);
		ObjectHelper.runIf(
			!StringHelper.isBlank(replyError.getText()), 
			() -> replyRecord.headers().add(
				replyHeader.getReplyErrorText(), 
				replyError.getText().getBytes(StandardCharsets.UTF_8)
			)
		);
	}
	
	/**
	 * Only the first error message is sent; an empty list adds no headers.
	 */
	static <K, V> void setReplyError(ProducerRecord<K, V> replyRecord, KafkaHeader replyHeader, Throwable throwable) {
		List<Message> replyError = FrameworkHelper.getErrorAsResult(throwable).getError();
		ObjectHelper.runIf(
			!replyError.isEmpty(), 
			() -> setReplyError(replyRecord, replyHeader, replyError.get(0))
		);
	}
	
	static <K, V> Message getReplyError(ConsumerRecord<K, V> replyRecord, KafkaHeader replyHeader) {
		// lastHeader makes the latest value win when a header name was added more than once.
		Header hdrReplyErrorCode = replyRecord.headers().lastHeader(replyHeader.getReplyErrorCode());
		String replyErrorCode = ObjectHelper.callIf(
			null != hdrReplyErrorCode && null != hdrReplyErrorCode.value(), 
			() -> new String(hdrReplyErrorCode.value(), StandardCharsets.UTF_8)
		);
		Header hdrReplyErrorText = replyRecord.headers().lastHeader(replyHeader.getReplyErrorText());
		String replyErrorText = ObjectHelper.callIf(
			null != hdrReplyErrorText && null != hdrReplyErrorText.value(), 
			() -> new String(hdrReplyErrorText.value(), StandardCharsets.UTF_8)
		);
		// Null when both headers are absent; one header alone still builds a Message with the
		// other part null.
		return ObjectHelper.callIf(
			null != replyErrorCode || null != replyErrorText,
			() -> Message.of(replyErrorCode, replyErrorText)
		);
	}
	
	/**
	 * nextInt(999999) gives 0 to 999998 and %06d pads with zeros, so 42 becomes "000042".
	 */
	static String getRandom() {
		return String.format("%06d", random.nextInt(999999));
	}
	
	/**
	 * Three passes: each {key} takes its value from params, each {random} gets its own fresh
	 * six-digit number, and each $enc(...) becomes the SHA-1 digest of its contents; "id-{random}"
	 * gives for example "id-000042".
	 */
	static String replaceText(String text, StringMap params) {
		return ObjectHelper.callIf(text != null, () -> {
			StringMap vars = ObjectHelper.callOrElse(params != null, () -> new StringMap(params), StringMap::new);
			// Drops any "random" parameter so {random} is always filled by the random pass, never
			// a fixed value.
			vars.remove("random");
			String word = text;
			for (Map.Entry<String, String> entry : vars.entrySet()) {
				word = word.replace("{" + entry.getKey() + "}", entry.getValue());
			}
			StringBuilder result = new StringBuilder();
			int idx;
			// The search restarts from the beginning because word is cut after each match; 8 is
			// the length of "{random}".
			for (idx = word.indexOf("{random}"); idx != -1; idx = word.indexOf("{random}")) {
				result.append(word.substring(0, idx)).append(getRandom());
				word = word.substring(idx + 8);
			}
			if (!word.isEmpty()) {
				result.append(word);
			}
			word = result.toString();
			
			result = new StringBuilder();
			// 5 is the length of "$enc("; the argument ends at the next ")", so it cannot itself
			// contain ")".
			for (idx = word.indexOf("$enc("); idx != -1; idx = word.indexOf("$enc(")) {
				result.append(word.substring(0, idx));
				word = word.substring(idx + 5);
				
				int ndx = word.indexOf(")");
				// An "$enc(" with no closing parenthesis after it raises an error.
				ErrorHelper.throwIf(ndx == -1, () -> "Invalid text format");
				String enc = word.substring(0, ndx);
				result.append(FrameworkHelper.digest("sha1", enc));
				word = word.substring(ndx + 1);
			}
			if (!word.isEmpty()) {
				result.append(word);
			}
			return result.toString();
		});
	}
	
}
