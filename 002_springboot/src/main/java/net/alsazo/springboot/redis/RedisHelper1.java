/*
 * Builds a Spring Data RedisTemplate from a RedisProperties.Template settings object. The public
 * factory method resolves each serializer through getSerializer and the script executor through
 * getScriptExecutor, then copies any optional flags. A serializer setting may be a ready
 * RedisSerializer or a class name. When a setting is absent, the template keeps its own default,
 * except that a configured key or value type still selects a serializer by that type.
 */
package net.alsazo.springboot.redis;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.ScriptExecutor;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

final class RedisHelper1 {

	/**
	 * Static helper only, so it cannot be instantiated.
	 */
	private RedisHelper1() {}
	
	/**
	 * Each template setting is applied only when it resolves to a non-null value, so anything left
	 * unset keeps RedisTemplate's own default. The default and string serializers get no type
	 * hint, so they come only from an explicit instance or class name. The hash key, hash value,
	 * key and value serializers also receive the configured Java type, which lets getSerializer
	 * pick one even when no serializer is named.
	 */
	@SuppressWarnings("unchecked")
	static <K, V> RedisTemplate<K, V> createRedisTemplate(RedisConnectionFactory connectionFactory, RedisProperties.Template properties) {
		RedisTemplate<K, V> template = new RedisTemplate<>();
		template.setConnectionFactory(connectionFactory);
		
		RedisSerializer<?> defaultSerializer = getSerializer(properties.getDefaultSerializer(), null);
		ObjectHelper.runIf(defaultSerializer != null, () -> template.setDefaultSerializer(defaultSerializer));
		
		// Unchecked cast: a configured string serializer is assumed to handle String values.
		RedisSerializer<String> stringSerializer = (RedisSerializer<String>)getSerializer(properties.getStringSerializer(), null);
		ObjectHelper.runIf(stringSerializer != null, () -> template.setStringSerializer(stringSerializer));
		
		RedisSerializer<?> hashKeySerializer = getSerializer(properties.getHashKeySerializer(), properties.getHashKeyType());
		ObjectHelper.runIf(hashKeySerializer != null, () -> template.setHashKeySerializer(hashKeySerializer));
		
		RedisSerializer<?> hashValueSerializer = getSerializer(properties.getHashValueSerializer(), properties.getHashValueType());
		ObjectHelper.runIf(hashValueSerializer != null, () -> template.setHashValueSerializer(hashValueSerializer));
				
		RedisSerializer<?> keySerializer = getSerializer(properties.getKeySerializer(), properties.getKeyType());
		ObjectHelper.runIf(keySerializer != null, () -> template.setKeySerializer(keySerializer));
		
		RedisSerializer<?> valueSerializer = getSerializer(properties.getValueSerializer(), properties.getValueType());
		ObjectHelper.runIf(valueSerializer != null, () -> template.setValueSerializer(valueSerializer));
		
		ScriptExecutor<K> scriptExecutor = (ScriptExecutor<K>)getScriptExecutor(properties.getScriptExecutor());
		ObjectHelper.runIf(scriptExecutor != null, () -> template.setScriptExecutor(scriptExecutor));
		
		// These settings are nullable wrappers, and null means leave the template's value as it
		// is.
		ObjectHelper.runIf(properties.getEnableDefaultSerializer() != null, () -> template.setEnableDefaultSerializer(properties.getEnableDefaultSerializer()));
		ObjectHelper.runIf(properties.getEnableTransactionSupport() != null, () -> template.setEnableTransactionSupport(properties.getEnableTransactionSupport()));
		ObjectHelper.runIf(properties.getExposeConnection() != null, () -> template.setExposeConnection(properties.getExposeConnection()));
		ObjectHelper.runIf(properties.getBeanClassLoader() != null, () -> template.setBeanClassLoader(properties.getBeanClassLoader()));
		
		return template;
	}
	
	/**
	 * The object may be a RedisSerializer instance, which is used directly, or a class name
	 * String. Any other object, and a blank name, count as unset. When nothing is configured and a
	 * type is given, the type chooses the serializer: byte arrays get ByteArrayRedisSerializer,
	 * String gets StringRedisSerializer, and any other type, such as a User class, gets
	 * Jackson2JsonRedisSerializer bound to that class.
	 */
	@SuppressWarnings("unchecked")
	private static RedisSerializer<?> getSerializer(Object object, Class<?> type) {
		RedisSerializer<?> serializer = null;
		if (object != null) {
			if (ObjectHelper.isInstance(RedisSerializer.class, object)) {
				serializer = (RedisSerializer<?>)object;
			} else if (ObjectHelper.isInstance(String.class, object)) {
				final String name = ("" + object).trim();
				if (!name.isEmpty()) {
					final Class<?> clazz = ObjectHelper.safeClassOf(name);
					// An unknown class name fails here instead of silently falling back to the
					// type-based choice.
					ErrorHelper.throwNull(clazz, () -> StringHelper.format("Serializer class not found: {}", name));
					// try a constructor taking the target type first, then the no-arg one
					serializer = ObjectHelper.callIf(
						type != null,
						() -> (RedisSerializer<?>)ObjectHelper.newInstance(clazz, new Class<?>[] {Class.class}, new Object[] {type})
					);				
					// When there is no type, or the typed attempt produced no instance, the no-arg
					// constructor is used.
					serializer = (RedisSerializer<?>)ObjectHelper.useOrDefault(
						serializer,
						() -> (RedisSerializer<?>)ObjectHelper.newInstance(clazz)
					);
					final RedisSerializer<?> fSerializer = serializer;
					// The named class must actually implement RedisSerializer; otherwise the error
					// reports the class, the type and the created object.
					ErrorHelper.throwIf(
						!ObjectHelper.isInstance(RedisSerializer.class, fSerializer),	
						() -> StringHelper.format(
							"Failed to create Serializer, class: {}, type: {}, serializer: {}", 
							clazz, type, fSerializer
						)					
					);
				}
			}
		}
		if (serializer == null && type != null) {
			serializer = (RedisSerializer<?>)ObjectHelper.callOrElse(
				ObjectHelper.isAssignable(byte[].class, type),
				ByteArrayRedisSerializer::new,			
				() -> (RedisSerializer<?>)ObjectHelper.callOrElse(
					ObjectHelper.isAssignable(String.class, type),
					StringRedisSerializer::new,
					() -> (RedisSerializer<?>)new Jackson2JsonRedisSerializer<Object>((Class<Object>)type)
				)
			);
		}
		return serializer;
	}
	
	
	/**
	 * Returns null when nothing is configured; any non-null value that is not a ScriptExecutor
	 * raises an error.
	 */
	private static ScriptExecutor<?> getScriptExecutor(Object object) {
		if (object != null) {
			ErrorHelper.throwIf(
				!ObjectHelper.isInstance(ScriptExecutor.class, object), 
				() -> StringHelper.format("Object not instance of {}", ScriptExecutor.class)
			);
			return (ScriptExecutor<?>)object;
		}
		return null;
	}
	
}
